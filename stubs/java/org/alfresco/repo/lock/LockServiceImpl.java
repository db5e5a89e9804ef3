// Stand-in for the Alfresco host: the lock service; a lock is cm:lockable with its owner and type.
package org.alfresco.repo.lock;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class LockServiceImpl implements LockService {
    public static final QName PROP_LOCK_OWNER = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "lockOwner");
    public static final QName PROP_LOCK_TYPE = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "lockType");

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public void lock(NodeRef nodeRef, LockType lockType) {
        Map<QName, Serializable> props = new HashMap<>();
        props.put(PROP_LOCK_OWNER, AuthenticationUtil.getRunAsUser());
        props.put(PROP_LOCK_TYPE, lockType.name());
        nodeService.addAspect(nodeRef, ContentModel.ASPECT_LOCKABLE, props);
    }

    @Override
    public void unlock(NodeRef nodeRef) {
        nodeService.removeAspect(nodeRef, ContentModel.ASPECT_LOCKABLE);
        nodeService.removeProperty(nodeRef, PROP_LOCK_OWNER);
        nodeService.removeProperty(nodeRef, PROP_LOCK_TYPE);
    }
}
