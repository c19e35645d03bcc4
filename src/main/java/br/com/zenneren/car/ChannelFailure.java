package br.com.zenneren.car;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChannelFailure {
    /** Procura, em até 12 níveis de causa, o host bloqueado por tráfego HTTP sem criptografia. */
    static String blockedHost(Throwable failure) {
        Pattern pattern = Pattern.compile("(?i)cleartext HTTP traffic to "
                + "([a-z0-9.-]+) not permitted");
        // The walk stops after 12 causes, so a cyclic cause chain cannot loop forever.
        int guard = 0;
        for (Throwable current = failure; current != null && guard < 12; guard++, current = current.getCause()) {
            // A null message becomes the text "null", which never matches.
            Matcher match = pattern.matcher(String.valueOf(current.getMessage()));
            if (match.find()) return match.group(1);
        }
        // An empty result means no blocked host was found.
        return "";
    }
}
