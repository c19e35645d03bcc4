package br.com.zenneren.car;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity the way Android does and drives it as a person would. */
final class AppRun {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  private AppRun(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  /** Location permission granted and GPS on, so the permission gate lets the app through. */
  static void allowLocation() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  static void acceptedTerms() {
    RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("terms_financial_v1", true).commit();
  }

  /** Launches the app, lets the splash run and hands the update screen's result back. */
  static AppRun launch() {
    // Android grants this normal permission of the manifest at install; Robolectric leaves it to us.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
    AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class).setup());
    run.advance(1_300);
    Intent update = shadowOf(run.activity).getNextStartedActivity();
    Activity updater = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
    shadowOf(run.activity).receiveResult(update, shadowOf(updater).getResultCode(), shadowOf(updater).getResultIntent());
    run.idle();
    return run;
  }

  void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs what the worker threads hand back to the main thread until the condition holds. */
  boolean waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15_000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (condition.getAsBoolean()) return true;
      try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
    }
    return false;
  }

  /** The shown texts of the screen and of an open dialog. */
  List<String> texts() {
    List<String> out = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), out);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    else if (view.getContentDescription() != null && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 && view.isClickable() == false))
      out.add(view.getContentDescription().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
  }

  boolean shows(String part) {
    for (String text : texts()) if (text.contains(part)) return true;
    return false;
  }

  /** The shown view whose text or description is exactly label, on the screen or in a dialog. */
  View find(String label) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
    return found != null ? found : find(activity.getWindow().getDecorView(), label);
  }

  private static View find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
    if (view.getContentDescription() != null && label.contentEquals(view.getContentDescription())) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  void click(String label) {
    View view = find(label);
    if (view == null) throw new AssertionError("Nothing shown as \"" + label + "\" in " + texts());
    view.performClick();
    idle();
  }
}
