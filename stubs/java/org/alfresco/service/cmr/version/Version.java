// Stand-in for the Alfresco host: a version of a node.
package org.alfresco.service.cmr.version;

import org.alfresco.service.cmr.repository.NodeRef;

public interface Version {
    String PROP_DESCRIPTION = "description";

    String getVersionLabel();

    VersionType getVersionType();

    NodeRef getVersionedNodeRef();
}
