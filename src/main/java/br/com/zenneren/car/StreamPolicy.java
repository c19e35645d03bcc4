/*
 * Decides whether a stream URL may be fetched and which MIME type its path implies. allowed()
 * parses the URL, rejects it if it has no host or has user info, and then accepts https for any
 * host but http only for tv.example or the three listed domain families. mime() maps .m3u8 and .ts
 * paths to their types and returns null otherwise.
 */
package br.com.zenneren.car;

import java.net.URI;
import java.util.Locale;

/** Aceita qualquer origem HTTPS e origens HTTP apenas de hosts conhecidos. */
public final class StreamPolicy {

    public static boolean allowed(String url) {
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null || uri.getUserInfo() != null) return false;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String scheme = uri.getScheme();
            return "https".equalsIgnoreCase(scheme)
                || "http".equalsIgnoreCase(scheme) && ("tv.example".equals(host)
                || family(host, "tv-a.example") || family(host, "tv-b.example")
                || family(host, "tv-c.example"));
        } catch (Exception ignored) {
            // Parse errors reject the URL, including the NullPointerException that a null url
            // raises.
            return false;
        }
    }

    /**
     * The leading dot limits matches to the suffix itself or a real subdomain, so a host such as
     * xtv-a.example does not match tv-a.example.
     */
    private static boolean family(String host, String suffix) {
        return host.equals(suffix) || host.endsWith("." + suffix);
    }

    public static String mime(String url) {
        try {
            // An opaque URI has a null path, and the resulting exception falls through to null.
            // The extension match ignores case.
            String path = new URI(url).getPath().toLowerCase(Locale.ROOT);
            if (path.endsWith(".m3u8")) return "application/x-mpegURL";
            if (path.endsWith(".ts")) return "video/mp2t";
        } catch (Exception ignored) {
        }
        return null;
    }
}
