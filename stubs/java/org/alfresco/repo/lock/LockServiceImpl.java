// Stand-in for the Alfresco host: the lock service; a lock is the cm:lockable aspect with its properties.
package org.alfresco.repo.lock;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class LockServiceImpl implements LockService {
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public void unlock(NodeRef nodeRef) {
        nodeService.removeAspect(nodeRef, ContentModel.ASPECT_LOCKABLE);
    }
}
