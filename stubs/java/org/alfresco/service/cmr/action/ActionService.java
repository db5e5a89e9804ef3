// Stand-in for the Alfresco host: the action service.
package org.alfresco.service.cmr.action;

import org.alfresco.service.cmr.repository.NodeRef;

public interface ActionService {
    Action createAction(String name);

    void executeAction(Action action, NodeRef actionedUponNodeRef);
}
