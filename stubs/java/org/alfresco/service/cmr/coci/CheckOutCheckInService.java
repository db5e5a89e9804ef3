// Stand-in for the Alfresco host: the check-out / check-in service.
package org.alfresco.service.cmr.coci;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface CheckOutCheckInService {
    NodeRef checkout(NodeRef nodeRef);

    NodeRef checkin(NodeRef workingCopyNodeRef, Map<String, Serializable> versionProperties);
}
