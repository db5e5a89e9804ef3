// Stand-in for the Alfresco host: the file-folder service, files and folders as cm:contains children named by cm:name.
package org.alfresco.repo.model.filefolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;

public class FileFolderServiceImpl implements FileFolderService {
    private NodeService nodeService;
    private DictionaryService dictionaryService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    @Override
    public List<FileInfo> listFiles(NodeRef contextNodeRef) {
        return list(contextNodeRef, ContentModel.TYPE_CONTENT);
    }

    @Override
    public List<FileInfo> listFolders(NodeRef contextNodeRef) {
        return list(contextNodeRef, ContentModel.TYPE_FOLDER);
    }

    private List<FileInfo> list(NodeRef contextNodeRef, QName kind) {
        List<FileInfo> list = new ArrayList<>();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(contextNodeRef, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL)) {
            if (dictionaryService.isSubClass(nodeService.getType(assoc.getChildRef()), kind)) {
                list.add(getFileInfo(assoc.getChildRef()));
            }
        }
        return list;
    }

    @Override
    public FileInfo resolveNamePath(NodeRef rootNodeRef, List<String> pathElements) throws FileNotFoundException {
        NodeRef current = rootNodeRef;
        for (String name : pathElements) {
            NodeRef child = searchSimple(current, name);
            if (child == null) {
                throw new FileNotFoundException("No '" + name + "' in " + current + " on the way to " + pathElements);
            }
            current = child;
        }
        return getFileInfo(current);
    }

    @Override
    public FileInfo create(NodeRef parentNodeRef, String name, QName typeQName) {
        if (searchSimple(parentNodeRef, name) != null) {
            throw new FileExistsException("'" + name + "' already exists in " + parentNodeRef);
        }
        Map<QName, Serializable> props = new HashMap<>();
        props.put(ContentModel.PROP_NAME, name);
        NodeRef nodeRef = nodeService.createNode(parentNodeRef, ContentModel.ASSOC_CONTAINS, assocQName(name), typeQName, props).getChildRef();
        return getFileInfo(nodeRef);
    }

    /** Moves the node under the target's primary parent association; a null newName keeps the name. */
    @Override
    public FileInfo move(NodeRef sourceNodeRef, NodeRef targetParentRef, String newName) throws FileNotFoundException {
        if (!nodeService.exists(sourceNodeRef)) {
            throw new FileNotFoundException("No node " + sourceNodeRef);
        }
        String name = newName != null ? newName : (String) nodeService.getProperty(sourceNodeRef, ContentModel.PROP_NAME);
        // A null targetParentRef makes this lookup throw in this stub, unlike Alfresco, where a
        // null target means the node is only renamed in its current folder.
        NodeRef existing = searchSimple(targetParentRef, name);
        if (existing != null && !existing.equals(sourceNodeRef)) {
            throw new FileExistsException("'" + name + "' already exists in " + targetParentRef);
        }
        if (newName != null) {
            nodeService.setProperty(sourceNodeRef, ContentModel.PROP_NAME, newName);
        }
        nodeService.moveNode(sourceNodeRef, targetParentRef, ContentModel.ASSOC_CONTAINS, assocQName(name));
        return getFileInfo(sourceNodeRef);
    }

    @Override
    public NodeRef searchSimple(NodeRef contextNodeRef, String name) {
        return nodeService.getChildByName(contextNodeRef, ContentModel.ASSOC_CONTAINS, name);
    }

    @Override
    public FileInfo getFileInfo(NodeRef nodeRef) {
        if (!nodeService.exists(nodeRef)) {
            return null;
        }
        QName type = nodeService.getType(nodeRef);
        return new FileInfoImpl(nodeRef, type, dictionaryService.isSubClass(type, ContentModel.TYPE_FOLDER), nodeService.getProperties(nodeRef));
    }

    private static QName assocQName(String name) {
        return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name));
    }

    private static final class FileInfoImpl implements FileInfo {
        private final NodeRef nodeRef;
        private final QName type;
        private final boolean folder;
        private final Map<QName, Serializable> properties;

        FileInfoImpl(NodeRef nodeRef, QName type, boolean folder, Map<QName, Serializable> properties) {
            this.nodeRef = nodeRef;
            this.type = type;
            this.folder = folder;
            this.properties = new HashMap<>(properties);
        }

        @Override
        public NodeRef getNodeRef() {
            return nodeRef;
        }

        @Override
        public String getName() {
            return (String) properties.get(ContentModel.PROP_NAME);
        }

        @Override
        public QName getType() {
            return type;
        }

        @Override
        public Map<QName, Serializable> getProperties() {
            return new HashMap<>(properties);
        }

        @Override
        public String toString() {
            return "FileInfo[name=" + getName() + ", isFolder=" + folder + ", nodeRef=" + nodeRef + "]";
        }
    }
}
