// Stand-in for the Alfresco host: a node as scripts see it.
package org.alfresco.repo.jscript;

import java.io.Serializable;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;

public class ScriptNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final NodeRef nodeRef;
    protected transient ServiceRegistry services;

    public ScriptNode(NodeRef nodeRef, ServiceRegistry services) {
        this.nodeRef = nodeRef;
        this.services = services;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getId() {
        return nodeRef.getId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScriptNode && ((ScriptNode) o).nodeRef.equals(nodeRef);
    }

    @Override
    public int hashCode() {
        return nodeRef.hashCode();
    }

    @Override
    public String toString() {
        return nodeRef.toString();
    }
}
