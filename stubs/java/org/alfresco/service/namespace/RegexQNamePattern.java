// Stand-in for the Alfresco host: matches QNames by regular expressions on URI and local name.
package org.alfresco.service.namespace;

public class RegexQNamePattern implements QNamePattern {
    public static final QNamePattern MATCH_ALL = new RegexQNamePattern(".*", ".*");

    private final String namespaceRegex;
    private final String localNameRegex;

    public RegexQNamePattern(String namespaceRegex, String localNameRegex) {
        this.namespaceRegex = namespaceRegex;
        this.localNameRegex = localNameRegex;
    }

    @Override
    public boolean isMatch(QName qname) {
        return qname.getNamespaceURI().matches(namespaceRegex) && qname.getLocalName().matches(localNameRegex);
    }
}
