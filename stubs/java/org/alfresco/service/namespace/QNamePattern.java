// Stand-in for the Alfresco host: a pattern that QNames are matched against.
package org.alfresco.service.namespace;

public interface QNamePattern {
    boolean isMatch(QName qname);
}
