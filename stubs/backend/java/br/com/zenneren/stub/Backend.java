/*
 * Stand-in for the servers the app calls and that can't be had here: the RPC backend
 * (api-project.example), the TV settings file (motorista.example), the campaign media
 * (media.example) over HTTPS on stub.bind, and the catalog's TV sources (tv.example) over http on
 * stub.tvAddress, a public address that the test JVM's own network namespace holds (bin/java).
 * Surefire starts it as a JUnit listener before the tests or the start command run, and it stops
 * when they end.
 * Settings (system properties): stub.bind, stub.httpsPort, stub.httpPort, stub.tvAddress, stub.keyStore,
 * stub.seed, stub.noCarBind (answer as a server without car_bind), stub.clockOffsetMs (moves its
 * clock), stub.tvSettings (the text served as the TV settings file instead of the seed's).
 */
package br.com.zenneren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend extends RunListener {
  private static HttpsServer https;
  private static HttpServer http;

  @Override public void testRunStarted(Description description) throws Exception { start(); }

  @Override public void testRunFinished(Result result) { stop(); }

  static synchronized void start() throws Exception {
    if (https != null) return;
    Platform platform = new Platform(Paths.get(System.getProperty("stub.seed", "stubs/backend/seed")));
    String bind = System.getProperty("stub.bind", "127.0.0.1");
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
    try (FileInputStream in = new FileInputStream(System.getProperty("stub.keyStore", "target/stub-server.p12"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(managers.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(bind, Integer.getInteger("stub.httpsPort", 443)), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/rest/v1/rpc/", exchange -> rpc(platform, exchange));
    https.createContext("/app-config/tv.json", exchange -> send(exchange, 200, "application/json", platform.tvSettings().getBytes(StandardCharsets.UTF_8)));
    https.createContext("/campaign-media/", exchange -> file(exchange, platform.media, exchange.getRequestURI().getPath().substring("/campaign-media/".length())));
    http = HttpServer.create(new InetSocketAddress(System.getProperty("stub.tvAddress", "203.0.113.80"), Integer.getInteger("stub.httpPort", 80)), 0);
    http.createContext("/live/", exchange -> live(exchange));
    http.createContext("/lists/", exchange -> list(platform, exchange));
    https.start();
    http.start();
  }

  static synchronized void stop() {
    if (https != null) https.stop(0);
    if (http != null) http.stop(0);
    https = null;
    http = null;
  }

  private static void rpc(Platform platform, HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) throw new Platform.Refusal(405, "Use POST.");
      String function = exchange.getRequestURI().getPath().substring("/rest/v1/rpc/".length());
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Object reply = platform.call(function, body.isEmpty() ? new JSONObject() : new JSONObject(body));
      // A function that returns nothing answers 204 with no body when it ends a session, else null.
      if (reply == null && "driver_portal_logout".equals(function)) send(exchange, 204, "application/json", new byte[0]);
      else send(exchange, 200, "application/json", String.valueOf(reply).getBytes(StandardCharsets.UTF_8));
    } catch (Platform.Refusal refusal) {
      send(exchange, refusal.status, "application/json", message(refusal.getMessage()));
    } catch (Exception error) {
      send(exchange, 400, "application/json", message(String.valueOf(error.getMessage())));
    }
  }

  private static byte[] message(String text) {
    try { return new JSONObject().put("message", text).toString().getBytes(StandardCharsets.UTF_8); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static void file(HttpExchange exchange, Path folder, String name) throws IOException {
    Path file = folder.resolve(name).normalize();
    if (!file.startsWith(folder) || !Files.isRegularFile(file)) send(exchange, 404, "text/plain", new byte[0]);
    else send(exchange, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file));
  }

  /** A live channel: an HLS playlist of one segment, and that segment (MPEG-TS null packets). */
  private static void live(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.endsWith(".m3u8")) {
      String segment = path.substring("/live/".length(), path.length() - ".m3u8".length()) + "-0.ts";
      send(exchange, 200, "application/x-mpegURL", ("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\n" + segment + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
    } else if (path.endsWith(".ts")) {
      byte[] packets = new byte[188 * 8];
      for (int i = 0; i < packets.length; i += 188) {
        packets[i] = 0x47; packets[i + 1] = 0x1f; packets[i + 2] = (byte) 0xff; packets[i + 3] = 0x10;
        java.util.Arrays.fill(packets, i + 4, i + 188, (byte) 0xff);
      }
      send(exchange, 200, "video/mp2t", packets);
    } else send(exchange, 404, "text/plain", new byte[0]);
  }

  /** An M3U list of live channels, from the seed's m3u_lists. */
  private static void list(Platform platform, HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/lists/".length());
    JSONArray entries = platform.seed.optJSONObject("m3u_lists").optJSONArray(name);
    if (entries == null) { send(exchange, 404, "text/plain", new byte[0]); return; }
    StringBuilder out = new StringBuilder("#EXTM3U\n");
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.optJSONObject(i);
      out.append("#EXTINF:-1,").append(entry.optString("name")).append("\nhttp://tv.example/live/").append(entry.optString("stream")).append(".m3u8\n");
    }
    send(exchange, 200, "audio/x-mpegurl", out.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }
}
