/*
 * Sends JSON POST requests to named remote functions under one base URL and returns each reply as
 * a JSONObject. obj builds request bodies from alternating key/value arguments. call posts a body
 * and reads the reply up to a size cap. On a non-2xx status it throws IOException, using the
 * server's message when there is one. Array replies are wrapped under "items", so callers get an
 * object back.
 */
package br.com.zenneren.car;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Chamadas POST às funções remotas, com corpo e resposta em JSON. */
public final class Api {
    private static final String BASE = "https://api-project.example/rest/v1/rpc/";
    private static final String KEY = "YOUR_PUBLISHABLE_API_KEY";

    /**
     * Reads arguments as key, value pairs, so an even count is expected and keys must be Strings:
     * obj("a", 1, "b", null) gives {"a":1,"b":null}, with null stored as JSONObject.NULL so the
     * key stays present.
     */
    public static org.json.JSONObject obj(Object... values) {
        org.json.JSONObject out = new org.json.JSONObject();
        // A JSONException is rethrown unchecked, so callers building bodies need no catch.
        try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1] == null ? org.json.JSONObject.NULL : values[i + 1]); }
        catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
        return out;
    }

    public static org.json.JSONObject call(String function, org.json.JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + function).openConnection();
        // A 3xx reply is not followed; the status check below then rejects it.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000); c.setReadTimeout(25000); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("apikey", KEY); c.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null, hence
            // the null check below.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buffered = new ByteArrayOutputStream();
            // Reads 8 KB chunks and stops with an error once the buffer passes 12,000,000 bytes.
            if (in != null) { byte[] chunk = new byte[8192]; int n; while ((n = in.read(chunk)) != -1) { buffered.write(chunk, 0, n); if (buffered.size() > 12_000_000) throw new IOException("Resposta muito grande."); } in.close(); }
            String text = new String(buffered.toByteArray(), StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) {
                String msg = "Não foi possível conectar (" + code + ").";
                // If the error body is a JSON object with "message", that text replaces the
                // generic status text; bodies that do not parse keep the generic text.
                try { msg = new org.json.JSONObject(text).optString("message", msg); } catch (Exception ignored) {}
                throw new IOException(msg);
            }
            if (text.equals("null") || text.isEmpty()) return new org.json.JSONObject();
            // [1,2] becomes {"items":[1,2]}, which GoalInbox reads with optJSONArray("items").
            if (text.startsWith("[")) return obj("items", new org.json.JSONArray(text));
            return new org.json.JSONObject(text);
        } finally {
            // Runs after success and after every thrown error alike.
            c.disconnect();
        }
    }
}
