/*
 * Tests the TV network rules without a real network. These cover URL and address checks, redirects
 * and Range headers in TvTransport.open, the catalog and the sessions built on it, and the way
 * TvFailure and ChannelFailure turn errors into reasons and retry delays. Fake HttpURLConnections
 * record the headers they were asked for and whether they were released. A lambda resolver returns
 * fixed addresses, so every hop can be checked. TvCatalog is static, so it is emptied before each
 * test.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Before;
import org.junit.Test;

/** TvTransport, TvCatalog, TvSession, TvFailure and ChannelList. */
public class TvRulesTest {
  /**
   * The catalog is static state that outlives a test, so each test starts from an empty one.
   */
  @Before public void emptyCatalog() { TvCatalog.clear(); }

  /** A connection that answers with a status and an optional Location, and records what was asked. */
  static final class Answer extends HttpURLConnection {
    /**
     * Answer exposes only Location as a header and keeps every request property in asked.
     * disconnect just sets a flag, so a test can see which hops were released.
     */
    final int status;
    final String location;
    final Map<String, String> asked = new HashMap<>();
    boolean disconnected;

    Answer(URL url, int status, String location) { super(url); this.status = status; this.location = location; }
    @Override public int getResponseCode() { return status; }
    @Override public String getHeaderField(String name) { return "Location".equals(name) ? location : null; }
    @Override public void setRequestProperty(String key, String value) { asked.put(key, value); }
    @Override public void disconnect() { disconnected = true; }
    @Override public boolean usingProxy() { return false; }
    @Override public void connect() { }
  }

  /**
   * Resolves every host to one address that publicAddress accepts.
   */
  private static final TvTransport.Resolver PUBLIC = host -> new InetAddress[]{InetAddress.getByName("203.0.113.7")};

  @Test public void validUrlNeedsAWebSchemeADomainAndACommonPort() {
    assertTrue(TvTransport.validUrl("http://tv.example/live.m3u8"));
    // The accepted port 8443 and the rejected 8081 show that the port must be a common one, not
    // just any port. User info, a fragment or localhost fail on their own.
    assertTrue(TvTransport.validUrl("https://tv.example:8443/live.m3u8"));
    assertFalse(TvTransport.validUrl("http://tv.example:8081/live.m3u8"));
    assertFalse(TvTransport.validUrl("http://localhost/live.m3u8"));
    assertFalse(TvTransport.validUrl("http://user@tv.example/live.m3u8"));
    assertFalse(TvTransport.validUrl("http://tv.example/live.m3u8#x"));
    assertFalse(TvTransport.validUrl("rtsp://tv.example/live"));
    assertFalse(TvTransport.validUrl("not a url"));
  }

  @Test public void publicAddressRejectsPrivateRangesAndJudgesNat64ByItsIpv4() throws Exception {
    assertTrue(TvTransport.publicAddress(InetAddress.getByName("8.8.8.8")));
    // Loopback, private, link-local, shared, benchmark, special, zero-network and multicast
    // addresses are all refused, for IPv4 and IPv6 alike.
    for (String blocked : new String[]{"127.0.0.1", "10.1.2.3", "192.168.0.1", "172.16.0.1", "169.254.1.1", "100.64.0.1", "198.18.0.1", "192.0.0.8", "0.1.2.3", "224.0.0.1", "::1", "fe80::1", "fc00::1"})
      assertFalse(blocked, TvTransport.publicAddress(InetAddress.getByName(blocked)));
    assertTrue(TvTransport.publicAddress(InetAddress.getByName("2001:4860::8888")));
    assertTrue(TvTransport.publicAddress(InetAddress.getByName("64:ff9b::8.8.8.8")));
    assertFalse(TvTransport.publicAddress(InetAddress.getByName("64:ff9b::10.0.0.1")));
  }

  @Test public void openFollowsRedirectsAsksForARangeAndReleasesEachHop() throws Exception {
    List<Answer> hops = new ArrayList<>();
    HttpURLConnection last = TvTransport.open("http://tv.example/a/live.m3u8", 100, 50, false, PUBLIC, url -> {
      // The first hop answers 302 with a relative Location, which resolves against /a/ to
      // /b/live.m3u8.
      Answer answer = hops.isEmpty() ? new Answer(url, 302, "../b/live.m3u8") : new Answer(url, 206, null);
      hops.add(answer);
      return answer;
    });
    assertEquals("http://tv.example/b/live.m3u8", last.getURL().toString());
    // Position 100 and length 50 give an inclusive range ending at 100 + 50 - 1 = 149.
    assertEquals("bytes=100-149", hops.get(0).asked.get("Range"));
    // Each redirect hop is disconnected. The final connection stays open for the caller to read.
    assertTrue(hops.get(0).disconnected);
    assertFalse(hops.get(1).disconnected);
    Answer open = (Answer) TvTransport.open("http://tv.example/x", 100, -1, false, PUBLIC, url -> new Answer(url, 200, null));
    // Length -1 gives an open-ended range, and position 0 with length -1 sends no Range header at
    // all.
    assertEquals("bytes=100-", open.asked.get("Range"));
    Answer whole = (Answer) TvTransport.open("http://tv.example/x", 0, -1, false, PUBLIC, url -> new Answer(url, 200, null));
    assertFalse(whole.asked.containsKey("Range"));
  }

  /**
   * Expects open to throw IOException whose message contains the given fragment.
   */
  private static void refused(String message, String url, boolean followCatalogRedirects, TvTransport.Resolver resolver, TvTransport.Connector connector) {
    try {
      TvTransport.open(url, 0, -1, followCatalogRedirects, resolver, connector);
      fail("opened " + url);
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test public void openRefusals() throws Exception {
    // A 301 back to the same path hits the redirect limit. A 307 without Location has no target. A
    // 304 counts as an error status even when it carries a Location.
    refused("limite de redirecionamentos", "http://tv.example/loop", false, PUBLIC, url -> new Answer(url, 301, "/loop"));
    refused("sem destino", "http://tv.example/x", false, PUBLIC, url -> new Answer(url, 307, null));
    refused("respondeu HTTP 404", "http://tv.example/x", false, PUBLIC, url -> new Answer(url, 404, null));
    refused("respondeu HTTP 304", "http://tv.example/x", false, PUBLIC, url -> new Answer(url, 304, "/y"));
    // A single private address among the resolved ones blocks the host, and an empty answer counts
    // as host not found.
    refused("rede privada", "http://tv.example/x", false, host -> new InetAddress[]{InetAddress.getByName("8.8.8.8"), InetAddress.getByName("10.0.0.1")}, url -> new Answer(url, 200, null));
    refused("não encontrado", "http://tv.example/x", false, host -> new InetAddress[0], url -> new Answer(url, 200, null));
    // A redirect to another host is refused unless followCatalogRedirects is true. In that case
    // the final URL is the other host.
    refused("não autorizada", "http://tv.example/x", false, PUBLIC, url -> new Answer(url, 302, "http://other.example/y"));
    assertEquals("http://other.example/y", TvTransport.open("http://tv.example/x", 0, -1, true, PUBLIC,
        url -> url.getHost().equals("tv.example") ? new Answer(url, 302, "http://other.example/y") : new Answer(url, 200, null)).getURL().toString());
  }

  @Test public void catalogKeepsValidRootsAndTheirDerivedUrlsWhileTheRootStays() throws Exception {
    // replace keeps only valid roots, so the localhost root is never required. addDerived throws
    // when its parent is not a root in the catalog.
    TvCatalog.replace(Arrays.asList("http://tv.example/list.m3u", "http://localhost/bad"));
    TvCatalog.require("http://tv.example/list.m3u");
    try { TvCatalog.require("http://localhost/bad"); fail(); } catch (IOException expected) { }
    try { TvCatalog.addDerived("http://tv.example/other.m3u", Arrays.asList("http://tv.example/a.m3u8")); fail(); } catch (IOException expected) { }
    TvCatalog.addDerived("http://tv.example/list.m3u", Arrays.asList("http://tv.example/a.m3u8", "bad"));
    // Replacing the catalog with the same root keeps the URLs derived from it.
    TvCatalog.replace(Arrays.asList("http://tv.example/list.m3u"));
    TvCatalog.require("http://tv.example/a.m3u8");
    // A derived URL that is a root in turn keeps its own derived URLs while the catalog keeps its parent.
    TvCatalog.addDerived("http://tv.example/a.m3u8", Arrays.asList("http://tv.example/b.m3u8"));
    TvCatalog.replace(Arrays.asList("http://tv.example/list.m3u"));
    TvCatalog.require("http://tv.example/b.m3u8");
    // A new root list drops the old root together with everything derived from it, at every depth.
    TvCatalog.replace(Arrays.asList("https://tv.example/new.m3u8"));
    try { TvCatalog.require("http://tv.example/a.m3u8"); fail(); } catch (IOException expected) { }
    try { TvCatalog.require("http://tv.example/b.m3u8"); fail(); } catch (IOException expected) { }
    TvCatalog.clear();
    try { TvCatalog.require("https://tv.example/new.m3u8"); fail(); } catch (IOException expected) { }
  }

  @Test public void sessionStartsOnlyFromTheCatalogAndStaysOnItsOrigins() throws Exception {
    // A session cannot be created for a URL outside the catalog.
    try { new TvSession("http://tv.example/live.m3u8"); fail(); } catch (IOException expected) { }
    TvCatalog.replace(Arrays.asList("http://tv.example/live.m3u8"));
    TvSession session = new TvSession("http://tv.example/live.m3u8");
    // A session opens only resources on its channel's origin, and it checks the catalog again on
    // each open: after clear, even a same-origin URL is refused.
    try { session.open("http://elsewhere.example/seg.ts", 0, -1); fail(); }
    catch (IOException e) { assertEquals("Recurso fora da transmissão do canal cadastrado.", e.getMessage()); }
    TvCatalog.clear();
    try { session.open("http://tv.example/seg.ts", 0, -1); fail(); }
    catch (IOException e) { assertTrue(e.getMessage().contains("catálogo")); }
  }

  @Test public void channelListLoadsOnlyCatalogUrls() {
    // Loading a channel list outside the catalog fails before any download, with the catalog
    // message.
    try { ChannelList.load("http://tv.example/lists/regional.m3u"); fail(); }
    catch (Exception e) { assertTrue(e.getMessage().contains("catálogo")); }
  }

  @Test public void failureReasonsAndRetries() {
    // The reason is taken from the type of the cause or from known message fragments. For example,
    // an HTTP 503 message is reduced to just its status. An exception with no message gets the
    // general receive-failure text.
    assertEquals("DNS: a rede não encontrou o servidor do canal.", TvFailure.reason(new IOException(new UnknownHostException("x"))));
    assertEquals("O servidor do canal demorou a responder nesta conexão.", TvFailure.reason(new SocketTimeoutException()));
    assertEquals("A rede não conseguiu conectar ao servidor do canal.", TvFailure.reason(new ConnectException()));
    assertEquals("O provedor do canal respondeu HTTP 503.", TvFailure.reason(new Exception(new IOException("O provedor de TV respondeu HTTP 503. Tente outro canal."))));
    assertEquals("O endereço recebido pela rede foi bloqueado por apontar para rede privada.", TvFailure.reason(new IOException("A fonte de TV aponta para rede privada e foi bloqueada.")));
    assertEquals("A configuração de TV precisa ser atualizada nesta conexão.", TvFailure.reason(new IOException("Fonte de TV não autorizada. Atualize a configuração de canais.")));
    assertEquals("Falha ao receber a transmissão nesta conexão.", TvFailure.reason(new IOException((String) null)));
    // Server errors and DNS failures are retried. Client errors such as 404 and 403, TLS failures,
    // blocked cleartext and private addresses are not.
    assertTrue(TvFailure.retryable(new IOException("O provedor de TV respondeu HTTP 503.")));
    assertTrue(TvFailure.retryable(new UnknownHostException()));
    for (Throwable last : new Throwable[]{new IOException("respondeu HTTP 404"), new IOException("HTTP 403"), new IOException(new SSLHandshakeException("x")),
        new IOException("Cleartext HTTP traffic to tv.example not permitted"), new IOException("rede privada")})
      assertFalse(last.toString(), TvFailure.retryable(last));
    // Retry 0 waits 3 000 ms and retry 2 waits 15 000 ms. Retry 3 and any negative attempt give
    // -1, meaning no further retry.
    assertEquals(3_000, TvFailure.delay(0));
    assertEquals(15_000, TvFailure.delay(2));
    assertEquals(-1, TvFailure.delay(3));
    assertEquals(-1, TvFailure.delay(-1));
  }

  @Test public void blockedHostIsFoundInTheCauses() {
    // Finds the host in a cleartext-blocked message in the cause chain. It returns an empty
    // string, not null, when there is no message.
    assertEquals("tv.example", ChannelFailure.blockedHost(new Exception(new IOException("Cleartext HTTP traffic to tv.example not permitted"))));
    assertEquals("", ChannelFailure.blockedHost(new IOException((String) null)));
  }
}
