// Stand-in for the Alfresco host: turns behaviours of a class off and on for a node.
package org.alfresco.repo.policy;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface BehaviourFilter {
    void disableBehaviour(NodeRef nodeRef, QName className);

    void enableBehaviour(NodeRef nodeRef, QName className);

    boolean isEnabled(NodeRef nodeRef, QName className);
}
