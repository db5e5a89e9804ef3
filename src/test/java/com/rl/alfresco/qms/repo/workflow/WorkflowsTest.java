/*
 * Tests the module's Activiti workflows against the running repository. Helpers create a person
 * and a text document owned by them, start a workflow by its deployed name with the document in
 * its package, and complete its task as that user. The tests then read back the document's state
 * property, discussion comments, folders, permissions and approved-copy associations.
 * deployOtherWorkflows first adds two foreign definitions: a plain user task, and a chain of the
 * status and comment delegates whose inputs come from variables.
 */
package com.rl.alfresco.qms.repo.workflow;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.createPerson;
import static com.rl.alfresco.qms.HostTestSupport.docLib;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.jscript.ScriptInitiator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.extensions.surf.util.I18NUtil;

/** The module's workflows, started on a document and their task completed by its user. */
class WorkflowsTest {
    /**
     * The first %s is the process id, the second the elements placed between the start and end
     * events.
     */
    private static final String BPMN = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' xmlns:activiti='http://activiti.org/bpmn'"
            + " targetNamespace='test'><process id='%s' isExecutable='true'><startEvent id='s'/>%s<endEvent id='e'/></process></definitions>";
    private static final NodeService nodeService = bean("NodeService", NodeService.class);
    private static final WorkflowService workflowService = bean("WorkflowService", WorkflowService.class);

    @BeforeAll
    static void deployOtherWorkflows() {
        // Two workflows that are not the module's: one waiting in a task, one setting a state and adding a comment.
        bean("activitiProcessEngine", ProcessEngine.class).getRepositoryService().createDeployment()
                .addString("otherWorkflow.bpmn20.xml", String.format(BPMN, "otherWorkflow", "<userTask id='t' activiti:assignee='${taskAssignee}'/>"
                        + "<sequenceFlow id='f1' sourceRef='s' targetRef='t'/><sequenceFlow id='f2' sourceRef='t' targetRef='e'/>"))
                .addString("stateAndComment.bpmn20.xml", String.format(BPMN, "stateAndComment",
                        "<serviceTask id='a' activiti:class='com.rl.alfresco.qms.repo.workflow.ActivitiSetStatusAction'><extensionElements>"
                        + "<activiti:field name='wfStatus' expression='${wfStatus}'/></extensionElements></serviceTask>"
                        + "<serviceTask id='b' activiti:class='com.rl.alfresco.qms.repo.workflow.AddCommentAction'><extensionElements>"
                        + "<activiti:field name='wfComment' expression='${wfComment}'/></extensionElements></serviceTask>"
                        + "<sequenceFlow id='f1' sourceRef='s' targetRef='a'/><sequenceFlow id='f2' sourceRef='a' targetRef='b'/>"
                        + "<sequenceFlow id='f3' sourceRef='b' targetRef='e'/>"))
                .deploy();
    }

    @Test
    void reviewSetsStatesAndCommentsWithTheReviewersText() {
        String user = person("review");
        NodeRef doc = document(user);
        // Starting the review already moves the document to the on-review state and posts a
        // started-by comment.
        WorkflowInstance review = start(user, "reviewWorkflow", doc, null);
        assertEquals(I18NUtil.getMessage("qms.status.on.review"), state(doc));
        assertTrue(comments(doc).contains(I18NUtil.getMessage("comment.review.started.by") + " " + user));

        assertFalse(asUser(user, () -> workflowService.endTask(review.getId(), Map.of("bpm_comment", "Looks <b>fine</b>"))).isActive());
        assertEquals(I18NUtil.getMessage("qms.status.reviewed"), state(doc));
        List<String> comments = comments(doc);
        // Markup in the reviewer's comment is posted with its angle brackets escaped as entities.
        assertTrue(comments.contains(I18NUtil.getMessage("comment.review.wfcomment") + " " + user + ": Looks &lt;b&gt;fine&lt;/b&gt;"));
        assertTrue(comments.contains(I18NUtil.getMessage("comment.review.ended")));
    }

    @Test
    void approvalMakesTheApprovedCopy() {
        String user = person("approve");
        NodeRef doc = document(user);
        String base = ((String) nodeService.getProperty(doc, ContentModel.PROP_NAME)).replace(".txt", "");
        asUser(user, () -> {
            // Added so the test can check that approval removes it from both the document and the
            // copy.
            nodeService.addAspect(doc, QMSModel.ASPECT_NOTIFICATION, null);
            return null;
        });
        run(user, "approveWorkflow", doc, null);

        List<AssociationRef> copies = nodeService.getTargetAssocs(doc, QMSModel.ASSOC_APPROVED_COPY);
        assertEquals(1, copies.size());
        NodeRef copy = copies.get(0).getTargetRef();
        // The copy is named from the localized prefix and the base name, with the extension
        // replaced by .pdf, e.g. "Doc…txt" becomes prefix + " Doc….pdf".
        assertEquals(I18NUtil.getMessage("qms.metadata-constant.approved-copy-by") + " " + base + ".pdf", nodeService.getProperty(copy, ContentModel.PROP_NAME));
        assertEquals("application/pdf", ((ContentData) nodeService.getProperty(copy, ContentModel.PROP_CONTENT)).getMimetype());
        String label = (String) nodeService.getProperty(doc, ContentModel.PROP_VERSION_LABEL);
        // A label ending in ".0" shows the approval made a major version; the copy records the
        // same label.
        assertTrue(label.endsWith(".0"), label);
        assertEquals(label, nodeService.getProperty(copy, QMSModel.PROP_APPROVEDVERSIONLABEL));
        for (NodeRef node : List.of(doc, copy)) {
            assertTrue(nodeService.hasAspect(node, QMSModel.ASPECT_APPROVED));
            assertEquals(user, nodeService.getProperty(node, QMSModel.PROP_APPROVEDBY));
            assertFalse(nodeService.hasAspect(node, QMSModel.ASPECT_NOTIFICATION));
        }
        // A sharedId in the quick share namespace shows the copy was shared.
        assertNotNull(nodeService.getProperty(copy, QName.createQName("http://www.alfresco.org/model/qshare/1.0", "sharedId")));
        assertEquals(I18NUtil.getMessage("qms.status.approved"), state(doc));
        assertTrue(comments(doc).contains(I18NUtil.getMessage("comment.version.approved.by") + " " + user));

        // Without PDF transformation the copy is an exact copy, in the document's own format; with quick share disabled it is not shared.
        NodeRef plain = document(user);
        asUser(user, () -> {
            nodeService.setProperty(plain, QMSModel.PROP_PDFTRANSFORM, false);
            return null;
        });
        Properties settings = bean("global-properties", Properties.class);
        // Set on the shared global properties bean and removed in finally, so later tests see the
        // default again.
        settings.setProperty("qms.approve.copy.quickshare.enable", "false");
        try {
            run(user, "approveWorkflow", plain, null);
        } finally {
            settings.remove("qms.approve.copy.quickshare.enable");
        }
        NodeRef plainCopy = nodeService.getTargetAssocs(plain, QMSModel.ASSOC_APPROVED_COPY).get(0).getTargetRef();
        assertNull(nodeService.getProperty(plainCopy, QName.createQName("http://www.alfresco.org/model/qshare/1.0", "sharedId")));
        // Without PDF transformation the copy keeps the full name including .txt.
        assertEquals(I18NUtil.getMessage("qms.metadata-constant.approved-copy-by") + " " + nodeService.getProperty(plain, ContentModel.PROP_NAME),
                nodeService.getProperty(plainCopy, ContentModel.PROP_NAME));
        assertEquals("text/plain", ((ContentData) nodeService.getProperty(plainCopy, ContentModel.PROP_CONTENT)).getMimetype());
    }

    @Test
    void inactivationArchivesTheDocumentAndItsCopies() {
        String user = person("inactivate");
        NodeRef doc = document(user);
        run(user, "approveWorkflow", doc, null);
        run(user, "inactivateWorkflow", doc, null);

        NodeRef copy = nodeService.getTargetAssocs(doc, QMSModel.ASSOC_APPROVED_COPY).get(0).getTargetRef();
        assertTrue(nodeService.hasAspect(doc, QMSModel.ASPECT_INACTIVATE));
        assertEquals(Boolean.TRUE, nodeService.getProperty(copy, QMSModel.PROP_INACTIVATED));
        assertEquals(I18NUtil.getMessage("qms.status.inactive"), state(copy));
        // For the person "inactivate" (first name Ina, last name Ctivate) the document moves to
        // Archive, then a folder named after the last name's first letter, then the owner's
        // folder.
        assertEquals(List.of("Archive", "C", "Ina Ctivate (" + user + ")"), folders(doc));
        assertTrue(comments(doc).contains(I18NUtil.getMessage("comment.inactivation.approved.by") + " " + user));
    }

    @Test
    void reactivationBringsTheDocumentBack() {
        String user = person("reactivate");
        NodeRef doc = document(user);
        run(user, "approveWorkflow", doc, null);
        // An approved copy linked by the association alone, not made by the approval.
        NodeRef linked = document(user);
        asUser(user, () -> nodeService.createAssociation(doc, linked, QMSModel.ASSOC_APPROVED_COPY));
        run(user, "inactivateWorkflow", doc, null);
        run(user, "reactivateWorkflow", doc, null);

        assertEquals(Boolean.FALSE, nodeService.getProperty(doc, QMSModel.PROP_INACTIVATED));
        // Covers both the copy made by approval and the one linked by hand.
        for (AssociationRef copy : nodeService.getTargetAssocs(doc, QMSModel.ASSOC_APPROVED_COPY)) {
            assertEquals(Boolean.FALSE, nodeService.getProperty(copy.getTargetRef(), QMSModel.PROP_INACTIVATED));
            assertEquals(I18NUtil.getMessage("qms.status.approved"), state(copy.getTargetRef()));
        }
        // The two nearest folders; index 0, the farthest, is not checked.
        assertEquals(List.of("Documents", "Rea Ctivate (" + user + ")"), folders(doc).subList(1, 3));
        assertTrue(comments(doc).contains(I18NUtil.getMessage("comment.reactivation.approved.by") + " " + user));
    }

    @Test
    void aRunWithAnEmptyPackageLeavesTheDocumentOfAnEarlierRunAlone() {
        // The delegates serve every run of their workflow: a run with an empty package fails and touches no earlier run's document.
        String user = person("emptypack");
        NodeRef doc = document(user);
        run(user, "approveWorkflow", doc, null);
        run(user, "inactivateWorkflow", doc, null);
        run(user, "reactivateWorkflow", doc, null);
        // Captured so the test can show the failed approval below made no new version of the
        // document.
        Object label = nodeService.getProperty(doc, ContentModel.PROP_VERSION_LABEL);
        // A null document gives an empty package, which makes the run throw.
        assertThrows(AlfrescoRuntimeException.class, () -> run(user, "approveWorkflow", null, null));
        assertThrows(AlfrescoRuntimeException.class, () -> run(user, "inactivateWorkflow", null, null));
        assertEquals(label, nodeService.getProperty(doc, ContentModel.PROP_VERSION_LABEL));
        assertEquals(Boolean.FALSE, nodeService.getProperty(doc, QMSModel.PROP_INACTIVATED));

        // Inactivated for real, so the failing reactivation below can be shown to leave the
        // document inactive.
        run(user, "inactivateWorkflow", doc, null);
        assertThrows(AlfrescoRuntimeException.class, () -> run(user, "reactivateWorkflow", null, null));
        assertEquals(Boolean.TRUE, nodeService.getProperty(doc, QMSModel.PROP_INACTIVATED));
    }

    @Test
    void invitedCollaboratorLosesThePermissionWhenDone() {
        String owner = person("inviter");
        String invitee = person("invitee");
        NodeRef doc = document(owner);
        PermissionService permissionService = bean("PermissionService", PermissionService.class);
        asUser(owner, () -> {
            // Set beforehand, so the test can show that finishing the invitation removes it.
            permissionService.setPermission(doc, invitee, "Collaborator", true);
            return null;
        });
        WorkflowInstance invite = start(owner, "inviteCollaboratorWorkflow", doc, Map.of("taskAssignee", invitee, "wfPermission", "Collaborator"));
        assertTrue(hasPermission(doc, invitee, "Collaborator"));

        // The invitee, as the task's assignee, completes it.
        asUser(invitee, () -> workflowService.endTask(invite.getId(), Map.of()));
        assertFalse(hasPermission(doc, invitee, "Collaborator"));
        assertTrue(comments(doc).contains(invitee + " " + I18NUtil.getMessage("comment.is.coauthor")));
    }

    @Test
    void aNewWorkflowCancelsTheOtherQmsTypesOnly() {
        String user = person("cancel");
        NodeRef doc = document(user);
        // The five starts are invite, review, other, approve and a second approve.
        start(user, "inviteCollaboratorWorkflow", doc, Map.of("wfPermission", "Collaborator"));
        start(user, "reviewWorkflow", doc, null);
        WorkflowInstance other = start(user, "otherWorkflow", doc, null);
        WorkflowInstance approve = start(user, "approveWorkflow", doc, null);
        start(user, "approveWorkflow", doc, null);

        List<String> active = new ArrayList<>();
        for (WorkflowInstance w : workflowService.getWorkflowsForContent(doc, true)) {
            active.add(w.getId());
        }
        // Three stay active: the foreign workflow and both approvals, so a new approval cancels
        // neither another approval nor the foreign workflow.
        assertEquals(3, active.size());
        assertTrue(active.contains(other.getId()) && active.contains(approve.getId()));
        // The two inactive workflows are the cancelled review and invitation, each leaving its
        // cancel comment.
        assertEquals(2, workflowService.getWorkflowsForContent(doc, false).size());
        List<String> comments = comments(doc);
        assertTrue(comments.contains(I18NUtil.getMessage("comment.review.cancel.message")), "review");
        assertTrue(comments.contains(I18NUtil.getMessage("comment.invitecollaborator.cancel.message")), "invite");
    }

    @Test
    void theScriptListsTheActiveWorkflowsTheUserStarted() {
        String user = person("initiator");
        NodeRef doc = document(user);
        WorkflowInstance review = start(user, "reviewWorkflow", doc, null);
        // Run to completion, so it is no longer active and must not be listed.
        run(user, "otherWorkflow", doc, null);
        // Started by someone else, so it must not be listed either.
        start(person("someone"), "otherWorkflow", doc, null);
        // a process started on the engine itself has no initiator
        RuntimeService runtime = bean("activitiProcessEngine", ProcessEngine.class).getRuntimeService();
        String noInitiator = runtime.startProcessInstanceByKey("otherWorkflow", Map.of("taskAssignee", user)).getId();

        WorkflowInstance[] initiated = bean("qms.initiatorScript", ScriptInitiator.class).getInitiatedWorkflowsByUser(user);
        // Deleted before the assertions, so a failing assertion does not leave the process
        // running.
        runtime.deleteProcessInstance(noInitiator, null);
        assertEquals(1, initiated.length);
        assertEquals(review.getId(), initiated[0].getId());
    }

    @Test
    void anUnknownStatusOrCommentTypeThrows() {
        String user = person("unknown");
        NodeRef doc = document(user);
        // FINISHED is an unknown status while APPROVED is a valid comment type, so the status
        // delegate fails and its message names the bad value; the exception comes from start(),
        // where the service tasks run.
        AlfrescoRuntimeException status = assertThrows(AlfrescoRuntimeException.class,
                () -> start(user, "stateAndComment", doc, Map.of("wfStatus", "FINISHED", "wfComment", "APPROVED")));
        assertTrue(status.getMessage().contains("FINISHED"));
        // Here the status is valid and the comment type PRAISE is not.
        AlfrescoRuntimeException comment = assertThrows(AlfrescoRuntimeException.class,
                () -> start(user, "stateAndComment", doc, Map.of("wfStatus", "APPROVED", "wfComment", "PRAISE")));
        assertTrue(comment.getMessage().contains("PRAISE"));
    }

    /** A person whose first and last names start with the prefix's first letters ("Ina Ctivate" for "inactivate"). */
    static String person(String prefix) {
        String user = unique(prefix);
        // The first name is the prefix's first three characters, capitalized, and the last name is
        // the rest, capitalized from the fourth character; a prefix needs at least four characters
        // or charAt(3) throws.
        String name = Character.toUpperCase(prefix.charAt(0)) + prefix.substring(1, 3);
        createPerson(user, name, Character.toUpperCase(prefix.charAt(3)) + prefix.substring(4), user + "@example.com");
        return user;
    }

    /** A text document in the site, owned by the user (so placed in the owner's folder). */
    static NodeRef document(String user) {
        return asUser(user, () -> {
            String name = unique("Doc") + ".txt";
            NodeRef doc = nodeService.createNode(docLib(), ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.CM, name), QMSModel.TYPE_DOCUMENT,
                    Map.<QName, Serializable>of(ContentModel.PROP_NAME, name)).getChildRef();
            // The ownership association to the user's person node decides the owner's folder the
            // document is placed in.
            nodeService.createAssociation(doc, bean("PersonService", PersonService.class).getPerson(user),
                    QMSModel.ASSOC_OWNEDBYUSER);
            // Plain UTF-8 text, so without PDF transformation an approved copy stays text/plain.
            ContentWriter writer = bean("ContentService", ContentService.class).getWriter(doc, ContentModel.PROP_CONTENT, true);
            writer.setMimetype("text/plain");
            writer.setEncoding("UTF-8");
            writer.putContent("The text of " + name);
            return doc;
        });
    }

    /** Starts the latest version of the workflow as the user on the document (an empty package when null), the user being the task's assignee unless the variables say otherwise. */
    static WorkflowInstance start(String user, String workflow, NodeRef doc, Map<String, Serializable> variables) {
        String definitionId = null;
        // Each definition whose name is "activiti$" plus the workflow is checked, and the last
        // match in the list wins; with no match the id stays null.
        for (WorkflowDefinition definition : workflowService.getAllDefinitions()) {
            if (definition.getName().equals("activiti$" + workflow)) {
                definitionId = definition.getId();
            }
        }
        Map<String, Serializable> vars = new HashMap<>();
        // Set first so that the caller's variables can override it through putAll.
        vars.put("taskAssignee", user);
        if (variables != null) {
            vars.putAll(variables);
        }
        // The package always holds the document, or nothing when doc is null.
        vars.put("bpm_package", workflowService.createPackage(doc == null ? List.of() : List.of(doc)));
        // An effectively final copy, needed to use the id inside the lambda.
        String id = definitionId;
        return asUser(user, () -> workflowService.startWorkflow(id, vars));
    }

    /** Starts the workflow and completes its task as the user. */
    static void run(String user, String workflow, NodeRef doc, Map<String, Serializable> variables) {
        WorkflowInstance instance = start(user, workflow, doc, variables);
        assertFalse(asUser(user, () -> workflowService.endTask(instance.getId(), Map.of())).isActive());
    }

    static String state(NodeRef node) {
        return (String) nodeService.getProperty(node, QMSModel.PROP_STATE);
    }

    /** The names of the node's three nearest ancestor folders, farthest first. */
    static List<String> folders(NodeRef node) {
        List<String> names = new ArrayList<>();
        // Climbs from the node's primary parent upwards, inserting each name at the front so the
        // farthest of the three ends up first.
        for (NodeRef n = nodeService.getPrimaryParent(node).getParentRef(); names.size() < 3; n = nodeService.getPrimaryParent(n).getParentRef()) {
            names.add(0, (String) nodeService.getProperty(n, ContentModel.PROP_NAME));
        }
        return names;
    }

    /** The texts of the comments posted on the node. */
    static List<String> comments(NodeRef node) {
        ContentService contentService = bean("ContentService", ContentService.class);
        List<String> texts = new ArrayList<>();
        // Comments live under the node's discussion association, as forum, then topic, then post;
        // each post's content is read as a string.
        for (ChildAssociationRef forum : nodeService.getChildAssocs(node, ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL)) {
            for (ChildAssociationRef topic : nodeService.getChildAssocs(forum.getChildRef())) {
                for (ChildAssociationRef post : nodeService.getChildAssocs(topic.getChildRef())) {
                    texts.add(contentService.getReader(post.getChildRef(), ContentModel.PROP_CONTENT).getContentString());
                }
            }
        }
        return texts;
    }

    static boolean hasPermission(NodeRef node, String authority, String permission) {
        for (AccessPermission p : bean("PermissionService", PermissionService.class).getAllSetPermissions(node)) {
            // Only directly set entries count, so permissions inherited from the site or a folder
            // are ignored.
            if (p.isSetDirectly() && p.getAuthority().equals(authority) && p.getPermission().equals(permission)) {
                return true;
            }
        }
        return false;
    }
}
