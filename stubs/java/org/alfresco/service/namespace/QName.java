// Stand-in for the Alfresco host: a qualified name, a namespace URI and a local name.
package org.alfresco.service.namespace;

import java.io.Serializable;
import java.util.Collection;

public final class QName implements QNamePattern, Serializable, Comparable<QName> {
    private static final long serialVersionUID = 1L;
    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName;
    }

    public static QName createQName(String namespaceURI, String localName) {
        // A null or empty local name is accepted here; Alfresco's QName throws
        // InvalidQNameException.
        return new QName(namespaceURI, localName);
    }

    /** Parses "{uri}local". */
    public static QName createQName(String qname) {
        if (qname.startsWith("{")) {
            int end = qname.indexOf('}');
            // Given "{" with no "}", this throws StringIndexOutOfBoundsException, where Alfresco
            // throws InvalidQNameException.
            return new QName(qname.substring(1, end), qname.substring(end + 1));
        }
        return new QName("", qname);
    }

    /** Parses "prefix:local" (or "{uri}local") with the resolver's prefixes. */
    public static QName createQName(String qname, NamespacePrefixResolver resolver) {
        if (qname.startsWith("{")) {
            return createQName(qname);
        }
        int colon = qname.indexOf(':');
        String prefix = colon < 0 ? "" : qname.substring(0, colon);
        String uri = resolver.getNamespaceURI(prefix);
        if (uri == null) {
            throw new IllegalArgumentException("Namespace prefix " + prefix + " is not mapped");
        }
        return new QName(uri, qname.substring(colon + 1));
    }

    /** Replaces the characters a local name may not hold. */
    public static String createValidLocalName(String name) {
        return name.replaceAll("[^\\w.\\- ]", "_");
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public String toPrefixString(NamespacePrefixResolver resolver) {
        Collection<String> prefixes = resolver.getPrefixes(namespaceURI);
        if (prefixes == null || prefixes.isEmpty()) {
            // Alfresco throws NamespaceException here.
            throw new IllegalArgumentException("Namespace URI " + namespaceURI + " has no prefix");
        }
        String prefix = prefixes.iterator().next();
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    /** Without a resolver the full "{uri}local" form is given. */
    public String toPrefixString() {
        // Alfresco gives the local name, with its prefix only when the QName was made with one.
        return toString();
    }

    @Override
    public boolean isMatch(QName qname) {
        return equals(qname);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof QName && ((QName) o).namespaceURI.equals(namespaceURI) && ((QName) o).localName.equals(localName));
    }

    @Override
    public int hashCode() {
        return namespaceURI.hashCode() * 31 + localName.hashCode();
    }

    @Override
    public int compareTo(QName o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        return "{" + namespaceURI + "}" + localName;
    }
}
