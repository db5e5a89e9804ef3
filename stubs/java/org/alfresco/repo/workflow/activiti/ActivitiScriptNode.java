// Stand-in for the Alfresco host: a script node kept as an Activiti process variable.
package org.alfresco.repo.workflow.activiti;

import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;

public class ActivitiScriptNode extends ScriptNode {
    private static final long serialVersionUID = 1L;

    public ActivitiScriptNode(NodeRef nodeRef, ServiceRegistry services) {
        super(nodeRef, services);
    }
}
