/*
 * Reacts only to the boot-completed broadcast. When the terms flag and the auto-start preference
 * both hold, it stamps the boot time and opens MainActivity if BootRules.canOpen allows. It then
 * posts a notification whose tap opens the same screen. A failed activity start or notification
 * post is swallowed, so the receiver still returns normally.
 */
package br.com.zenneren.car;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/** Após o boot, abre a tela principal quando permitido e publica uma notificação para abri-la. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A missing terms flag counts as not accepted, while a missing auto_start counts as
        // enabled.
        if (!BootRules.enabled(prefs.getBoolean("terms_financial_v1", false), prefs.getBoolean("auto_start", true))) return;
        prefs.edit().putLong("last_boot_received", System.currentTimeMillis()).apply();
        // NEW_TASK is needed because a receiver's context has no task; CLEAR_TOP with SINGLE_TOP
        // brings an existing MainActivity forward instead of stacking a second one.
        Intent launch = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When the direct launch is not allowed, the notification below is the only way in.
        if (BootRules.canOpen(Build.VERSION.SDK_INT, Settings.canDrawOverlays(context))) {
            try { context.startActivity(launch); } catch (Exception ignored) {}
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Re-creating a channel with the same id on every boot does not add a duplicate.
        manager.createNotificationChannel(new NotificationChannel("start", "Iniciar E.Driver", NotificationManager.IMPORTANCE_DEFAULT));
        try {
            // The same launch intent is reused; UPDATE_CURRENT refreshes an existing pending
            // intent with request code 0, and FLAG_IMMUTABLE stops other apps from changing it.
            manager.notify(1, new Notification.Builder(context, "start").setSmallIcon(R.drawable.app_icon).setContentTitle("E.Driver pronta para iniciar")
                    .setContentText("Toque para abrir a tela do veículo.").setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        } catch (SecurityException ignored) {}
    }
}
