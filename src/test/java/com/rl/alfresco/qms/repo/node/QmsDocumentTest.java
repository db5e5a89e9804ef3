/*
 * Tests the life of a QMS document through the host's commit-time behaviours. Setup at creation
 * covers the template content, versioning flags, author text, state, PDF flag, version info, owner
 * write access and a discussion. Non-electronic memoranda are retyped and filed under a letter
 * folder, and creation fails on an unknown template or a missing document type. Adding or removing
 * an author association changes write access and the author text. Giving a document an owner moves
 * it into that owner's folder, where a clashing name gets a number.
 */
package com.rl.alfresco.qms.repo.node;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.createDocument;
import static com.rl.alfresco.qms.HostTestSupport.createPerson;
import static com.rl.alfresco.qms.HostTestSupport.createTemplate;
import static com.rl.alfresco.qms.HostTestSupport.docLib;
import static com.rl.alfresco.qms.HostTestSupport.named;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.document.DocumentPlacementStrategy;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.junit.jupiter.api.Test;
import org.springframework.extensions.surf.util.I18NUtil;

/** A QMS document is set up at creation, follows its authors and is placed by its owner. */
class QmsDocumentTest {

    /**
     * Looked up when the class loads, so the first use of the class already needs the host.
     */
    static final NodeService nodeService = bean("NodeService", NodeService.class);
    static final FileFolderService fileFolderService = bean("FileFolderService", FileFolderService.class);

    /**
     * Name of the node's primary parent, the usual way the tests check where placement put a
     * document.
     */
    static String parentName(NodeRef node) {
        return (String) nodeService.getProperty(nodeService.getPrimaryParent(node).getParentRef(), ContentModel.PROP_NAME);
    }

    /**
     * Counts only a Write grant made directly to the user's own name, not one inherited or held
     * through a group.
     */
    static boolean canWrite(NodeRef doc, String user) {
        for (AccessPermission permission : bean("PermissionService", PermissionService.class).getAllSetPermissions(doc)) {
            if (permission.isSetDirectly() && permission.getAuthority().equals(user) && permission.getPermission().equals("Write")) {
                return true;
            }
        }
        return false;
    }

    @Test
    void documentFromTemplateIsSetUpAndMovedToItsOwner() {
        String user = unique("jdoe");
        NodeRef person = createPerson(user, "Jane", "Doe", user + "@example.com");
        String templateId = createTemplate("Rutin", "template text");
        Map<QName, Serializable> props = named("Manual");
        props.put(QMSModel.PROP_TEMPLATE, templateId);

        NodeRef doc = createDocument(user, QMSModel.TYPE_DOCUMENT, props, person);

        // The name gets ".txt" added, matching the plain text template the content came from.
        assertEquals("Manual.txt", nodeService.getProperty(doc, ContentModel.PROP_NAME));
        assertEquals("template text", bean("ContentService", ContentService.class).getReader(doc, ContentModel.PROP_CONTENT).getContentString());
        assertEquals(Boolean.TRUE, nodeService.getProperty(doc, ContentModel.PROP_AUTO_VERSION));
        assertEquals(Boolean.FALSE, nodeService.getProperty(doc, ContentModel.PROP_AUTO_VERSION_PROPS));
        assertEquals("Jane Doe (" + user + ")", nodeService.getProperty(doc, ContentModel.PROP_AUTHOR));
        assertEquals(I18NUtil.getMessage("qms.status.work.in.progress"), nodeService.getProperty(doc, QMSModel.PROP_STATE));
        assertEquals(Boolean.TRUE, nodeService.getProperty(doc, QMSModel.PROP_PDFTRANSFORM));
        assertEquals(I18NUtil.getMessage("qms.version-info.new-document"), nodeService.getProperty(doc, QMSModel.PROP_VERSIONINFO));
        assertTrue(canWrite(doc, user));
        // The setup must give the document one discussion forum whose first topic holds exactly
        // one child.
        NodeRef forum = nodeService.getChildAssocs(doc, ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL).get(0).getChildRef();
        NodeRef topic = nodeService.getChildAssocs(forum).get(0).getChildRef();
        assertEquals(1, nodeService.getChildAssocs(topic).size());
        NodeRef ownerFolder = nodeService.getPrimaryParent(doc).getParentRef();
        // Placement puts the document in a folder named after the owner as "First Last (user)",
        // under the folder named Documents.
        assertEquals("Jane Doe (" + user + ")", nodeService.getProperty(ownerFolder, ContentModel.PROP_NAME));
        assertEquals("Documents", parentName(ownerFolder));
    }

    @Test
    void documentWithoutTemplateGetsDash() {
        String user = unique("plain");
        createPerson(user, "Per", "Plain", null);
        NodeRef doc = createDocument(user, QMSModel.TYPE_DOCUMENT, named(unique("NoTemplate")), null);
        // Without a template property the document gets "-" rather than staying empty.
        assertEquals("-", nodeService.getProperty(doc, QMSModel.PROP_TEMPLATE));
    }

    @Test
    void unknownTemplateFailsCreation() {
        String user = unique("tplless");
        createPerson(user, "Tim", "Less", null);
        Map<QName, Serializable> props = named(unique("Orphan"));
        props.put(QMSModel.PROP_TEMPLATE, "no-such-template");
        // The creating transaction fails as a whole, so the document is not left behind.
        assertThrows(AlfrescoRuntimeException.class, () -> createDocument(user, QMSModel.TYPE_DOCUMENT, props, null));
    }

    @Test
    void nonElectronicMemorandumIsRetypedAndFiledUnderItsFirstAuthor() {
        String user = unique("memo");
        createPerson(user, "Mona", "Moe", null);
        Map<QName, Serializable> props = named(unique("Minutes"));
        props.put(QMSModel.PROP_DOCUMENTTYPE, "Memorandum");

        // No owner is passed, so the owner found below must come from creation itself, namely the
        // creating user.
        NodeRef doc = createDocument(user, QMSModel.TYPE_NONELECTRONICDOCUMENT, props, null);

        assertEquals(QMSModel.TYPE_MEMORANDUM, nodeService.getType(doc));
        assertTrue(nodeService.hasAspect(doc, QMSModel.ASPECT_SOURCE));
        assertEquals(Boolean.FALSE, nodeService.getProperty(doc, QMSModel.PROP_PDFTRANSFORM));
        NodeRef owner = nodeService.getTargetAssocs(doc, QMSModel.ASSOC_OWNEDBYUSER).get(0).getTargetRef();
        assertEquals(user, nodeService.getProperty(owner, ContentModel.PROP_USERNAME));
        NodeRef ownerFolder = nodeService.getPrimaryParent(doc).getParentRef();
        assertEquals("Mona Moe (" + user + ")", nodeService.getProperty(ownerFolder, ContentModel.PROP_NAME));
        // For this memorandum the owner's folder sits in a folder named M, which sits in Meeting
        // Minutes.
        assertEquals("M", parentName(ownerFolder));
        assertEquals("Meeting Minutes", parentName(nodeService.getPrimaryParent(ownerFolder).getParentRef()));

        props.put(ContentModel.PROP_NAME, unique("Minutes"));
        // A second memorandum by the same user goes into the same owner folder, so the folders are
        // found again, not made twice.
        NodeRef second = createDocument(user, QMSModel.TYPE_NONELECTRONICDOCUMENT, props, null);
        assertEquals(ownerFolder, nodeService.getPrimaryParent(second).getParentRef());
    }

    @Test
    void authorPlacementKeepsADocumentInAnAuthorsFolderAndFindsMemoFoldersUnderTheirLetter() {
        DocumentPlacementStrategy byAuthor = bean("qms.documentAuthorPlacementStrategy", DocumentPlacementStrategy.class);
        String user = unique("author");
        NodeRef person = createPerson(user, "Ada", "Author", null);
        String coAuthor = unique("coauthor");
        NodeRef coAuthorRef = createPerson(coAuthor, "Cai", "Coauthor", null);
        NodeRef doc = createDocument(user, QMSModel.TYPE_DOCUMENT, named(unique("Twice")), person);
        asUser(user, () -> nodeService.createAssociation(doc, coAuthorRef, QMSModel.ASSOC_AUTHORS));
        // Two runs show that moving a document already placed leaves it in the owner's folder,
        // with the co-author present.
        for (int run = 0; run < 2; run++) {
            asUser(user, () -> {
                byAuthor.moveDocumentToPlacement(doc, false, false);
                return null;
            });
            assertEquals("Ada Author (" + user + ")", parentName(doc));
        }

        Map<QName, Serializable> props = named(unique("Memo"));
        props.put(QMSModel.PROP_DOCUMENTTYPE, "Memorandum");
        NodeRef memo = createDocument(coAuthor, QMSModel.TYPE_NONELECTRONICDOCUMENT, props, null);
        NodeRef memoFolder = nodeService.getPrimaryParent(memo).getParentRef();
        asUser(coAuthor, () -> {
            // A memorandum already filed under its letter folder must stay where creation put it
            // when placed again.
            byAuthor.moveDocumentToPlacement(memo, false, true);
            return null;
        });
        assertEquals(memoFolder, nodeService.getPrimaryParent(memo).getParentRef());
    }

    @Test
    void nonElectronicDocumentWithoutDocumentTypeFails() {
        String user = unique("nodoc");
        createPerson(user, "No", "Type", null);
        assertThrows(AlfrescoRuntimeException.class,
                () -> createDocument(user, QMSModel.TYPE_NONELECTRONICDOCUMENT, named(unique("Paper")), null));
    }

    @Test
    void authorsGetAndLoseWritePermission() {
        String user = unique("first");
        String coAuthor = unique("second");
        createPerson(user, "Ann", "First", null);
        NodeRef coAuthorRef = createPerson(coAuthor, "Bo", "Second", null);
        NodeRef doc = createDocument(user, QMSModel.TYPE_DOCUMENT, named(unique("Shared")), null);

        // Adding an author association alone must grant Write and extend the author text, with the
        // creator listed first.
        asUser(user, () -> nodeService.createAssociation(doc, coAuthorRef, QMSModel.ASSOC_AUTHORS));
        assertTrue(canWrite(doc, coAuthor));
        assertEquals("Ann First (" + user + "), Bo Second (" + coAuthor + ")", nodeService.getProperty(doc, ContentModel.PROP_AUTHOR));

        asUser(user, () -> {
            nodeService.removeAssociation(doc, coAuthorRef, QMSModel.ASSOC_AUTHORS);
            return null;
        });
        // Removing the association takes away the grant and the co-author's part of the author
        // text.
        assertFalse(canWrite(doc, coAuthor));
        assertEquals("Ann First (" + user + ")", nodeService.getProperty(doc, ContentModel.PROP_AUTHOR));
    }

    @Test
    void ownerSetLaterMovesTheDocumentAndClashingNamesGetANumber() {
        String user = unique("owner");
        NodeRef person = createPerson(user, "Olle", "Owner", null);
        String name = unique("Clash") + ".txt";
        NodeRef first = createDocument(user, QMSModel.TYPE_DOCUMENT, named(name), person);
        NodeRef second = createDocument(user, QMSModel.TYPE_DOCUMENT, named(name), null);
        // Created without an owner, so it stays in the document library until the owner
        // association comes.
        assertEquals(docLib(), nodeService.getPrimaryParent(second).getParentRef());

        // Setting the owner later moves the document into the folder where the first one already
        // lies.
        asUser(user, () -> nodeService.createAssociation(second, person, QMSModel.ASSOC_OWNEDBYUSER));

        assertEquals(nodeService.getPrimaryParent(first).getParentRef(), nodeService.getPrimaryParent(second).getParentRef());
        assertEquals("Olle Owner (" + user + ")", parentName(second));
        // With name "Clash-5.txt" the moved document becomes "Clash-51.txt", the number going
        // before the extension.
        assertEquals(name.replace(".txt", "1.txt"), nodeService.getProperty(second, ContentModel.PROP_NAME));
    }
}
