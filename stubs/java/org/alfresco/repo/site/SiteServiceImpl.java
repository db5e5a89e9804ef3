// Stand-in for the Alfresco host: the site service over the sites under Company Home/Sites, with the sites' group names.
package org.alfresco.repo.site;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;

/**
 * Reads sites from the first st:sites node found one level below any top folder of the workspace
 * store, a site's short name being its cm:name, and derives site group names from the short name
 * alone.
 */
public class SiteServiceImpl implements SiteService {
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /** The node of type st:sites under the store root's first level folder. */
    private NodeRef getSitesRoot() {
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        for (ChildAssociationRef top : nodeService.getChildAssocs(root)) {
            for (ChildAssociationRef child : nodeService.getChildAssocs(top.getChildRef())) {
                if (SiteModel.TYPE_SITES.equals(nodeService.getType(child.getChildRef()))) {
                    return child.getChildRef();
                }
            }
        }
        return null;
    }

    @Override
    public List<SiteInfo> listSites(String nameFilter, String sitePresetFilter) {
        List<SiteInfo> sites = new ArrayList<>();
        NodeRef sitesRoot = getSitesRoot();
        if (sitesRoot == null) {
            return sites;
        }
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(sitesRoot)) {
            NodeRef site = assoc.getChildRef();
            // Only nodes whose type is exactly st:site count here, whereas Alfresco's site service
            // also accepts sub types of st:site.
            if (!SiteModel.TYPE_SITE.equals(nodeService.getType(site))) {
                continue;
            }
            SiteInfo info = toSiteInfo(site);
            if ((nameFilter == null || info.getShortName().contains(nameFilter))
                    && (sitePresetFilter == null || sitePresetFilter.equals(info.getSitePreset()))) {
                sites.add(info);
            }
        }
        return sites;
    }

    @Override
    public SiteInfo getSite(String shortName) {
        for (SiteInfo site : listSites(null, null)) {
            if (site.getShortName().equals(shortName)) {
                return site;
            }
        }
        return null;
    }

    /** The short name of the site the node lies in, or null. */
    @Override
    public String getSiteShortName(NodeRef nodeRef) {
        NodeRef current = nodeRef;
        while (current != null) {
            // The same exact type match as in listSites applies, so a node inside a site of a sub
            // type of st:site gives null here.
            if (SiteModel.TYPE_SITE.equals(nodeService.getType(current))) {
                return (String) nodeService.getProperty(current, ContentModel.PROP_NAME);
            }
            ChildAssociationRef parent = nodeService.getPrimaryParent(current);
            current = parent == null ? null : parent.getParentRef();
        }
        return null;
    }

    public String getSiteGroup(String shortName, boolean withGroupPrefix) {
        return (withGroupPrefix ? "GROUP_" : "") + "site_" + shortName;
    }

    public String getSiteRoleGroup(String shortName, String role, boolean withGroupPrefix) {
        return getSiteGroup(shortName, withGroupPrefix) + "_" + role;
    }

    private SiteInfo toSiteInfo(final NodeRef site) {
        final String shortName = (String) nodeService.getProperty(site, ContentModel.PROP_NAME);
        final String preset = (String) nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET);
        final String title = (String) nodeService.getProperty(site, ContentModel.PROP_TITLE);
        return new SiteInfo() {
            @Override
            public String getShortName() {
                return shortName;
            }

            @Override
            public String getSitePreset() {
                return preset;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public NodeRef getNodeRef() {
                return site;
            }

            @Override
            public String toString() {
                return "SiteInfo[" + shortName + "]";
            }
        };
    }
}
