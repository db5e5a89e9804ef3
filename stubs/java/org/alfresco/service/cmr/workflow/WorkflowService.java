// Stand-in for the Alfresco host: the workflow service.
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface WorkflowService {
    List<WorkflowDefinition> getAllDefinitions();

    List<WorkflowInstance> getActiveWorkflows(String workflowDefinitionId);

    List<WorkflowInstance> getWorkflowsForContent(NodeRef packageItem, boolean active);

    WorkflowInstance cancelWorkflow(String workflowId);

    /** Host addition: a new bpm:package node holding the items (bpm:packageContains). */
    NodeRef createPackage(List<NodeRef> items);

    /**
     * Host addition: starts the definition as the current user (the "initiator" variable is that
     * user's person) with these process variables; a NodeRef value is handed on as an ActivitiScriptNode.
     */
    WorkflowInstance startWorkflow(String workflowDefinitionId, Map<String, Serializable> variables);

    /** Host addition: completes the workflow's open task as the current user, with these process variables. */
    WorkflowInstance endTask(String workflowId, Map<String, Serializable> variables);
}
