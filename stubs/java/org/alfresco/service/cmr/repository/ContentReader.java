// Stand-in for the Alfresco host: reads a node's content.
package org.alfresco.service.cmr.repository;

import java.io.InputStream;

public interface ContentReader extends ContentAccessor {
    boolean exists();

    InputStream getContentInputStream();

    String getContentString();
}
