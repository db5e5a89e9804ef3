// Stand-in for the Alfresco host: the quick-share service.
package org.alfresco.service.cmr.quickshare;

import org.alfresco.service.cmr.repository.NodeRef;

public interface QuickShareService {
    QuickShareDTO shareContent(NodeRef nodeRef);
}
