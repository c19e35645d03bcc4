/*
 * Covers the start of the app: the splash and update request, the terms screen, the location
 * permission gate, and the boot receiver. Each test builds the activity through AppRun and checks
 * visible texts, toasts and the intents captured by Robolectric's shadows. The "prefs"
 * SharedPreferences store is shared with the app, so flags written by the app can be read back,
 * and flags set beforehand change how the receiver behaves.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3 and 22: the start, the terms, the permission gate and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
  /**
   * The app's own preference file, used to read the terms and boot flags and to set auto_start.
   */
  private final SharedPreferences prefs = AppRun.app().getSharedPreferences("prefs", Context.MODE_PRIVATE);

  @Test public void splashThenUpdateThenTermsOnFirstRun() {
    AppRun run = AppRun.create();
    assertNotNull(((ImageView) run.find("Vitrine Car")).getDrawable());
    assertTrue(run.shows("Bem-vindo a uma nova jornada."));
    // Nothing is started while the splash is on screen. The update screen is requested only after
    // 1 300 ms, using request code 957.
    assertNull(shadowOf(run.activity).getNextStartedActivityForResult());
    run.advance(1_300);
    ShadowActivity.IntentForResult update = shadowOf(run.activity).getNextStartedActivityForResult();
    assertEquals(957, update.requestCode);
    assertEquals(UpdateActivity.class.getName(), update.intent.getComponent().getClassName());
    // A new launch on a first run, with terms not yet accepted, lands on the terms welcome screen.
    AppRun first = AppRun.launch();
    assertTrue(first.shows("Bem-vindo à Vitrine Car"));
  }

  @Test public void termsRefuseUntilAllFourAreChecked() {
    AppRun run = AppRun.launch();
    // Accepting with unchecked boxes only shows a toast and leaves terms_financial_v1 unset.
    // Selecting all four blocks lets the next screen, the permission gate, open.
    run.click("Aceitar e continuar");
    assertEquals("Confira os quatro blocos.", ShadowToast.getTextOfLatestToast());
    assertFalse(prefs.getBoolean("terms_financial_v1", false));
    run.click("Selecionar todos");
    run.click("Aceitar e continuar");
    assertTrue(prefs.getBoolean("terms_financial_v1", false));
    assertTrue(run.shows("Prepare seu aparelho"));
  }

  @Test public void permissionGateAsksForLocationAndLetsThroughOnceGranted() {
    AppRun.acceptedTerms();
    AppRun run = AppRun.launch();
    assertTrue(run.shows("Localização precisa: pendente"));
    run.click("Ativar localização");
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, run.nextStarted().getAction());
    run.click("Configurar permissões");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, run.nextStarted().getAction());
    run.click("Permitir localização precisa");
    // The precise-location request is made with code 44, which is the code the result callback
    // below is given.
    assertEquals(44, shadowOf(run.activity).getLastRequestedPermission().requestCode);
    // Continuing without the grant keeps the gate on screen. Only a granted permission followed by
    // the result callback moves on to the returning-user screen.
    run.click("Conferir e continuar");
    assertTrue(run.shows("Prepare seu aparelho"));
    AppRun.allowLocation();
    run.activity.onRequestPermissionsResult(44, new String[0], new int[0]);
    assertTrue(run.texts().toString(), run.shows("Bem-vindo de volta"));
  }

  @Test public void exitFromTheGate() {
    AppRun.acceptedTerms();
    AppRun run = AppRun.launch();
    run.click("Sair");
    assertTrue(run.activity.isFinishing());
  }

  @Test public void bootOpensTheAppAndPostsTheNotificationOnlyAfterTheTerms() {
    Context app = AppRun.app();
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    ShadowSettings.setCanDrawOverlays(true);
    // Before the terms are accepted, boot does nothing. After acceptance, a screen-on broadcast is
    // still ignored, and only BOOT_COMPLETED opens MainActivity, posts one notification and
    // records last_boot_received.
    new BootReceiver().onReceive(app, boot);
    assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    assertEquals(0, shadowOf(notifications).size());
    AppRun.acceptedTerms();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
    assertEquals(0, shadowOf(notifications).size());
    new BootReceiver().onReceive(app, boot);
    assertEquals(MainActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
    assertEquals(1, shadowOf(notifications).size());
    assertTrue(prefs.getLong("last_boot_received", 0) > 0);
  }

  @Test public void bootWithoutOverlayPermissionOnlyNotifies() {
    AppRun.acceptedTerms();
    // Without overlay permission the receiver cannot open the activity, so it posts only the
    // notification.
    ShadowSettings.setCanDrawOverlays(false);
    new BootReceiver().onReceive(AppRun.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    assertEquals(1, shadowOf(AppRun.app().getSystemService(NotificationManager.class)).size());
  }

  @Test public void bootWithAutoStartOffDoesNothing() {
    AppRun.acceptedTerms();
    prefs.edit().putBoolean("auto_start", false).commit();
    ShadowSettings.setCanDrawOverlays(true);
    new BootReceiver().onReceive(AppRun.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    // With auto_start off, the receiver returns before writing the timestamp, so it stays at the
    // default of 0.
    assertEquals(0, prefs.getLong("last_boot_received", 0));
  }
}
