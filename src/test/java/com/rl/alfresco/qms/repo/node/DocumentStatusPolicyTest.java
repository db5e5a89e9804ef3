/*
 * Tests what happens to the state of a QMS document when it is checked out. The helper creates a
 * document in a given state as a new user and checks it out as that user. It then returns the
 * states of the original and of its working copy. Checking out an approved document must leave the
 * original approved and put the copy in work in progress; any other state is copied unchanged. The
 * states are compared as localized messages, the same strings the module stores.
 */
package com.rl.alfresco.qms.repo.node;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.createPerson;
import static com.rl.alfresco.qms.HostTestSupport.docLib;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rl.alfresco.qms.model.QMSModel;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.junit.jupiter.api.Test;
import org.springframework.extensions.surf.util.I18NUtil;

/** Checking out an approved document puts the working copy back to work in progress. */
class DocumentStatusPolicyTest {

    @Test
    void checkOutOfAnApprovedDocumentGivesAWorkingCopyInWorkInProgress() throws Exception {
        // Looked up by message key, so the test holds in whatever locale the host resolves.
        String approved = I18NUtil.getMessage("qms.status.approved");
        String[] states = checkOut(approved);
        assertEquals(approved, states[0]);
        assertEquals(I18NUtil.getMessage("qms.status.work.in.progress"), states[1]);
    }

    @Test
    void checkOutKeepsAnyOtherState() throws Exception {
        // On review is taken as one example of a state other than approved.
        String onReview = I18NUtil.getMessage("qms.status.on.review");
        String[] states = checkOut(onReview);
        assertEquals(onReview, states[0]);
        assertEquals(onReview, states[1]);
    }

    /** Answers the states of the original and of its working copy. */
    private static String[] checkOut(String state) throws Exception {
        NodeService nodeService = bean("NodeService", NodeService.class);
        String user = unique("coci");
        // A fresh person for each call, so the two tests never check out each other's documents.
        createPerson(user, "Carl", "Out", user + "@example.com");
        NodeRef document = asUser(user, () -> {
            String name = unique("Checked") + ".txt";
            // The state is set at creation, so the check-out starts from it.
            return nodeService.createNode(docLib(), ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.CM, name), QMSModel.TYPE_DOCUMENT,
                    Map.<QName, Serializable>of(ContentModel.PROP_NAME, name, QMSModel.PROP_STATE, state)).getChildRef();
        });
        // Runs in its own transaction after the document's creating transaction has committed, so
        // creation-time behaviours have already run.
        NodeRef workingCopy = asUser(user, () -> bean("CheckOutCheckInService", CheckOutCheckInService.class).checkout(document));
        assertTrue(nodeService.hasAspect(workingCopy, ContentModel.ASPECT_WORKING_COPY));
        // Index 0 is the original and index 1 the working copy, the order both tests assert.
        return new String[] { (String) nodeService.getProperty(document, QMSModel.PROP_STATE), (String) nodeService.getProperty(workingCopy, QMSModel.PROP_STATE) };
    }
}
