/*
 * Runs the AlterPermissionAction and UnlockPackageItems jBPM handlers inside throwaway process
 * definitions parsed in memory. run() builds a definition whose only start transition holds the
 * action XML, puts the package and the actor's person node in as process variables, signals the
 * process and requires it to end. failure() reuses run() and unwraps the DelegationException jBPM
 * raises around a handler's exception, so the tests can read the AlfrescoRuntimeException message.
 * People, documents and the permission check come from the WorkflowsTest helpers.
 */
package com.rl.alfresco.qms.repo.workflow;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.jbpm.JBPMNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.jupiter.api.Test;

/** jBPM processes running AlterPermissionAction and UnlockPackageItems on a package. */
class JbpmActionHandlersTest {

    @Test
    void grantsAndDeletesThePermissionForTheActor() {
        String user = WorkflowsTest.person("jbpm");
        NodeRef doc = WorkflowsTest.document(WorkflowsTest.person("owner"));
        NodeRef pack = bean("WorkflowService", WorkflowService.class).createPackage(List.of(doc));

        // Granting with "Grant" and "Editor", then deleting with "delete" and "editor", shows that
        // both names are matched regardless of case.
        run(alterPermission("Grant", "Editor"), pack, user);
        assertTrue(WorkflowsTest.hasPermission(doc, user, "Editor"));
        run(alterPermission("delete", "editor"), pack, user);
        assertFalse(WorkflowsTest.hasPermission(doc, user, "Editor"));
    }

    @Test
    void unlocksThePackageItems() {
        NodeRef doc = WorkflowsTest.document(WorkflowsTest.person("locker"));
        NodeRef pack = bean("WorkflowService", WorkflowService.class).createPackage(List.of(doc));
        // The lockable aspect is added as admin so the document starts out locked.
        asUser("admin", () -> {
            bean("NodeService", NodeService.class).addAspect(doc, ContentModel.ASPECT_LOCKABLE, null);
            return null;
        });
        assertTrue(bean("NodeService", NodeService.class).hasAspect(doc, ContentModel.ASPECT_LOCKABLE));

        // Unlocking needs no actor, so no assignee variable is set.
        run("<action class='com.rl.alfresco.qms.repo.workflow.UnlockPackageItems'/>", pack, null);
        assertFalse(bean("NodeService", NodeService.class).hasAspect(doc, ContentModel.ASPECT_LOCKABLE));
    }

    @Test
    void anUnknownActionOrPermissionOrAMissingVariableThrows() {
        String user = WorkflowsTest.person("jbpmerr");
        NodeRef doc = WorkflowsTest.document(user);
        NodeRef pack = bean("WorkflowService", WorkflowService.class).createPackage(List.of(doc));

        assertEquals("Action Revoke is not supported.", failure(alterPermission("Revoke", "Editor"), pack, user));
        assertEquals("Permission Owner is not supported.", failure(alterPermission("Grant", "Owner"), pack, user));
        // Without an actor, the assignee variable the action names is missing.
        assertTrue(failure(alterPermission("Grant", "Editor"), pack, null).startsWith("Unable to find the variable assignee"));
        // Without a package, the bpm_package variable is missing.
        assertTrue(failure("<action class='com.rl.alfresco.qms.repo.workflow.UnlockPackageItems'/>", null, null).startsWith("Unable to find the variable bpm_package"));
    }

    private static String alterPermission(String action, String permission) {
        // The actor element names the process variable "assignee", which run() sets from the
        // actor's person node.
        return "<action class='com.rl.alfresco.qms.repo.workflow.AlterPermissionAction'><action>" + action + "</action><permission>" + permission
                + "</permission><actor>assignee</actor></action>";
    }

    /** Runs a process whose start transition runs the action, with the package and the actor's person (when given) as variables. */
    private static void run(String action, NodeRef pack, String actor) {
        ProcessDefinition definition = ProcessDefinition.parseXmlString("<process-definition name='handlers'><start-state name='start'><transition to='end'>"
                + action + "</transition></start-state><end-state name='end'/></process-definition>");
        ProcessInstance process = new ProcessInstance(definition);
        ServiceRegistry services = bean("ServiceRegistry", ServiceRegistry.class);
        if (pack != null) {
            // The package is wrapped as a JBPMNode under bpm_package, the variable name the
            // handlers read.
            process.getContextInstance().setVariable("bpm_package", new JBPMNode(pack, services));
        }
        if (actor != null) {
            process.getContextInstance().setVariable("assignee", new JBPMNode(bean("PersonService", PersonService.class).getPerson(actor), services));
        }
        // Signalling leaves the start state through its only transition, which runs the action
        // before reaching the end state.
        process.signal();
        assertTrue(process.hasEnded());
    }

    /** The message of what the handler threw. */
    private static String failure(String action, NodeRef pack, String actor) {
        // jBPM wraps a handler's exception in a DelegationException; its cause must be the
        // handler's AlfrescoRuntimeException.
        Throwable cause = assertThrows(DelegationException.class, () -> run(action, pack, actor)).getCause();
        assertInstanceOf(AlfrescoRuntimeException.class, cause);
        return cause.getMessage();
    }
}
