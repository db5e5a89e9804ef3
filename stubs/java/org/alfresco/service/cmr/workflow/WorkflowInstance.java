// Stand-in for the Alfresco host: a running or ended workflow.
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;

import org.alfresco.service.cmr.repository.NodeRef;

public class WorkflowInstance implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final WorkflowDefinition definition;
    private final NodeRef initiator;
    private final NodeRef workflowPackage;
    private final boolean active;

    /**
     * Unlike Alfresco's WorkflowInstance, this constructor takes no description, context, start
     * date or end date.
     */
    public WorkflowInstance(String id, WorkflowDefinition definition, NodeRef initiator, NodeRef workflowPackage, boolean active) {
        this.id = id;
        this.definition = definition;
        this.initiator = initiator;
        this.workflowPackage = workflowPackage;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public WorkflowDefinition getDefinition() {
        return definition;
    }

    public NodeRef getInitiator() {
        return initiator;
    }

    public NodeRef getWorkflowPackage() {
        return workflowPackage;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "WorkflowInstance[id=" + id + ",definition=" + definition + ",active=" + active + "]";
    }
}
