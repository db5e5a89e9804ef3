// Stand-in for the Alfresco host: a file or folder as the file-folder service hands it out.
package org.alfresco.service.cmr.model;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface FileInfo {
    NodeRef getNodeRef();

    String getName();

    QName getType();

    Map<QName, Serializable> getProperties();
}
