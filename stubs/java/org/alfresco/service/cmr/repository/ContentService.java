// Stand-in for the Alfresco host: the content service.
package org.alfresco.service.cmr.repository;

import org.alfresco.service.namespace.QName;

public interface ContentService {
    ContentReader getReader(NodeRef nodeRef, QName propertyQName);

    ContentWriter getWriter(NodeRef nodeRef, QName propertyQName, boolean update);

    void transform(ContentReader reader, ContentWriter writer);
}
