// Stand-in for the metadata writer module: the default verifier: a node's file may be written when it has content.
package org.redpill.alfresco.module.metadatawriter.services;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class ContentVerifierProcessor implements NodeVerifierProcessor {
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public boolean verifyDocument(NodeRef nodeRef) {
        ContentData content = (ContentData) nodeService.getProperty(nodeRef, ContentModel.PROP_CONTENT);
        return ContentData.hasContent(content) && content.getSize() > 0;
    }
}
