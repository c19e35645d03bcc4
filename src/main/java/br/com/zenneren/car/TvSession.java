/*
 * Scopes stream requests to one catalog root and the origins reached from it. The constructor
 * requires the root to be in TvCatalog and seeds the allowed origins with the root's own. Each
 * open() checks again that the root is still catalogued and refuses URLs whose origin has not been
 * seen. It then records the origin of the connection's final URL, so later requests there are
 * accepted.
 */
package br.com.zenneren.car;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Sessão de rede que aceita apenas a origem da raiz catalogada e as origens alcançadas por ela. */
final class TvSession {
    private final String root;
    private final Set<String> origins = new HashSet<>();

    TvSession(String root) throws IOException { this.root = TvCatalog.require(root); origins.add(origin(root)); }

    private static String origin(String value) throws IOException {
        try {
            URI uri = new URI(value);
            if (!TvTransport.validUrl(value)) throw new IOException("Fonte inválida.");
            return uri.getScheme().toLowerCase(Locale.ROOT) + "://" +
                    uri.getHost().toLowerCase(Locale.ROOT) + ":" + uri.getPort();
        } catch (URISyntaxException e) { throw new IOException("Fonte inválida.", e); }
    }

    /**
     * The method is synchronized because the origins HashSet is read and extended here, and a
     * HashSet is not thread-safe.
     */
    synchronized HttpURLConnection open(String url, long position, long length) throws IOException {
        // Once the root is removed from the catalog by replace or clear, every later request on an
        // existing session fails.
        TvCatalog.require(root);
        if (!origins.contains(origin(url))) throw new IOException("Recurso fora da transmissão do canal cadastrado.");
        HttpURLConnection connection = TvTransport.open(url, position, length, TvSettings.followCatalogRedirects);
        // Recording this origin lets segment requests follow the stream to the host it redirected
        // to.
        origins.add(origin(connection.getURL().toString()));
        return connection;
    }
}
