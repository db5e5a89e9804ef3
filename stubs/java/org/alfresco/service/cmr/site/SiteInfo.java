// Stand-in for the Alfresco host: a site: its short name, preset and node.
package org.alfresco.service.cmr.site;

import org.alfresco.service.cmr.repository.NodeRef;

public interface SiteInfo {
    String getShortName();

    String getSitePreset();

    String getTitle();

    NodeRef getNodeRef();
}
