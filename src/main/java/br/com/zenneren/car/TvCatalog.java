package br.com.zenneren.car;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Catálogo de fontes de TV recebido da plataforma e as URLs derivadas de cada raiz. */
final class TvCatalog {
    /**
     * roots holds catalog URLs plus every derived URL. derived maps each root to the URLs found
     * from it.
     */
    private static Set<String> roots = Collections.emptySet();
    private static final Map<String, Set<String>> derived = new HashMap<>();

    static synchronized void replace(Collection<String> urls) {
        Set<String> next = new HashSet<>();
        for (String url : urls) if (TvTransport.validUrl(url)) next.add(url);
        // Pruning runs before the merge, so URLs derived from roots that left the catalog
        // disappear too. A derived URL that is itself a root stays while the root it came from stays.
        Set<String> kept = new HashSet<>(next);
        for (int size = -1; size != kept.size(); ) {
            size = kept.size();
            for (Map.Entry<String, Set<String>> entry : derived.entrySet()) if (kept.contains(entry.getKey())) kept.addAll(entry.getValue());
        }
        derived.keySet().retainAll(kept);
        // Derived URLs of surviving roots stay allowed without being re-sent by the platform.
        for (Set<String> values : derived.values()) next.addAll(values);
        roots = Collections.unmodifiableSet(next);
    }

    static synchronized void addDerived(String root, Collection<String> urls) throws IOException {
        // The root may itself be a derived URL. Invalid URLs are silently dropped, and a repeated
        // call replaces that root's previous set.
        require(root);
        Set<String> values = new HashSet<>();
        for (String url : urls) if (TvTransport.validUrl(url)) values.add(url);
        derived.put(root, values);
        Set<String> next = new HashSet<>(roots); next.addAll(values); roots = Collections.unmodifiableSet(next);
    }

    static synchronized void clear() { roots = Collections.emptySet(); derived.clear(); }

    static synchronized String require(String url) throws IOException {
        // Throws for anything not in the current set, including after clear().
        if (!roots.contains(url)) throw new IOException("Este endereço não pertence ao catálogo recebido da plataforma.");
        return url;
    }
}
