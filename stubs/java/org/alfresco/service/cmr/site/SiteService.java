// Stand-in for the Alfresco host: the site service.
package org.alfresco.service.cmr.site;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public interface SiteService {
    List<SiteInfo> listSites(String nameFilter, String sitePresetFilter);

    SiteInfo getSite(String shortName);

    String getSiteShortName(NodeRef nodeRef);
}
