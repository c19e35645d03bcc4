package br.com.zenneren.car;

/**
 * Access stays blocked if either flag is false; nothing else is consulted.
 */
public final class AccessRules {
    /** Livre apenas quando as duas condições forem verdadeiras. */
    public static boolean ready(boolean videoCompleted, boolean openAllowed) {
        return videoCompleted && openAllowed;
    }
}
