/*
 * Downloads a playlist after TvCatalog.require accepts the URL and returns
 * {"items":[{name,url,type:"direct"},...]}. A reply containing #EXT-X-TARGETDURATION is treated as
 * a single stream: it becomes one "TV" entry pointing at the URL itself. Any other reply must
 * start with #EXTM3U, and each #EXTINF title names the URL lines that follow it.
 */
package br.com.zenneren.car;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** Transforma M3U/HLS em lista de canais. */
public final class ChannelList {
    public static org.json.JSONObject load(String url) throws Exception {
        TvCatalog.require(url);
        HttpURLConnection connection = TvTransport.open(url, 0L, -1L, TvSettings.followCatalogRedirects);
        try {
            // Only status 200 is accepted; any other status, including other 2xx codes, fails.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Lista indisponível.");
            StringBuilder out = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // The cap counts characters, not bytes, including the added newlines.
                String line; while ((line = in.readLine()) != null) { out.append(line).append('\n'); if (out.length() > 2_000_000) throw new IOException("Lista maior que 2 MB."); }
            }
            // This check runs before the header check, so a stream playlist is accepted without
            // #EXTM3U.
            if (out.toString().contains("#EXT-X-TARGETDURATION")) return Api.obj("items", new org.json.JSONArray().put(Api.obj("name", "TV", "url", url, "type", "direct")));
            org.json.JSONArray items = new org.json.JSONArray(); String name = "Canal";
            // A leading byte-order mark and whitespace are ignored only for this check.
            if (!out.toString().replace("\uFEFF", "").trim().startsWith("#EXTM3U")) throw new IOException("Lista M3U inválida.");
            for (String raw : out.toString().split("\n")) {
                String line = raw.trim();
                // The title is the text after the last comma, so "#EXTINF:-1 tvg-name=x,News"
                // gives "News". It applies to every following URL until the next #EXTINF.
                if (line.startsWith("#EXTINF:")) { int comma = line.lastIndexOf(','); name = comma >= 0 ? line.substring(comma + 1) : "Canal"; }
                else if (TvTransport.validUrl(line)) { items.put(Api.obj("name", name, "url", line, "type", "direct")); if (items.length() >= 1000) break; }
            }
            // Lines that are neither #EXTINF nor URLs accepted by validUrl are skipped, and at
            // most 1000 entries are kept.
            if (items.length() == 0) throw new IOException("A lista não contém canais válidos.");
            return Api.obj("items", items);
        } finally { connection.disconnect(); }
    }
}
