package br.com.zenneren.car;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Funções puras de horário, movimento, código e elegibilidade. */
public final class Rules {

    /** Hora do dia em São Paulo para o instante um minuto antes de epochMs. */
    public static int hour(long epochMs) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        // The one-minute shift moves the boundary. For example, 14:00:30 local time counts as
        // 13:59:30, so this returns 13.
        calendar.setTimeInMillis(epochMs - 60_000);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /** Índice do meio minuto dentro da hora (0 a 119), um minuto antes de epochMs. */
    public static int slot(long epochMs) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        calendar.setTimeInMillis(epochMs - 60_000);
        // Two slots per minute. For example, 10:15:45 is shifted to 10:14:45, giving 14*2 + 45/30
        // = 29.
        return calendar.get(Calendar.MINUTE) * 2 + calendar.get(Calendar.SECOND) / 30;
    }

    /**
     * Classifica o movimento pelo tempo parado; só se aplica a uma posição válida sem
     * velocidade informada, caso contrário o estado é desconhecido.
     */
    public static String motion(boolean valid, boolean hasSpeed, long stoppedMs) {
        // A reported speed takes over from age-based classification, so the result is "unknown"
        // even for a fresh position.
        if (!valid || hasSpeed) {
            return "unknown";
        }
        // The thresholds are 3 and 5 minutes. For example, a stop of 200_000 ms gives "waiting".
        // The 5-minute limit equals the cutoff in eligible().
        return stoppedMs >= 300_000 ? "stopped" : (stoppedMs >= 180_000 ? "waiting" : "moving");
    }

    /** Formata os 12 primeiros caracteres do identificador como XXXX-XXXX-XXXX. */
    public static String code(String id) {
        // Needs at least 12 characters after hyphens are removed, or substring throws. For
        // example, "a1b2c3d4-e5f6-..." becomes "A1B2-C3D4-E5F6".
        String hex = id.replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8);
    }

    /** Exige as cinco condições e uma parada com menos de cinco minutos. */
    public static boolean eligible(boolean foreground, boolean focused, boolean blackoutActive,
            boolean adVisible, boolean validGps, long stoppedMs) {
        // A stop of exactly 300_000 ms is already ineligible.
        return foreground && focused && !blackoutActive && adVisible && validGps
                && stoppedMs < 300_000;
    }
}
