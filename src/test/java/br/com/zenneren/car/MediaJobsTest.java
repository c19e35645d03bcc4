/*
 * Exercises the playing screen of a logged-in driver through AppRun: the TV channel menu with its
 * failure hints and retries, the server's player settings, the in-app YouTube view with search,
 * voice and fullscreen, the media menu's controls and expanded layout, goal decisions and the exit
 * tile. Every test runs in a 1280x720 landscape configuration, and most begin with AppRun.playing,
 * so the TV already plays.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Jobs 12 to 16 and 20: TV, TV settings, YouTube, the media menu and layout, goals, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MediaJobsTest {
  @Test public void tvChannelsPlayThroughTheCatalogAndFailuresAreShownAndRetried() throws Exception {
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.tile("TV");
    assertTrue(run.texts().toString(), run.texts().containsAll(Arrays.asList("Canais de TV", "TV Aberta", "Lista Regional", "Clipes", "TV Norte")));
    // Waits until a channel logo has loaded: an ImageView with both an image and a background.
    run.until(() -> AppRun.find(run.activity.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getBackground() != null) != null);
    run.click("TV Norte");
    // This channel fails with a DNS error; the hint counts reconnect attempts out of 3, and 3 s
    // later the second attempt shows.
    run.until(() -> run.shows("DNS: a rede não encontrou o servidor do canal."));
    assertTrue(run.shows("Reconectando (1/3)…"));
    run.advance(3_000);
    run.until(() -> run.shows("Reconectando (2/3)…"));
    // Tapping the hint restarts the count at attempt 1.
    run.click(run.<android.widget.TextView>field("tvHint").getText().toString());
    run.until(() -> run.shows("Reconectando (1/3)…"));
    // User interaction brings the hidden player controls back before each tap on them.
    run.activity.onUserInteraction();
    run.click("Próximo canal");
    run.until(run::tvPlays);
    run.activity.onUserInteraction();
    run.click("Canal anterior");
    // Previous returns to the failing channel, named in the hint.
    run.until(() -> run.shows("Canal: TV Norte."));
    run.tile("TV");
    run.click("Lista Regional");
    // The sub-list opens to its own channels.
    run.until(() -> run.shows("Regional Sul"));
    assertTrue(run.texts().toString(), run.shows("Regional Norte"));
    run.click("Regional Sul");
    run.until(run::tvPlays);
    Method channelError = MainActivity.class.getDeclaredMethod("channelError", PlaybackException.class);
    channelError.setAccessible(true);
    IOException cleartext = new IOException("Cleartext HTTP traffic to norte.tv-a.example not permitted");
    // channelError builds the hint text; a cleartext refusal as the cause adds the blocked host
    // and the error code, while another IOException adds no host.
    assertTrue(((String) channelError.invoke(run.activity, new PlaybackException("x", cleartext, 2000))).contains(" Host bloqueado: norte.tv-a.example. Código 2000."));
    assertFalse(((String) channelError.invoke(run.activity, new PlaybackException("x", new IOException("x"), 2000))).contains("Host bloqueado"));
  }

  @Test public void tvSettingsAreReadFromTheServer() {
    // The 60000 set here must be replaced: networkChanged lets refresh fetch anew, and the
    // backend's usual settings are 30000, 90000, 5000 and 8000 ms with redirects off.
    TvSettings.minMs = 60_000;
    TvSettings.networkChanged();
    TvSettings.refresh();
    assertEquals(30_000, TvSettings.minMs);
    assertEquals(90_000, TvSettings.maxMs);
    assertEquals(5_000, TvSettings.startMs);
    assertEquals(8_000, TvSettings.resumeMs);
    assertFalse(TvSettings.followCatalogRedirects);
  }

  private static WebResourceRequest request(String url) {
    // A main-frame GET with a user gesture and no redirect, handed to the WebViewClient's URL
    // check.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test public void youtubeSearchStaysOnYoutubeWithFullscreenAndBackSteps() {
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.tile("YouTube");
    run.type("Nome do vídeo ou canal", "jornal hoje");
    run.click("Pesquisar");
    WebView web = run.field("youtube");
    // The query is URL-encoded into the mobile results address, the space becoming %20.
    assertEquals("https://m.youtube.com/results?search_query=jornal%20hoje", shadowOf(web).getLastLoadedUrl());
    // true means the WebView does not load the page: other hosts are blocked, while YouTube pages
    // load in place.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://outro.example/")));
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.youtube.com/watch?v=1")));
    boolean[] hidden = {false};
    View full = new View(run.activity);
    shadowOf(web).getWebChromeClient().onShowCustomView(full, () -> hidden[0] = true);
    // Fullscreen video hides the WebView; the first Back closes fullscreen through the callback
    // and shows it again, the second leaves for the home menu.
    assertEquals(View.INVISIBLE, web.getVisibility());
    run.activity.onBackPressed();
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, web.getVisibility());
    run.activity.onBackPressed();
    assertTrue(run.shows("Início"));
  }

  @Test public void voiceSearchAsksForTheMicrophoneThenSearchesWhatWasSaid() {
    ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
    // A recognition service is registered so the app finds speech recognition available.
    shadowOf(AppRun.app().getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(AppRun.app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.tile("Buscar por voz");
    // The voice tile first asks for the microphone with request code 45.
    assertEquals(45, shadowOf(run.activity).getLastRequestedPermission().requestCode);
    shadowOf(AppRun.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Robolectric does not deliver the permission answer, so the grant is passed to the activity
    // directly.
    run.activity.onRequestPermissionsResult(45, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertTrue(run.shows("Preparando o microfone…"));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("novela")));
    // The word heard by the latest recognizer becomes the YouTube search.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    run.idle();
    assertEquals("https://m.youtube.com/results?search_query=novela", shadowOf(run.<WebView>field("youtube")).getLastLoadedUrl());
  }

  @Test public void mediaMenuControlsExpandedTvAndConfigurationChange() {
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.advance(100);
    run.tile("Reprodução");
    // The playback menu lacks the driver switch that the home menu offers.
    assertFalse(run.shows("Trocar motorista"));
    run.activity.onUserInteraction();
    View controls = run.field("tvControls");
    assertEquals(View.VISIBLE, controls.getVisibility());
    // Controls hide after 5 s without interaction.
    run.advance(5_000);
    assertEquals(View.GONE, controls.getVisibility());
    run.activity.onUserInteraction();
    run.click("Expandir TV sem cobrir anúncios");
    run.advance(100);
    FrameLayout canvas = run.field("canvas");
    // regions gives the layout for the canvas size with the expanded flag set; entries 6 and 7 are
    // the TV box's width and height.
    int[] full = ScreenLayout.regions(canvas.getWidth(), canvas.getHeight(), true);
    assertEquals(full[6], run.<View>field("tvBox").getWidth());
    assertEquals(full[7], run.<View>field("tvBox").getHeight());
    // Expanded TV hides the banner, and Back restores it.
    assertEquals(View.GONE, run.<View>field("bannerBox").getVisibility());
    run.activity.onBackPressed();
    run.advance(100);
    assertEquals(View.VISIBLE, run.<View>field("bannerBox").getVisibility());
    Configuration portrait = new Configuration(run.activity.getResources().getConfiguration());
    portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
    // A change to portrait resets goodMs to zero.
    run.controller.configurationChange(portrait);
    assertEquals(0L, (long) run.<Long>field("goodMs"));
  }

  @Test public void goalMenuListsPendingGoalsAndSendsTheDecision() {
    AppRun.allowLocation();
    AppRun.acceptedTerms();
    AppRun run = AppRun.launch();
    run.login("22233344405", "senha-dois");
    run.until(() -> AppRun.dialog() != null);
    // Item 0 picks the first vehicle offered.
    shadowOf(AppRun.dialog()).clickOnItem(0);
    run.until(run::tvPlays);
    run.tile("Metas e avisos");
    run.until(() -> run.shows("Meta de fim de semana"));
    // Accepting the only pending goal sends the decision and empties the list.
    run.click("Aceitar");
    run.until(() -> run.shows("Nenhuma nova meta. Consulte o histórico no portal."));
  }

  @Test public void exitTileClosesTheApp() {
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.tile("Sair");
    // The exit tile finishes the activity.
    assertTrue(run.activity.isFinishing());
  }
}
