// Stand-in for the Alfresco host: where a node's content lies, its mimetype, size and encoding.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

/**
 * Has no locale, unlike the real ContentData, whose equality and string form include it.
 */
public class ContentData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String contentUrl;
    private final String mimetype;
    private final long size;
    private final String encoding;

    public ContentData(String contentUrl, String mimetype, long size, String encoding) {
        this.contentUrl = contentUrl;
        this.mimetype = mimetype;
        this.size = size;
        this.encoding = encoding;
    }

    public static boolean hasContent(ContentData contentData) {
        return contentData != null && contentData.contentUrl != null;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getMimetype() {
        return mimetype;
    }

    public long getSize() {
        return size;
    }

    public String getEncoding() {
        return encoding;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentData && Objects.equals(((ContentData) o).contentUrl, contentUrl)
                && Objects.equals(((ContentData) o).mimetype, mimetype) && ((ContentData) o).size == size
                && Objects.equals(((ContentData) o).encoding, encoding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentUrl, mimetype, size, encoding);
    }

    @Override
    public String toString() {
        return "contentUrl=" + contentUrl + "|mimetype=" + mimetype + "|size=" + size + "|encoding=" + encoding;
    }
}
