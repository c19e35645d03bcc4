/*
 * Opens HTTP connections to TV sources and checks every hop of a redirect chain. validUrl() limits
 * the scheme, host form, credentials, fragment and port, and publicAddress() accepts only globally
 * routable addresses. open() loops over hops: it checks the URL again, resolves the host, requires
 * every address to be public, and connects with automatic redirects off. Resolver and Connector
 * let the DNS and connection steps be replaced, while the shorter open() uses system DNS and
 * URL.openConnection.
 */
package br.com.zenneren.car;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

/** Transporte HTTP para fontes de TV que valida cada salto de redirecionamento. */
final class TvTransport {

    /** Aceita apenas URLs http(s) com host de domínio, sem credenciais nem fragmento, em portas comuns. */
    static boolean validUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            int port = uri.getPort();
            return host != null && host.contains(".") && uri.getUserInfo() == null
                    && uri.getFragment() == null
                    && ("http".equalsIgnoreCase(uri.getScheme())
                            || "https".equalsIgnoreCase(uri.getScheme()))
                    && (port == -1 || port == 80 || port == 443 || port == 8080
                            || port == 8443);
        } catch (Exception ignored) {
            // A null or unparseable value yields false.
            return false;
        }
    }

    /** Rejeita loopback, LAN, CGNAT, multicast e endereços não roteáveis; NAT64 é verificado pelo IPv4 embutido. */
    static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) return false;
        byte[] raw = address.getAddress();
        if (raw.length == 16) {
            // This detects the NAT64 prefix 64:ff9b::/96 (bytes 00 64 ff 9b, then eight zero
            // bytes). The last four bytes are the embedded IPv4 address, which goes through the
            // IPv4 rules.
            boolean mapped = raw[0] == 0 && raw[1] == 100 && (raw[2] & 0xff) == 255
                    && (raw[3] & 0xff) == 155;
            for (int i = 4; i < 12; i++) mapped &= raw[i] == 0;
            if (mapped) {
                try {
                    return publicAddress(InetAddress.getByAddress(
                            Arrays.copyOfRange(raw, 12, 16)));
                } catch (UnknownHostException e) {
                    return false;
                }
            }
            // Only global unicast passes among the other IPv6 addresses. For example, fc00:: has
            // first byte 0xfc, and 0xfc & 0xe0 = 0xe0, so it is rejected.
            return (raw[0] & 0xe0) == 0x20; // 2000::/3 somente.
        }
        int a = raw[0] & 0xff, b = raw[1] & 0xff;
        return a != 0 && a < 224 && !(a == 100 && b >= 64 && b <= 127)
                && !(a == 198 && (b == 18 || b == 19))
                && !(a == 192 && b == 0);
    }

    static HttpURLConnection open(String value, long position, long length,
                                  boolean followCatalogRedirects) throws IOException {
        return open(value, position, length, followCatalogRedirects, InetAddress::getAllByName,
                url -> (HttpURLConnection) url.openConnection());
    }

    interface Resolver { InetAddress[] resolve(String host) throws IOException; }
    interface Connector { HttpURLConnection connect(URL url) throws IOException; }

    static HttpURLConnection open(String value, long position, long length,
                                  boolean followCatalogRedirects, Resolver resolver, Connector connector)
            throws IOException {
        String current = value;
        // The loop makes at most seven requests, so six redirects can be followed. A seventh
        // redirect ends in the limit exception.
        for (int hop = 0; hop < 7; hop++) {
            // A permissão da fonte é revalidada em cada redirecionamento antes da conexão.
            if (!validUrl(current) || (!followCatalogRedirects && !StreamPolicy.allowed(current)))
                throw new IOException("Fonte de TV não autorizada. Atualize a configuração de canais.");
            URL url = new URL(current);
            // Todos os endereços resolvidos para o host precisam ser públicos.
            InetAddress[] addresses = resolver.resolve(url.getHost());
            if (addresses.length == 0) throw new IOException("Servidor de TV não encontrado.");
            for (InetAddress address : addresses) {
                if (!publicAddress(address))
                    throw new IOException(
                            "A fonte de TV aponta para rede privada e foi bloqueada.");
            }
            HttpURLConnection connection = connector.connect(url);
            try {
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("User-Agent", "EDriver-TV/0.5.4");
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Position 1000 with length 500 gives "bytes=1000-1499". Position 1000 with an
                // unset length gives the open-ended "bytes=1000-". Position 0 with an unset length
                // sends no Range header.
                if (position > 0 || length > 0) connection.setRequestProperty("Range",
                        "bytes=" + position + "-" + (length > 0 ? position + length - 1 : ""));
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Redirecionamento de TV sem destino.");
                    // A relative Location resolves against the current URL, so "/live/b.m3u8"
                    // keeps the current host.
                    current = new URL(url, location).toString();
                } else if (code == 200 || code == 206) return connection;
                else throw new IOException("O provedor de TV respondeu HTTP " + code + ". Tente outro canal.");
            } catch (Throwable e) { connection.disconnect(); throw e; }
            // A redirect's connection is closed before the next hop is opened.
            connection.disconnect();
        }
        throw new IOException("O canal excedeu o limite de redirecionamentos.");
    }
}
