// Stand-in for the Alfresco host: the version service: labels in cm:versionLabel, 1.0 first, then major or minor steps.
package org.alfresco.repo.version;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.PolicyComponentImpl;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;

/**
 * Records a version only as the node's cm:versionLabel and cm:versionType and a Version holding
 * just the label; no version history or frozen copy of the node is kept, unlike Alfresco's version
 * store.
 */
public class VersionServiceImpl implements VersionService {
    private NodeService nodeService;
    private PolicyComponentImpl policyComponent;
    private RetryingTransactionHelper transactionHelper;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPolicyComponent(PolicyComponentImpl policyComponent) {
        this.policyComponent = policyComponent;
    }

    public void setTransactionHelper(RetryingTransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Override
    public Version createVersion(NodeRef nodeRef, Map<String, Serializable> versionProperties) {
        return transactionHelper.doInTransaction(() -> {
            if (!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE)) {
                nodeService.addAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE, null);
            }
            Serializable type = versionProperties == null ? null : versionProperties.get("versionType");
            VersionType versionType = type == null ? VersionType.MINOR : VersionType.valueOf(type.toString());
            String label = nextLabel((String) nodeService.getProperty(nodeRef, ContentModel.PROP_VERSION_LABEL), versionType);
            nodeService.setProperty(nodeRef, ContentModel.PROP_VERSION_LABEL, label);
            nodeService.setProperty(nodeRef, ContentModel.PROP_VERSION_TYPE, versionType.name());
            Version version = new VersionImpl(label);
            policyComponent.invokeClassBehaviour(VersionServicePolicies.AfterCreateVersionPolicy.QNAME, nodeRef, nodeRef, version);
            return version;
        });
    }

    private static String nextLabel(String current, VersionType versionType) {
        if (current == null) {
            return "1.0";
        }
        String[] parts = current.split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return versionType == VersionType.MAJOR ? (major + 1) + ".0" : major + "." + (minor + 1);
    }

    private record VersionImpl(String versionLabel) implements Version, Serializable {
        @Override
        public String getVersionLabel() {
            return versionLabel;
        }
    }
}
