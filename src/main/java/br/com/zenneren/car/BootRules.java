/*
 * Holds BootReceiver's two boot decisions: act only when both flags hold, and launch either below
 * Android Q or with overlay permission.
 */
package br.com.zenneren.car;

import android.os.Build;

final class BootRules {
    static boolean enabled(boolean termsAccepted, boolean preferenceEnabled) {
        return termsAccepted && preferenceEnabled;
    }

    static boolean canOpen(int apiLevel, boolean overlayAllowed) {
        return apiLevel < Build.VERSION_CODES.Q || overlayAllowed;
    }
}
