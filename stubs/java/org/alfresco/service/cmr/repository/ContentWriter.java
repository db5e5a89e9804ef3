// Stand-in for the Alfresco host: writes a node's content.
package org.alfresco.service.cmr.repository;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface ContentWriter extends ContentAccessor {
    void putContent(ContentReader reader);

    void putContent(InputStream is);

    void putContent(String content);

    void putContent(File file);

    OutputStream getContentOutputStream();

    ContentReader getReader();
}
