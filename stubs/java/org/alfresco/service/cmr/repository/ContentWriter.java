// Stand-in for the Alfresco host: writes a node's content.
package org.alfresco.service.cmr.repository;

import java.io.InputStream;

public interface ContentWriter extends ContentAccessor {
    void putContent(ContentReader reader);

    void putContent(InputStream is);

    void putContent(String content);
}
