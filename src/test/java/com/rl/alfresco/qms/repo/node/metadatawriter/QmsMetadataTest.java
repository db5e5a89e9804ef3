/*
 * Tests that a QMS document's metadata is written into the custom properties of its own Word file.
 * The first test creates a docx template and a routine document that uses it, owned by a new user,
 * then reads the custom properties after creation. It then sets the valid-from date and the
 * until-further-notice flag and makes a major version. After that version the new values must be
 * in the file and the content must still be docx. The second test versions a PDF and a node
 * without content, and both must be left as they were. The helpers create nodes in the document
 * library, read the file's custom properties through POI and build a minimal docx.
 */
package com.rl.alfresco.qms.repo.node.metadatawriter;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.createPerson;
import static com.rl.alfresco.qms.HostTestSupport.docLib;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rl.alfresco.qms.model.QMSModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** The document's metadata is written into its own file. */
class QmsMetadataTest {
    /**
     * Mimetype of a Word docx package, used both to write the template and to check that
     * versioning kept the type.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    private final NodeService nodeService = bean("NodeService", NodeService.class);
    private final ContentService contentService = bean("ContentService", ContentService.class);

    @Test
    void creatingAndVersioningADocxDocumentWritesItsMetadataIntoTheFile() throws Exception {
        String user = unique("mdw");
        NodeRef person = createPerson(user, "Mona", "Writer", user + "@example.com");
        String templateId = unique("tpl");
        NodeRef document = asUser(user, () -> {
            // Made here rather than with createTemplate, because the metadata writer needs real
            // docx content, not plain text.
            NodeRef template = create(ContentModel.TYPE_CONTENT, unique("Template") + ".docx");
            nodeService.addAspect(template, QMSModel.ASPECT_QMSTEMPLATE, Map.of(QMSModel.PROP_TEMPLATEID, templateId));
            ContentWriter writer = contentService.getWriter(template, ContentModel.PROP_CONTENT, true);
            writer.setMimetype(DOCX);
            writer.putContent(new ByteArrayInputStream(docx()));
            // A routine with no content of its own; it is meant to take the template's content at
            // commit.
            NodeRef doc = create(QName.createQName(QMSModel.QMS_URI, "routine"), unique("Routine"));
            nodeService.setProperty(doc, QMSModel.PROP_TEMPLATE, templateId);
            nodeService.createAssociation(doc, person, QMSModel.ASSOC_OWNEDBYUSER);
            return doc;
        });

        // written at creation
        POIXMLProperties.CustomProperties written = customProperties(document);
        // Person values come out as first and last name followed by a space, here "Mona Writer ".
        assertEquals("Mona Writer ", text(written, "ownedbyuser"));
        assertEquals("Mona Writer ", text(written, "authors"));
        assertEquals("Rutin", text(written, "documentcategory"));
        // Before any validity is set, valid-until holds a single space, not an empty string.
        assertEquals(" ", text(written, "validuntil"));

        // a new version writes the document's current metadata
        asUser(user, () -> {
            nodeService.setProperty(document, QMSModel.PROP_VALIDFROM, new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
            nodeService.setProperty(document, QMSModel.PROP_VALIDUNTILFURTHERNOTICE, true);
            // The validity changes are made in the same transaction as the major version, so the
            // written metadata shows them.
            return bean("VersionService", VersionService.class).createVersion(document, versionType(VersionType.MAJOR));
        });
        written = customProperties(document);
        assertEquals("2024-03-01", text(written, "validfrom"));
        // With the until-further-notice flag set, valid-until becomes fixed text instead of a
        // date.
        assertEquals("Until further notice", text(written, "validuntil"));
        assertEquals("Mona Writer ", text(written, "ownedbyuser"));
        // Rewriting the properties must keep the content's mimetype docx.
        assertEquals(DOCX, contentService.getReader(document, ContentModel.PROP_CONTENT).getMimetype());
    }

    @Test
    void aPdfOrANodeWithoutContentIsLeftUnchanged() throws Exception {
        String user = unique("mdw");
        createPerson(user, "Pia", "Pdf", user + "@example.com");
        // Bytes that start like a PDF but are not an Office package, so any rewrite would change
        // them.
        byte[] pdf = "%PDF-1.4 not a package".getBytes("UTF-8");
        List<NodeRef> documents = asUser(user, () -> List.of(create(QMSModel.TYPE_DOCUMENT, unique("Pdf")), create(QMSModel.TYPE_DOCUMENT, unique("Empty"))));
        asUser(user, () -> {
            ContentWriter writer = contentService.getWriter(documents.get(0), ContentModel.PROP_CONTENT, true);
            writer.setMimetype("application/pdf");
            writer.putContent(new ByteArrayInputStream(pdf));
            for (NodeRef document : documents) {
                // Every document gets a minor version, the empty one included.
                bean("VersionService", VersionService.class).createVersion(document, versionType(VersionType.MINOR));
            }
            return null;
        });
        try (InputStream in = contentService.getReader(documents.get(0), ContentModel.PROP_CONTENT).getContentInputStream()) {
            // The PDF's bytes must come back exactly as written.
            assertArrayEquals(pdf, in.readAllBytes());
        }
        // The empty node must still have no content property after versioning.
        assertNull(nodeService.getProperty(documents.get(1), ContentModel.PROP_CONTENT));
    }

    private NodeRef create(QName type, String name) {
        // Wrapped in a HashMap so the map passed to createNode is mutable.
        return nodeService.createNode(docLib(), ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.CM, name), type,
                new HashMap<>(Map.<QName, Serializable>of(ContentModel.PROP_NAME, name))).getChildRef();
    }

    /**
     * The version properties carry the type under the key "versionType", which the version service
     * reads.
     */
    private static Map<String, Serializable> versionType(VersionType type) {
        return new HashMap<>(Map.of("versionType", type));
    }

    private POIXMLProperties.CustomProperties customProperties(NodeRef document) throws Exception {
        ContentReader reader = contentService.getReader(document, ContentModel.PROP_CONTENT);
        // Both the stream and the POI document are closed on return, but the custom properties are
        // taken before that.
        try (InputStream in = reader.getContentInputStream(); XWPFDocument file = new XWPFDocument(in)) {
            return file.getProperties().getCustomProperties();
        }
    }

    private static String text(POIXMLProperties.CustomProperties properties, String name) {
        // Reads the property's string value; a missing property would throw here rather than
        // return null.
        return properties.getProperty(name).getLpwstr();
    }

    /**
     * A minimal valid docx with one paragraph, enough for POI to open it and hold custom
     * properties.
     */
    private static byte[] docx() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XWPFDocument file = new XWPFDocument()) {
            file.createParagraph().createRun().setText("QMS template");
            file.write(out);
        }
        return out.toByteArray();
    }
}
