/*
 * Drives the login screen and the device options through AppRun: input checks and refusals, the
 * saved session, vehicle choice, inactive drivers, a device transfer between drivers, read-only
 * mode when the backend lacks car binding, logout flushing the queue, the demo, auto-start
 * settings and diagnostics. Most tests allow location and accept terms first, so launch lands on
 * the login screen.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 6, 17 to 19 and 21: login, vehicle, bind, auto-start, diagnostics, logout, demo. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
  /**
   * Restores car binding on the backend after the read-only test.
   */
  @After public void serverWithCarBind() { System.clearProperty("stub.noCarBind"); }

  private static AppRun loginScreen() {
    AppRun.allowLocation();
    AppRun.acceptedTerms();
    return AppRun.launch();
  }

  @Test public void loginChecksInputShowsRefusalAndKeepsTheToken() throws Exception {
    AppRun run = loginScreen();
    // An empty form is refused with a prompt to fill in CPF and password.
    run.click("Entrar no aplicativo");
    assertTrue(run.shows("Preencha CPF e senha."));
    run.click("Mostrar senha");
    EditText password = run.input("Digite sua senha");
    // Showing the password removes the transformation method, so the text is shown as typed.
    assertEquals(null, password.getTransformationMethod());
    run.login("11144477735", "errada");
    assertTrue(run.shows("CPF ou senha não conferem."));
    // A refused login stores no token; empty text means nothing is stored.
    assertEquals("", new Vault(run.activity).get("token"));
    run.click("Esqueci minha senha");
    // The forgot-password button opens the portal address with ACTION_VIEW.
    Intent portal = run.nextStarted();
    assertEquals(Intent.ACTION_VIEW, portal.getAction());
    assertEquals("https://portal.example/", portal.getDataString());
    run.login("11144477735", "senha-um");
    run.until(run::tvPlays);
    assertFalse(new Vault(run.activity).get("token").isEmpty());
    // A second launch finds the stored token, offers the saved session and plays with no new
    // login.
    AppRun again = AppRun.launch();
    assertTrue(again.shows("Continuar sessão salva"));
    again.until(again::tvPlays);
  }

  @Test public void severalVehiclesArePickedOnceThenRemembered() {
    AppRun run = loginScreen();
    run.login("22233344405", "senha-dois");
    run.until(() -> AppRun.dialog() != null);
    assertTrue(run.shows("Qual veículo está usando?"));
    // Item 1 shows plate and model; picking it stores its id v3 under vehicle in the activity's
    // preferences.
    assertEquals("QWE4R56 · Yuan Plus", shadowOf(AppRun.dialog()).getItems()[1].toString());
    shadowOf(AppRun.dialog()).clickOnItem(1);
    run.until(run::tvPlays);
    assertEquals("v3", run.activity.getPreferences(Context.MODE_PRIVATE).getString("vehicle", ""));
    run.tile("Trocar motorista");
    // The same driver logging in again reaches playback directly, reusing the stored vehicle.
    run.login("22233344405", "senha-dois");
    run.until(run::tvPlays);
  }

  @Test public void inactiveDriverIsRefused() {
    AppRun run = loginScreen();
    run.login("33344455506", "senha-tres");
    // The refusal arrives as a toast, and the login screen stays.
    run.until(() -> "Seu cadastro precisa estar ativo.".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(run.shows("Bem-vindo de volta"));
  }

  @Test public void anotherDriversDeviceOffersATransfer() {
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    run.tile("Trocar motorista");
    run.login("11144477735", "senha-um");
    // The device already belongs to the first driver, so the second one is offered a transfer;
    // after the request is sent, playback stays stopped.
    run.until(() -> run.shows("Aparelho de outro motorista"));
    run.click("Solicitar transferência");
    run.until(() -> run.shows("Pedido enviado. O titular atual precisa autorizar no portal."));
    assertFalse(run.<Boolean>field("playing"));
  }

  @Test public void serverWithoutCarBindOffersReadOnlyMode() {
    // stub.noCarBind makes the backend lack car binding, so the app offers read-only mode instead.
    System.setProperty("stub.noCarBind", "true");
    AppRun run = loginScreen();
    run.login("44455566607", "senha-quatro");
    run.until(() -> run.shows("Teste conectado em modo leitura"));
    run.click("Testar em modo leitura");
    run.until(run::tvPlays);
    run.tile("Diagnóstico");
    assertTrue(run.shows("Operação: Sua operação · modo leitura\nConectado · modo leitura"));
    // Read-only mode queues nothing for the driver: the file is missing or holds only empty
    // arrays.
    assertEquals("", run.queue("d4").replace("[]", ""));
  }

  @Test public void logoutClearsCatalogQueueAndTokenAndEndsTheSession() throws Exception {
    AppRun run = AppRun.playing("44455566607", "senha-quatro");
    String token = new Vault(run.activity).get("token");
    TvCatalog.require("http://tv.example/live/aberta.m3u8");
    // Three older entries wait in the queue; the list handed to the app notes each entry sent.
    java.util.List<String> sentTypes = new java.util.concurrent.CopyOnWriteArrayList<>();
    java.util.ArrayList<org.json.JSONObject> queue = new java.util.ArrayList<org.json.JSONObject>() {
      @Override public boolean remove(Object entry) { sentTypes.add(((org.json.JSONObject) entry).optJSONObject("payload").optString("type")); return super.remove(entry); }
    };
    for (int i = 0; i < 3; i++) queue.add(Api.obj("id", "older-" + i, "payload", Api.obj("type", "background", "at", "2026-01-01T00:00:00Z")));
    // The app's private pending list is swapped for the recording list.
    java.lang.reflect.Field pending = MainActivity.class.getDeclaredField("pending");
    pending.setAccessible(true);
    pending.set(run.activity, queue);
    // received counts server replies; the wait expects three more, and the recorded types show two
    // older entries going out before the logout entry.
    int sent = run.field("received");
    run.tile("Trocar motorista");
    run.until(() -> run.<Integer>field("received") == sent + 3);
    assertEquals(java.util.Arrays.asList("background", "background", "logout"), sentTypes);
    assertTrue(run.shows("Bem-vindo de volta"));
    assertEquals("", new Vault(run.activity).get("token"));
    assertEquals("[]", run.queue("d4"));
    // After logout the catalog refuses the channel it allowed before.
    try { TvCatalog.require("http://tv.example/live/aberta.m3u8"); fail(); } catch (java.io.IOException expected) { }
    // The old token is checked until the server reads it as expired.
    run.until(() -> {
      try { Api.call("driver_portal_data", Api.obj("p_token", token)); return false; }
      catch (Exception e) { return e.getMessage().contains("sessão expirou"); }
    });
  }

  @Test public void demoPlaysWithoutLogin() {
    AppRun run = loginScreen();
    run.click("Opções do aparelho  ⌄");
    run.click("Conhecer a tela · demonstração");
    run.advance(500);
    assertTrue(run.shows("Demonstração"));
    // Demo mode shows the promo view, and without a login the TV menu asks for one instead of
    // listing channels.
    assertEquals(android.view.View.VISIBLE, run.<PromoView>field("promo").getVisibility());
    run.tile("TV");
    assertTrue(run.shows("Entre com seu cadastro para carregar os canais."));
  }

  @Test public void autoStartSettingsDialog() {
    AppRun run = loginScreen();
    run.click("Opções do aparelho  ⌄");
    run.click("Início automático");
    // The auto-start dialog reports that no restart notice has arrived yet.
    assertTrue(run.shows("Ainda não recebemos um aviso de reinício do Android."));
    Switch auto = (Switch) run.find("Solicitar abertura automática");
    assertTrue(auto.isChecked());
    auto.performClick();
    // Turning the switch off writes auto_start false to the prefs file at once.
    assertFalse(AppRun.app().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("auto_start", true));
    run.click("Autorizar início automático");
    // Authorizing opens the overlay permission settings.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, run.nextStarted().getAction());
  }

  @Test public void diagnosticsBeforePlayback() {
    AppRun run = loginScreen();
    run.click("Opções do aparelho  ⌄");
    run.click("Diagnóstico / permissões");
    // The device code is kept in the activity's preferences under code and heads the diagnostics
    // text.
    String code = run.activity.getPreferences(Context.MODE_PRIVATE).getString("code", "");
    assertNotNull(AppRun.dialog());
    assertTrue(run.shows("Aparelho: " + code + "\n"));
    assertTrue(run.shows("Operação: Vitrine Car"));
  }
}
