// Stand-in for the Alfresco host: the namespace service, prefixes of the host's models and of the models loaded.
package org.alfresco.repo.namespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.namespace.NamespaceService;

public class NamespaceServiceImpl implements NamespaceService {
    private final Map<String, String> uris = new ConcurrentHashMap<>();

    public NamespaceServiceImpl() {
        registerNamespace("", "");
        registerNamespace("d", DICTIONARY_MODEL_1_0_URI);
        registerNamespace("sys", SYSTEM_MODEL_1_0_URI);
        registerNamespace(CONTENT_MODEL_PREFIX, CONTENT_MODEL_1_0_URI);
        registerNamespace("app", APP_MODEL_1_0_URI);
        registerNamespace("st", SITE_MODEL_1_0_URI);
        registerNamespace("fm", FORUMS_MODEL_1_0_URI);
        registerNamespace("bpm", BPM_MODEL_1_0_URI);
        registerNamespace("rn", RENDITION_MODEL_1_0_URI);
        registerNamespace("qms", "http://redpill-linpro.com/model/1.0");
    }

    public void registerNamespace(String prefix, String uri) {
        uris.put(prefix, uri);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        // An unmapped prefix gives null in this stub, unlike Alfresco, which throws a
        // NamespaceException.
        return uris.get(prefix);
    }

    @Override
    public Collection<String> getPrefixes(String namespaceURI) {
        List<String> prefixes = new ArrayList<>();
        for (Map.Entry<String, String> e : uris.entrySet()) {
            if (e.getValue().equals(namespaceURI)) {
                prefixes.add(e.getKey());
            }
        }
        return prefixes;
    }
}
