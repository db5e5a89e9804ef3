// Stand-in for the Alfresco host: a script node kept as a jBPM process variable.
package org.alfresco.repo.workflow.jbpm;

import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;

public class JBPMNode extends ScriptNode {
    private static final long serialVersionUID = 1L;

    public JBPMNode(NodeRef nodeRef, ServiceRegistry services) {
        super(nodeRef, services);
    }
}
