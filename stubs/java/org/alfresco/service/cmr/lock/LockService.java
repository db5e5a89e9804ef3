// Stand-in for the Alfresco host: the lock service.
package org.alfresco.service.cmr.lock;

import org.alfresco.service.cmr.repository.NodeRef;

public interface LockService {
    void unlock(NodeRef nodeRef);
}
