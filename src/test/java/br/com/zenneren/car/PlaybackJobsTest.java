/*
 * Runs the whole app under Robolectric through AppRun against the stub server. Each test logs in a
 * test driver and moves a simulated clock forward in 500 ms ticks. It reads the activity's private
 * fields by name, the cached media files and the driver's pending event queue, so it checks both
 * what is on screen and what is waiting to be sent. Worker threads answer in real time while the
 * clock jumps, so the loops wait until syncing turns false before they check any state.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 11, 16 (the automatic offer) and 23: sync, ad slots, play accounting, events, GPS, banner. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
  /**
   * Clears stub.clockOffsetMs after every test, so a server clock shifted by one test never
   * carries into the next.
   */
  @After public void realClock() { System.clearProperty("stub.clockOffsetMs"); }

  @Test public void syncBringsTimeEarningsPlaylistCatalogBannerAndMedia() throws Exception {
    AppRun run = AppRun.playing("11144477735", "senha-um");
    assertTrue(run.<Boolean>field("earningsEnabled"));
    long now = run.<Long>field("serverMs");
    // The server time that sync brings back must lie within a minute of the real clock, which
    // shows that no leftover offset is in play.
    assertTrue(Math.abs(now - java.time.Instant.now().toEpochMilli()) < 60_000);
    // The playlist is picked for the current hour as Rules.hour counts it: São Paulo time, one
    // minute behind the wall clock.
    assertEquals(Rules.hour(now), run.<JSONObject>field("playlist").getInt("hour"));
    assertEquals(5, run.<JSONArray>field("channels").length());
    // require throws IOException unless sync placed this URL in the catalog, so the call itself is
    // the assertion.
    TvCatalog.require("http://tv.example/live/pessoal.m3u8");
    assertEquals(96, ((BitmapDrawable) run.<ImageView>field("bannerImage").getDrawable()).getBitmap().getWidth());
    // until polls until all three downloads are on disk, which lets the status check below run
    // against a finished sync.
    run.until(() -> run.cached("ad-blue.png").exists() && run.cached("ad-green.png").exists() && run.cached("video.ts").exists());
    run.advance(500);
    assertEquals(View.GONE, run.<TextView>field("status").getVisibility());
  }

  /**
   * Sets the server clock through serverClockBefore with the given remainder and -2 000 ms, then
   * waits until the image, video and courtesy media are cached. Pause and resume make the
   * controller choose its item again now that all media is on hand. In the tests below, remainder
   * 0 gives an image slot, 2 a video slot and 3 the free courtesy slot.
   */
  private static AppRun slot(int mod4) {
    AppRun.serverClockBefore(mod4, -2_000);
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.until(() -> run.cached("ad-blue.png").exists() && run.cached("video.ts").exists() && run.cached("courtesy.png").exists());
    run.controller.pause().resume();
    run.advance(500);
    return run;
  }

  @Test public void imageSlotShowsTheCachedImage() {
    AppRun run = slot(0);
    assertNotNull(run.<ImageView>field("adImage").getDrawable());
    assertEquals(View.GONE, run.<View>field("promo").getVisibility());
    assertEquals(View.GONE, run.<View>field("gift").getVisibility());
  }

  @Test public void videoSlotPlaysThroughThePlayer() {
    AppRun run = slot(2);
    assertEquals(View.VISIBLE, run.<View>field("adView").getVisibility());
    assertEquals(View.GONE, run.<View>field("promo").getVisibility());
    // The video slot has really started only once the player sets adReady, so the test polls for
    // that flag.
    run.until(() -> run.<Boolean>field("adReady"));
  }

  @Test public void freeSlotShowsTheCourtesyItemWithTheGift() {
    AppRun run = slot(3);
    assertNotNull(run.<ImageView>field("adImage").getDrawable());
    assertEquals(View.VISIBLE, run.<View>field("gift").getVisibility());
  }

  /** Plays through a whole image slot on a moving car; returns the queue as it stood at the slot's end. */
  private static String playWholeSlot(AppRun run, String driver, String expected) {
    // Runs at most 100 ticks of 500 ms, which is 50 simulated seconds and enough for a 30-second
    // slot. A fix on every tenth tick, so every 5 s, keeps the motion confirmed. Returns an empty
    // string if the expected event never appears.
    run.until(() -> run.cached("ad-blue.png").exists());
    String seen = "";
    for (int step = 0; step < 100 && seen.isEmpty(); step++) {
      run.serverClockOnApp();
      if (step % 10 == 0) run.fix(10f);
      run.advance(500);
      // The worker threads answer in real time while the clock here jumps: let their replies in.
      run.waitFor(() -> !run.<Boolean>field("syncing"));
      // Captures the queue at the first tick that holds the expected event, since a later sync
      // could already have sent it.
      if (run.queue(driver).contains(expected)) seen = run.queue(driver);
    }
    return seen;
  }

  @Test public void aWholeEligibleSlotBecomesAPlayCompleteEvent() throws Exception {
    // Uses the same remainder-0 image slot as slot(0), but with 12 000 ms in place of -2 000.
    AppRun.serverClockBefore(0, 12_000);
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    JSONArray queue = new JSONArray(playWholeSlot(run, "d4", "play_complete"));
    // The play event is the newest entry, so it is the last one in the queue.
    JSONObject payload = queue.getJSONObject(queue.length() - 1).getJSONObject("payload");
    assertEquals("play_complete", payload.getString("type"));
    assertEquals("c-azul", payload.getString("campaign_id"));
    // At least 29 000 ms of the 30-second slot must have been visible for the play to count as
    // complete.
    assertTrue(payload.getLong("duration_ms") >= 29_000);
    // A heartbeat's sync sends it to car_test_event; it leaves the queue only once that call returned.
    java.util.function.BooleanSupplier sent = () -> run.queue("d4").startsWith("[") && !run.queue("d4").contains("play_complete");
    // Gives a heartbeat sync up to 130 more ticks, 65 simulated seconds, to send the event before
    // the final until.
    for (int step = 0; step < 130 && !sent.getAsBoolean(); step++) {
      run.serverClockOnApp();
      run.advance(500);
      run.waitFor(() -> !run.<Boolean>field("syncing"));
    }
    run.until(sent);
  }

  @Test public void withEarningsOnASlotIsReceiptedAndRecorded() throws Exception {
    AppRun.serverClockBefore(0, 12_000);
    AppRun run = AppRun.playing("11144477735", "senha-um");
    String token = new Vault(run.activity).get("token");
    // The goal offer's dialog would cover the ad; this driver has already looked at it.
    Api.call("driver_goal_decision", Api.obj("p_token", token, "p_participation", "p1", "p_decision", "later"));
    run.until(() -> run.cached("ad-blue.png").exists());
    String receipt = "";
    long receiptSlot = -1;
    // Keeps ticking until a receipt has been taken and slotKey has moved past that slot, so the
    // slot has ended and the app has had its chance to finish the receipt. The loop is capped at
    // 100 ticks.
    for (int step = 0; step < 100 && (receiptSlot == -1 || run.<Long>field("slotKey") == receiptSlot); step++) {
      run.serverClockOnApp();
      if (step % 10 == 0) run.fix(10f);
      run.advance(500);
      run.waitFor(() -> !run.<Boolean>field("syncing"));
      JSONObject ad = run.field("activeAd");
      // Skips courtesy items and captures only the first paid slot's receipt, waiting until
      // playReceipt has been filled.
      if (ad != null && !ad.optBoolean("courtesy") && receiptSlot == -1 && run.waitFor(() -> !run.<String>field("playReceipt").isEmpty())) {
        receipt = run.field("playReceipt");
        receiptSlot = run.field("slotKey");
      }
    }
    // car_finish_play leaves the queue only after the app's call has returned, so the receipt has
    // been used by this point.
    run.until(() -> run.queue("d1").startsWith("[") && !run.queue("d1").contains("car_finish_play"));
    assertEquals("Conectado", run.field("network"));
    try {
      // Finishing the same receipt a second time must fail with the server's invalid-receipt
      // message. A success here would mean the app never finished it.
      Api.call("car_finish_play", Api.obj("p_token", token, "p_code", run.field("code"), "p_secret", new Vault(run.activity).get("device_secret"),
          "p_receipt", receipt, "p_visible_ms", 30_000, "p_foreground", true, "p_gps_valid", true));
      throw new AssertionError("the app did not finish its receipt");
    } catch (java.io.IOException used) {
      assertEquals("Comprovante de exibição inválido.", used.getMessage());
    }
  }

  @Test public void queuedEventsSurviveARestartAndGoThreeAtATime() throws Exception {
    AppRun.allowLocation();
    AppRun.acceptedTerms();
    AppRun run = AppRun.launch();
    JSONArray saved = new JSONArray();
    // Writes four saved heartbeats straight into the driver's pending file before login, as an
    // earlier run would leave them.
    for (int i = 1; i <= 4; i++) saved.put(Api.obj("id", "saved-" + i, "payload", Api.obj("type", "heartbeat", "at", "2026-12-15T10:00:0" + i + "Z")));
    try (FileOutputStream out = new FileOutputStream(new File(run.activity.getFilesDir(), "pending-d4.json"))) { out.write(saved.toString().getBytes(StandardCharsets.UTF_8)); }
    run.login("44455566607", "senha-quatro");
    // After login the first batch of three has gone out, leaving saved-4 at the head as the only
    // entry.
    run.until(() -> run.queue("d4").startsWith("[{\"id\":\"saved-4\""));
    assertEquals(1, new JSONArray(run.queue("d4")).length());
    // The heartbeat 30 s later queues a new event stamped with the app version, and then the whole
    // queue drains.
    run.advance(30_500);
    assertTrue(run.queue("d4").contains("\"app_version\":\"0.5.10\""));
    run.until(() -> run.queue("d4").equals("[]"));
  }

  @Test public void gpsFixesConfirmMotionOnTheClock() {
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.advance(500);
    TextView clock = run.field("clock");
    // Before any fix the clock shows the waiting-for-GPS text in its neutral color.
    assertTrue(run.shows("aguardando GPS"));
    assertEquals(0xFFADB9C5, clock.getCurrentTextColor());
    // Fixes arrive at 500, 5 500 and 10 500 ms. That is three samples spanning 10 s, which
    // MotionConfirmation needs before the clock switches to moving and its color changes. A single
    // fix only shows a brief stop.
    run.fix(10f);
    run.advance(500);
    assertTrue(run.shows("parada breve"));
    run.advance(4_500);
    run.fix(10f);
    run.advance(5_000);
    run.fix(10f);
    run.advance(500);
    assertTrue(run.shows("em movimento"));
    assertEquals(0xFF62DC95, clock.getCurrentTextColor());
  }

  @Test public void pendingGoalIsOfferedOnceByItself() throws Exception {
    AppRun run = AppRun.playing("11144477735", "senha-um");
    // The first heartbeat after 30 s brings the automatic goal offer.
    run.advance(30_500);
    run.until(() -> run.shows("Nova meta ofertada"));
    assertTrue(run.shows("Meta de dezembro"));
    run.click("Analisar depois");
    run.until(() -> "Resposta registrada no portal.".equals(ShadowToast.getTextOfLatestToast()));
    // Answering later must set viewed_at on the server, which is what keeps the offer from
    // returning.
    JSONObject goal = Api.call("driver_goal_inbox", Api.obj("p_token", new Vault(run.activity).get("token"))).getJSONArray("items").getJSONObject(0);
    assertTrue(!goal.isNull("viewed_at"));
    // After another heartbeat, waitFor only times out, and no dialog may be left open.
    run.advance(30_500);
    run.waitFor(() -> run.shows("Nova meta ofertada"));
    assertNull(AppRun.dialog());
  }

  @Test public void bannerCarriesTheDriverQrAndTheWatermark() throws Exception {
    AppRun run = AppRun.playing("11144477735", "senha-um");
    String code = run.field("code");
    assertEquals("https://cadastro.example/?ref=ED-0123456789ABCDEF&car=" + code, DriverQrView.link("ED-0123456789ABCDEF", code));
    // The QR bitmap is private, so reflection reads it to prove that the view really drew a code.
    java.lang.reflect.Field bitmap = DriverQrView.class.getDeclaredField("bitmap");
    bitmap.setAccessible(true);
    assertNotNull(bitmap.get(run.field("driverQr")));
    assertNotNull(AppRun.find(run.activity.getWindow().getDecorView(), v -> v instanceof WatermarkView));
  }
}
