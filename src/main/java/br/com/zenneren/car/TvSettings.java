/*
 * Holds the TV buffer limits and the redirect-following flag, with local defaults, and refreshes
 * them from a server JSON file. refresh() is throttled: it waits five minutes between attempts
 * after a success and fifteen seconds after a failure. networkChanged() resets that clock, so the
 * next call fetches at once. Values are applied only when the whole document passes validation,
 * and any failure keeps the previous values.
 */
package br.com.zenneren.car;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Busca a configuração de buffer de TV no servidor e mantém os padrões locais em falhas. */
final class TvSettings {
    static volatile int minMs = 60_000;
    static volatile int maxMs = 120_000;
    static volatile int startMs = 6_000;
    static volatile int resumeMs = 10_000;
    /**
     * This defaults to false, so until a config sets it TvTransport checks each hop against
     * StreamPolicy.
     */
    static volatile boolean followCatalogRedirects;
    private static volatile long attempted;
    /**
     * This is read and written only inside the synchronized refresh().
     */
    private static boolean succeeded;

    static void networkChanged() { attempted = 0; }

    static synchronized void refresh() {
        long now = SystemClock.elapsedRealtime();
        // A value of 0 means no attempt yet. Example: a failed attempt at t=0 makes calls return
        // early until t=15_000 ms of elapsed time since boot.
        if (attempted != 0 && now - attempted < (succeeded ? 300_000 : 15_000)) return;
        attempted = now;
        // This is cleared before the fetch, so any early return counts as a failure and uses the
        // short retry interval.
        succeeded = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://motorista.example/app-config/tv.json").openConnection();
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024]; int count;
                // Bodies over 8192 bytes abort without applying anything. The check runs after
                // each chunk, so at most 9216 bytes are buffered.
                while ((count = in.read(buffer)) != -1) { out.write(buffer, 0, count); if (out.size() > 8192) return; }
            }
            JSONObject data = new JSONObject(out.toString("UTF-8"));
            if (data.optInt("schema") != 1) return;
            int min = data.getInt("min_buffer_ms"), max = data.getInt("max_buffer_ms");
            int start = data.getInt("start_buffer_ms"), recovery = data.getInt("resume_buffer_ms");
            // The enforced order is 1_000 <= start <= resume <= min and 15_000 <= min <= max <=
            // 180_000. The defaults 6_000, 10_000, 60_000 and 120_000 satisfy it.
            if (min < 15_000 || max < min || max > 180_000 || start < 1_000 || start > min
                    || recovery < start || recovery > min) return;
            // A missing flag throws here, before any value is applied.
            boolean follow = data.getBoolean("follow_catalog_redirects");
            minMs = min; maxMs = max; startMs = start; resumeMs = recovery;
            followCatalogRedirects = follow;
            succeeded = true;
        } catch (Exception ignored) {
            // Mantém o último padrão válido conhecido.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
