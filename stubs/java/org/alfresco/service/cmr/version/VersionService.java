// Stand-in for the Alfresco host: the version service.
package org.alfresco.service.cmr.version;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface VersionService {
    Version createVersion(NodeRef nodeRef, Map<String, Serializable> versionProperties);
}
