// Stand-in for the Alfresco host: the quick-share service; a shared node carries qshare:shared with its share id.
package org.alfresco.repo.quickshare;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.quickshare.QuickShareDTO;
import org.alfresco.service.cmr.quickshare.QuickShareService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;

public class QuickShareServiceImpl implements QuickShareService {
    public static final String QSHARE_URI = "http://www.alfresco.org/model/qshare/1.0";
    public static final QName ASPECT_SHARED = QName.createQName(QSHARE_URI, "shared");
    public static final QName PROP_SHARED_ID = QName.createQName(QSHARE_URI, "sharedId");
    public static final QName PROP_SHARED_BY = QName.createQName(QSHARE_URI, "sharedBy");

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /** A node already shared keeps its share id. */
    @Override
    public QuickShareDTO shareContent(NodeRef nodeRef) {
        String id = (String) nodeService.getProperty(nodeRef, PROP_SHARED_ID);
        // Shares the node without checking whether quick share is enabled, unlike Alfresco, which
        // refuses to share when the quick share feature is switched off.
        if (id == null) {
            id = GUID.generate();
            Map<QName, Serializable> props = new HashMap<>();
            props.put(PROP_SHARED_ID, id);
            props.put(PROP_SHARED_BY, AuthenticationUtil.getRunAsUser());
            nodeService.addAspect(nodeRef, ASPECT_SHARED, props);
        }
        return new QuickShareDTO(id);
    }
}
