// Stand-in for the Alfresco host: the file-folder service.
package org.alfresco.service.cmr.model;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface FileFolderService {
    List<FileInfo> listFiles(NodeRef contextNodeRef);

    List<FileInfo> listFolders(NodeRef contextNodeRef);

    FileInfo resolveNamePath(NodeRef rootNodeRef, List<String> pathElements) throws FileNotFoundException;

    FileInfo create(NodeRef parentNodeRef, String name, QName typeQName);

    FileInfo move(NodeRef sourceNodeRef, NodeRef targetParentRef, String newName) throws FileNotFoundException;

    NodeRef searchSimple(NodeRef contextNodeRef, String name);

    FileInfo getFileInfo(NodeRef nodeRef);
}
