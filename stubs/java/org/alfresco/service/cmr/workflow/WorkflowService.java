// Stand-in for the Alfresco host: the workflow service.
package org.alfresco.service.cmr.workflow;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public interface WorkflowService {
    List<WorkflowDefinition> getAllDefinitions();

    List<WorkflowInstance> getActiveWorkflows(String workflowDefinitionId);

    List<WorkflowInstance> getWorkflowsForContent(NodeRef packageItem, boolean active);

    WorkflowInstance cancelWorkflow(String workflowId);
}
