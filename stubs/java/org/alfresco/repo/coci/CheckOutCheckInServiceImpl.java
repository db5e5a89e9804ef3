// Stand-in for the Alfresco host: check-out makes a working copy beside the node; check-in copies it back and versions the node.
package org.alfresco.repo.coci;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.PolicyComponentImpl;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.QName;

public class CheckOutCheckInServiceImpl implements CheckOutCheckInService {
    private NodeService nodeService;
    private ContentService contentService;
    private VersionService versionService;
    private PolicyComponentImpl policyComponent;
    private RetryingTransactionHelper transactionHelper;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setPolicyComponent(PolicyComponentImpl policyComponent) {
        this.policyComponent = policyComponent;
    }

    public void setTransactionHelper(RetryingTransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Override
    public NodeRef checkout(NodeRef nodeRef) {
        return transactionHelper.doInTransaction(() -> {
            String name = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
            int dot = name.lastIndexOf('.');
            String copyName = dot > 0 ? name.substring(0, dot) + " (Working Copy)" + name.substring(dot) : name + " (Working Copy)";
            Map<QName, Serializable> properties = nodeService.getProperties(nodeRef);
            properties.remove(ContentModel.PROP_CONTENT);
            properties.put(ContentModel.PROP_NAME, copyName);
            ChildAssociationRef parent = nodeService.getPrimaryParent(nodeRef);
            NodeRef workingCopy = nodeService.createNode(parent.getParentRef(), parent.getTypeQName(),
                    QName.createQName(ContentModel.CM, QName.createValidLocalName(copyName)), nodeService.getType(nodeRef), properties).getChildRef();
            // Unlike Alfresco, which locks the original read-only on check-out and marks it
            // checked out, this stub leaves the original unchanged and still writable, and
            // check-in has no lock to release.
            nodeService.addAspect(workingCopy, ContentModel.ASPECT_WORKING_COPY, null);
            nodeService.addAspect(workingCopy, ContentModel.ASPECT_COPIEDFROM, null);
            nodeService.createAssociation(workingCopy, nodeRef, ContentModel.ASSOC_ORIGINAL);
            copyAspects(nodeRef, workingCopy);
            copyContent(nodeRef, workingCopy);
            // Only OnCheckOut is fired here, while Alfresco also runs its BeforeCheckOut,
            // BeforeCheckIn and OnCheckIn policies, which this stub never invokes.
            policyComponent.invokeClassBehaviour(CheckOutCheckInServicePolicies.OnCheckOut.QNAME, workingCopy, workingCopy);
            return workingCopy;
        });
    }

    @Override
    public NodeRef checkin(NodeRef workingCopyNodeRef, Map<String, Serializable> versionProperties) {
        return transactionHelper.doInTransaction(() -> {
            if (!nodeService.hasAspect(workingCopyNodeRef, ContentModel.ASPECT_WORKING_COPY)) {
                throw new IllegalArgumentException("Node " + workingCopyNodeRef + " is not a working copy");
            }
            NodeRef original = nodeService.getTargetAssocs(workingCopyNodeRef, ContentModel.ASSOC_ORIGINAL).get(0).getTargetRef();
            Map<QName, Serializable> properties = nodeService.getProperties(workingCopyNodeRef);
            properties.put(ContentModel.PROP_NAME, nodeService.getProperty(original, ContentModel.PROP_NAME));
            properties.put(ContentModel.PROP_CONTENT, nodeService.getProperty(original, ContentModel.PROP_CONTENT));
            nodeService.setProperties(original, properties);
            copyAspects(workingCopyNodeRef, original);
            copyContent(workingCopyNodeRef, original);
            nodeService.deleteNode(workingCopyNodeRef);
            versionService.createVersion(original, versionProperties);
            return original;
        });
    }

    private void copyAspects(NodeRef from, NodeRef to) {
        for (QName aspect : nodeService.getAspects(from)) {
            if (!aspect.equals(ContentModel.ASPECT_WORKING_COPY) && !aspect.equals(ContentModel.ASPECT_COPIEDFROM) && !nodeService.hasAspect(to, aspect)) {
                nodeService.addAspect(to, aspect, null);
            }
        }
    }

    private void copyContent(NodeRef from, NodeRef to) {
        ContentReader reader = contentService.getReader(from, ContentModel.PROP_CONTENT);
        if (reader != null && reader.exists()) {
            ContentWriter writer = contentService.getWriter(to, ContentModel.PROP_CONTENT, true);
            writer.setMimetype(reader.getMimetype());
            writer.setEncoding(reader.getEncoding());
            writer.putContent(reader);
        }
    }
}
