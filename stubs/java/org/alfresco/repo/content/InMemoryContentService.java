// Stand-in for the Alfresco host: the content service over an in-memory store; transform is a stand-in for a renderer that copies the bytes.
package org.alfresco.repo.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;

/** Every writer writes to a new content URL; when its content is saved the node's ContentData is set to it (when updating). */
public class InMemoryContentService implements ContentService {
    /**
     * Content lives only in this map for the life of the JVM, unlike Alfresco's content store,
     * which writes the bytes to disk.
     */
    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /** Null when the node has no content. */
    @Override
    public ContentReader getReader(NodeRef nodeRef, QName propertyQName) {
        ContentData data = (ContentData) nodeService.getProperty(nodeRef, propertyQName);
        if (!ContentData.hasContent(data)) {
            return null;
        }
        return new Reader(data.getContentUrl(), data.getMimetype(), data.getEncoding());
    }

    /** The writer starts with the node's current mimetype and encoding. */
    @Override
    public ContentWriter getWriter(NodeRef nodeRef, QName propertyQName, boolean update) {
        ContentData data = nodeRef == null ? null : (ContentData) nodeService.getProperty(nodeRef, propertyQName);
        Writer writer = new Writer(update ? nodeRef : null, propertyQName);
        if (data != null) {
            writer.setMimetype(data.getMimetype());
            writer.setEncoding(data.getEncoding());
        }
        return writer;
    }

    /** Stand-in for a renderer: no conversion, the bytes are copied and the writer keeps the mimetype it was given. */
    @Override
    public void transform(ContentReader reader, ContentWriter writer) {
        writer.putContent(reader);
    }

    private abstract class Accessor {
        protected String contentUrl;
        protected String mimetype;
        protected String encoding;

        public String getMimetype() {
            return mimetype;
        }

        public void setMimetype(String mimetype) {
            this.mimetype = mimetype;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        public long getSize() {
            byte[] bytes = store.get(contentUrl);
            return bytes == null ? 0 : bytes.length;
        }

        public String getContentUrl() {
            return contentUrl;
        }
    }

    private class Reader extends Accessor implements ContentReader {
        Reader(String contentUrl, String mimetype, String encoding) {
            this.contentUrl = contentUrl;
            this.mimetype = mimetype;
            this.encoding = encoding;
        }

        @Override
        public boolean exists() {
            return store.containsKey(contentUrl);
        }

        @Override
        public InputStream getContentInputStream() {
            byte[] bytes = store.get(contentUrl);
            if (bytes == null) {
                throw new IllegalStateException("No content at " + contentUrl);
            }
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public String getContentString() {
            try (InputStream is = getContentInputStream()) {
                return new String(is.readAllBytes(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String toString() {
            return "ContentReader[" + contentUrl + ", " + mimetype + "]";
        }
    }

    private class Writer extends Accessor implements ContentWriter {
        private final NodeRef nodeRef;
        private final QName propertyQName;

        Writer(NodeRef nodeRef, QName propertyQName) {
            this.nodeRef = nodeRef;
            this.propertyQName = propertyQName;
            this.contentUrl = "store://" + GUID.generate();
        }

        @Override
        public void putContent(ContentReader reader) {
            putContent(reader.getContentInputStream());
        }

        @Override
        public void putContent(InputStream is) {
            try (InputStream in = is) {
                save(in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void putContent(String content) {
            if (encoding == null) {
                encoding = StandardCharsets.UTF_8.name();
            }
            save(content.getBytes(Charset.forName(encoding)));
        }

        /**
         * Each call overwrites the bytes and resets the node's ContentData, so one writer can be
         * written more than once; Alfresco's writers take content only once.
         */
        private void save(byte[] bytes) {
            store.put(contentUrl, bytes);
            if (nodeRef != null) {
                nodeService.setProperty(nodeRef, propertyQName, new ContentData(contentUrl, mimetype, bytes.length, encoding));
            }
        }

        @Override
        public String toString() {
            return "ContentWriter[" + contentUrl + ", " + mimetype + "]";
        }
    }
}
