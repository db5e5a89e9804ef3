// Stand-in for the Alfresco host: a deployed workflow definition; id and name carry the engine prefix ("activiti$...").
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;

public class WorkflowDefinition implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;

    public WorkflowDefinition(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "WorkflowDefinition[id=" + id + ",name=" + name + "]";
    }
}
