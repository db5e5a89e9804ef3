// Stand-in for the Alfresco host: maps namespace prefixes to URIs and back.
package org.alfresco.service.namespace;

import java.util.Collection;

public interface NamespacePrefixResolver {
    String getNamespaceURI(String prefix);

    Collection<String> getPrefixes(String namespaceURI);
}
