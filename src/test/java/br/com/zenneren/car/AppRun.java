/*
 * Builds MainActivity through Robolectric's activity controller and carries it through launch, the
 * update result and login. It then drives the app by finding visible views by text or content
 * description, clicking them and running the main looper. Reflection reads MainActivity's private
 * fields and methods, and system properties set the backend's clock. The usual order is
 * allowLocation and acceptedTerms, then launch, then login, then waiting with until.
 */
package br.com.zenneren.car;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity the way Android does and drives it as a person would. */
final class AppRun {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  private AppRun(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  static Application app() { return RuntimeEnvironment.getApplication(); }

  /** Location permission granted and GPS on, so the permission gate lets the app through. */
  static void allowLocation() {
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  static void acceptedTerms() {
    // commit writes synchronously, so the flag is already stored when the activity is created.
    app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("terms_financial_v1", true).commit();
  }

  /** Creates MainActivity as the launcher does; the splash is showing. */
  static AppRun create() {
    // Android grants this normal permission of the manifest at install; Robolectric leaves it to us.
    shadowOf(app()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
    // setup takes the activity through create, start, postCreate, resume and visible, in that
    // order.
    AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class).setup());
    // setup does not report window focus, so focus gain is sent here.
    run.controller.windowFocusChanged(true);
    return run;
  }

  /**
   * Launches the app, lets the splash run and hands the update screen's result back. The screen it
   * reaches is shown; what it started in the background comes in at the next idle.
   */
  static AppRun launch() {
    AppRun run = create();
    // 1.3 s of main-looper time lets the splash run out and the update screen be requested.
    run.advance(1_300);
    ShadowActivity.IntentForResult update = shadowOf(run.activity).getNextStartedActivityForResult();
    // The UpdateActivity is built from the very intent the app sent, so the result it sets is the
    // one fed back.
    Activity updater = Robolectric.buildActivity(UpdateActivity.class, update.intent).setup().get();
    // The update screen must be requested with code 957; any other request code fails the launch.
    if (update.requestCode != 957) throw new AssertionError("update requested as " + update.requestCode);
    // Hands the update screen's result code and data to MainActivity as its activity result.
    shadowOf(run.activity).receiveResult(update.intent, shadowOf(updater).getResultCode(), shadowOf(updater).getResultIntent());
    return run;
  }

  /** A driver logged in with location allowed and terms accepted, playing once the first sync is in. */
  static AppRun playing(String cpf, String password) {
    allowLocation();
    acceptedTerms();
    AppRun run = launch();
    run.login(cpf, password);
    run.until(run::tvPlays);
    return run;
  }

  /** The TV player has the chosen channel read and playing, with no failure hint over it. */
  boolean tvPlays() {
    androidx.media3.exoplayer.ExoPlayer tv = field("tv");
    // The null check covers the time before the player exists.
    return tv != null && tv.isPlaying() && this.<View>field("tvHint").getVisibility() != View.VISIBLE;
  }

  /** Sets the stand-in's clock lead ms before the start of a coming slot whose position % 4 is mod4. */
  static void serverClockBefore(int mod4, long lead) {
    long real = java.time.Instant.now().toEpochMilli();
    // The first candidate is the 30 s boundary at least 30 s ahead: a real time of 1000000 ms
    // gives (33 + 2) * 30000 = 1050000.
    long slot = (real / 30_000 + 2) * 30_000;
    // A playlist serves one hour: keep the sync and the whole slot inside the same hour.
    while (Rules.slot(slot) % 4 != mod4 || Rules.hour(slot - lead - 10_000) != Rules.hour(slot + 30_000)) slot += 30_000;
    // With this offset the backend's clock reads slot - lead now, so a lead of 5000 puts the
    // slot's start 5 s of server time away.
    System.setProperty("stub.clockOffsetMs", String.valueOf(slot - lead - real));
  }

  /** Keeps the stand-in's clock on the app's own clock, so that re-syncs don't move it. */
  void serverClockOnApp() {
    // The app's server time is its last synced serverMs plus the elapsed realtime since
    // syncedElapsed; the offset makes the backend report that same time.
    long now = this.<Long>field("serverMs") + SystemClock.elapsedRealtime() - this.<Long>field("syncedElapsed");
    System.setProperty("stub.clockOffsetMs", String.valueOf(now - java.time.Instant.now().toEpochMilli()));
  }

  /** The cached copy of a campaign's media, named by the app's own mediaFile. */
  File cached(String file) {
    try {
      // mediaFile is private, so it is reached by reflection and given a URL under the
      // campaign-media path built from file.
      java.lang.reflect.Method mediaFile = MainActivity.class.getDeclaredMethod("mediaFile", String.class);
      mediaFile.setAccessible(true);
      return (File) mediaFile.invoke(activity, "https://media.example/campaign-media/" + file);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  /**
   * idleFor moves Robolectric's paused main-looper clock forward and runs every task due within
   * that span.
   */
  void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * idle runs only the tasks already due, without moving the clock.
   */
  void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs what the worker threads hand back to the main thread until the condition holds. */
  boolean waitFor(BooleanSupplier condition) {
    // Worker threads run on real time while the main looper only moves when idled, so the wait is
    // bounded by 15 s of real time, sleeping 20 ms between checks; an interrupt ends it as not
    // reached.
    long end = System.currentTimeMillis() + 15_000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (condition.getAsBoolean()) return true;
      try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
    }
    return false;
  }

  void until(BooleanSupplier condition) {
    // The failure message lists the visible texts, showing which screen was reached instead.
    if (!waitFor(condition)) throw new AssertionError("Not reached; shown: " + texts());
  }

  /** Logs in from the login screen and waits for the answer. */
  void login(String cpf, String password) {
    type("Digite os 11 números", cpf);
    type("Digite sua senha", password);
    click("Entrar no aplicativo");
    // The wait ends once the login button is gone because another screen took over, or enabled
    // again after the answer.
    until(() -> find("Entrar no aplicativo") == null || find("Entrar no aplicativo").isEnabled());
  }

  EditText input(String hint) {
    // Looks only at visible views of the activity window, not at dialogs, and matches the hint
    // exactly.
    return (EditText) find(activity.getWindow().getDecorView(), v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
  }

  void type(String hint, String value) { input(hint).setText(value); }

  /** Opens the media home menu (Back while playing) and taps a tile. */
  void tile(String label) {
    // Back while playing opens the home menu; idle lets it show before the tile is tapped.
    activity.onBackPressed();
    idle();
    click(label);
  }

  /** A fresh fix from the GPS provider. */
  void fix(float speed) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(-23.55);
    location.setLongitude(-46.63);
    location.setAccuracy(10);
    location.setSpeed(speed);
    // Both wall-clock time and elapsed realtime are stamped so the fix reads as fresh; it goes
    // straight to onLocationChanged, not through LocationManager.
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    activity.onLocationChanged(location);
  }

  @SuppressWarnings("unchecked")
  <T> T field(String name) {
    try {
      // The caller's type argument casts the value unchecked, so a wrong type fails only where the
      // value is used.
      java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(activity);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  String queue(String driverId) {
    try {
      // The queue lives in pending-<driverId>.json in the app's files dir; a missing file reads as
      // empty text.
      File file = new File(activity.getFilesDir(), "pending-" + driverId + ".json");
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    } catch (Exception e) { throw new AssertionError(e); }
  }

  static AlertDialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the latest dialog counts, and only while it is showing.
    return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
  }

  /** The shown texts of the screen and of an open dialog. */
  List<String> texts() {
    List<String> out = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), out);
    // Dialog texts are appended after the screen's.
    if (dialog() != null) collect(dialog().getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    // A view that is not visible ends the walk of its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    // A text view with text adds its text; any other view, including an empty text view, adds its
    // content description if set.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    else if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
  }

  boolean shows(String part) {
    for (String text : texts()) if (text.contains(part)) return true;
    return false;
  }

  /** The shown view whose text or description is exactly label, in an open dialog or on the screen. */
  View find(String label) {
    // contentEquals compares against any CharSequence, so styled text matches by its characters.
    Predicate<View> named = v -> v instanceof TextView && label.contentEquals(((TextView) v).getText())
        || v.getContentDescription() != null && label.contentEquals(v.getContentDescription());
    // The open dialog is searched first, so a label shown both there and on the screen resolves to
    // the dialog's view.
    View found = dialog() != null ? find(dialog().getWindow().getDecorView(), named) : null;
    return found != null ? found : find(activity.getWindow().getDecorView(), named);
  }

  static View find(View view, Predicate<View> test) {
    // Depth-first in child order, returning the first match.
    if (view.getVisibility() != View.VISIBLE) return null;
    if (test.test(view)) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), test);
      if (found != null) return found;
    }
    return null;
  }

  void click(String label) {
    View view = find(label);
    if (view == null) throw new AssertionError("Nothing shown as \"" + label + "\" in " + texts());
    // performClick runs the click listener, and idle then runs what it posted to the main looper.
    view.performClick();
    idle();
  }

  /**
   * Each call consumes the next started intent, so successive calls return them in order.
   */
  Intent nextStarted() { return shadowOf(activity).getNextStartedActivity(); }
}
