/*
 * Backs QMS documents in the repository: it turns a configured document type name into a
 * content-model QName, grants and revokes roles per person, copies reader entries between nodes,
 * and writes the author summary and the localized state properties. It also moves nodes into
 * folders. The collaborators are injected through setters and must all be set before any method is
 * called, because no method checks them. Folder creation and owner placement go unchanged to the
 * placement strategy. Moves into a given folder are handled here, run as the system user, and
 * rename the node when the name is already taken.
 */
package com.rl.alfresco.qms.repo.document.impl;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.document.DocumentPlacementStrategy;
import com.rl.alfresco.qms.repo.document.DocumentService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class DocumentServiceImpl implements DocumentService   {

    private static final Logger LOGGER = Logger.getLogger(DocumentServiceImpl.class);

    /**
     * Maps a document type name to the QName string of its content type; the string is parsed
     * against the namespace service, so it can use a registered prefix.
     */
    private Map<String, String> typeToQNameMap;
    private NamespaceService namespaceService;
    private NodeService nodeService;
    private PermissionService permissionService;
    private FileFolderService fileFolderService;
    /**
     * Receives the folder-creation and owner-placement calls unchanged; this class adds no logic
     * around them.
     */
    private DocumentPlacementStrategy placementStrategy;

    public void setTypeToQNameMap(Map<String, String> typeToQNameMap) {
        this.typeToQNameMap = typeToQNameMap;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    public void setPlacementStrategy(DocumentPlacementStrategy placementStrategy) {
        this.placementStrategy = placementStrategy;
    }

    @Override
    public QName getQNameForDocumentType(String documentType) {
        // A type with no entry ends in the exception below, and this includes a null type; the
        // message lists every mapping so a configuration gap is easy to spot.
        String qNameString = typeToQNameMap.get(documentType);
        if (qNameString != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found QName " + qNameString + " for type " + documentType);
            }
            return QName.createQName(qNameString, namespaceService);
        } else {
            throw new AlfrescoRuntimeException("Could not find QName for document type " + documentType
                    + "(available mappings: " + typeToQNameMap + ")");
        }
    }

    @Override
    public void grantAuthorPermission(NodeRef nodeRef, NodeRef authorRef) {
        // The person node's username is the authority, and "Write" is granted as allowed on the
        // node; removeAuthorPermission deletes exactly this entry, so both calls must get the same
        // person node.
        setPermission(nodeRef, getAuthority(authorRef), "Write");
    }

    @Override
    public void removeAuthorPermission(NodeRef nodeRef, NodeRef authorRef) {
        removePermission(nodeRef, getAuthority(authorRef), "Write");
    }

    @Override
    public void grantDocumentOwnerPermission(NodeRef nodeRef, NodeRef ownerRef) {
        // Same pattern as authors but with the "SiteManager" role.
        setPermission(nodeRef, getAuthority(ownerRef), "SiteManager");
    }

    @Override
    public void removeDocumentOwnerPermission(NodeRef nodeRef, NodeRef ownerRef) {
        removePermission(nodeRef, getAuthority(ownerRef), "SiteManager");
    }

    @Override
    public void updateAuthorValue(NodeRef nodeRef) {
        // Builds a text like "Ann Lee (alee), Bo Kim (bkim)" from the authors association, in
        // association order, and stores it in the standard author property; with no authors, the
        // property is set to an empty string.
        List<AssociationRef> authors = nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_AUTHORS);
        StringBuilder authorsStr = new StringBuilder();
        for (int i = 0; i < authors.size(); i++) {
            NodeRef author = authors.get(i).getTargetRef();
            authorsStr.append(nodeService.getProperty(author, ContentModel.PROP_FIRSTNAME));
            authorsStr.append(" ");
            authorsStr.append(nodeService.getProperty(author, ContentModel.PROP_LASTNAME));
            authorsStr.append(" (");
            authorsStr.append(nodeService.getProperty(author, ContentModel.PROP_USERNAME));
            authorsStr.append(")");
            if (i < authors.size() - 1) {
                authorsStr.append(", ");
            }
        }
        nodeService.setProperty(nodeRef, ContentModel.PROP_AUTHOR, authorsStr.toString());
    }

    @Override
    public NodeRef createFolder(String folderName, NodeRef folder) {
        return placementStrategy.createFolder(folderName, folder);

    }

    @Override
    public void moveDocumentToOwner(NodeRef nodeRef, boolean inactive, boolean reactivate) {
        placementStrategy.moveDocumentToPlacement(nodeRef, inactive, reactivate);
    }

    @Override
    public void inheritPermissions(NodeRef nodeRef) {
        permissionService.setInheritParentPermissions(nodeRef, true);
    }

    @Override
    public boolean copyReaderPermissions(NodeRef sourceRef, NodeRef targetRef) {
        Set<AccessPermission> permissions = permissionService.getAllSetPermissions(sourceRef);
        for (AccessPermission accessPermission : permissions) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found permission " + accessPermission.getPermission() + " for "
                        + accessPermission.getAuthority() + " on source " + sourceRef);
            }
            // Only entries set directly on the source, with the Consumer role and an allow or deny
            // status, are copied; inherited entries and other roles are skipped. A group allowed
            // Consumer on the source becomes allowed Read on the target, and a denied Consumer
            // becomes denied Read.
            if (accessPermission.isSetDirectly()
                    && accessPermission.getPermission().equals(PermissionService.CONSUMER)
                    && !AccessStatus.UNDETERMINED.equals(accessPermission.getAccessStatus())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Set permission Read for " + accessPermission.getAuthority() + " to target "
                            + targetRef);
                }
                permissionService.setPermission(targetRef, accessPermission.getAuthority(), PermissionService.READ,
                        AccessStatus.ALLOWED.equals(accessPermission.getAccessStatus()));
            }
        }
        // Returns true however many entries were copied, including none.
        return true;
    }

    @Override
    public void assignEveryoneConsumer(NodeRef nodeRef) {
        // Allows Read for the all-authorities entry, so every user can read the node.
        permissionService.setPermission(nodeRef, PermissionService.ALL_AUTHORITIES, PermissionService.READ, true);
    }

    @Override
    public void setStatus(MetadataConstants.PROP_STATUS status, NodeRef nodeRef) {
        // The status value is used as a message key; when no localized text exists for it, the raw
        // value is stored instead, so a missing translation still leaves a readable state.
        String documentState = I18NUtil.getMessage(status.getValue());
        if (documentState == null || documentState.isEmpty()) {
            documentState = status.getValue();
        }
        nodeService.setProperty(nodeRef, QMSModel.PROP_STATE, documentState);
    }

    @Override
    public void moveDocument(final NodeRef document, final NodeRef folder) {
        // Runs as the system user, so the move does not depend on the caller's rights on the
        // document or the target folder; the FileInfo the work returns is not passed back to the
        // caller.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<FileInfo>() {
            @Override
            public FileInfo doWork() throws Exception {
                String name = (String) nodeService.getProperty(document, ContentModel.PROP_NAME);

                NodeRef existing = fileFolderService.searchSimple(folder, name);

                int addName = 0;
                String newName = null;
                // find a free name in the target folder by appending a counter to the base name, before the extension if there is one
                while (null != existing) {
                	// A clash with the document itself means it is already in the folder under
                	// that name, so it is returned without a move.
                	if (existing.equals(document)) {
                		LOGGER.warn("Same existing doc. found, not moving - name: "+name);
                		return fileFolderService.getFileInfo(document);
                	}
                	LOGGER.error("Different existing doc. found, not moving - name: "+name);
                    addName++;
                    // For "report.pdf" the names tried are "report1.pdf", then "report2.pdf" and
                    // so on; for "notes", with no extension, they are "notes1", then "notes2".
                    // Each name is searched again, so finding the document itself under a new name
                    // also ends the loop without a move.
                    newName = FilenameUtils.getBaseName(name) + addName +
                            (FilenameUtils.getExtension(name).isEmpty() ? "" : FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(name));
                    existing = fileFolderService.searchSimple(folder, newName);
                }
                if (null != newName) {
                    return fileFolderService.move(document, folder, newName);
                } else {
                    // A null name keeps the document's current name, which the search above found
                    // free in the target folder.
                    return fileFolderService.move(document, folder, null);
                }
            }
        }, AuthenticationUtil.getSystemUserName());
    }

    private void setPermission(NodeRef nodeRef, String authority, String permission) {
        permissionService.setPermission(nodeRef, authority, permission, true);
    }

    private void removePermission(NodeRef nodeRef, String authority, String permission) {
        permissionService.deletePermission(nodeRef, authority, permission);
    }

    /**
     * The username returned here is the authority name in every grant and removal above.
     */
    private String getAuthority(NodeRef personRef) {
        return (String) nodeService.getProperty(personRef, ContentModel.PROP_USERNAME);
    }

}
