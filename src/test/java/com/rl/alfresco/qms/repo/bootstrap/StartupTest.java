/*
 * Checks what the module leaves in the repository when the host starts. The first test runs the
 * site-template bootstrap a second time. It then requires each enforced folder to appear exactly
 * once in the document library, and one Company Home under the store root. The second test checks
 * that every settable site permission has its own group. That group must sit in the share and
 * repository zones, be an immediate member of the site group, and be granted that permission
 * directly on the site.
 */
package com.rl.alfresco.qms.repo.bootstrap;

import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.docLib;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.junit.jupiter.api.Test;

/** What the module makes when the host starts. */
class StartupTest {

    /**
     * Proves the bootstrap can run again without adding duplicate folders.
     */
    @Test
    void enforcedFoldersExistOnceAfterAnotherBootstrap() {
        NodeService nodeService = bean("NodeService", NodeService.class);
        // The host already ran this bootstrap at startup, so this is the second run.
        bean("qms.createSiteTemplate", CreateSiteTemplate.class).bootstrap();

        for (String name : new String[] { "Templates", "Documents", "Meeting Minutes", "Archive" }) {
            // Counts only folders with the given name, so a document that happened to share the
            // name would not be counted.
            long count = nodeService.getChildAssocs(docLib()).stream().map(ChildAssociationRef::getChildRef)
                    .filter(child -> name.equals(nodeService.getProperty(child, ContentModel.PROP_NAME))
                            && ContentModel.TYPE_FOLDER.equals(nodeService.getType(child)))
                    .count();
            // A count of 2 would mean the second bootstrap added the folder again instead of
            // finding it.
            assertEquals(1, count, name);
        }
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        // Guards against the bootstrap adding a second company home beside the existing one.
        assertEquals(1, nodeService.getChildAssocs(root).stream()
                .filter(child -> "Company Home".equals(nodeService.getProperty(child.getChildRef(), ContentModel.PROP_NAME))).count());
    }

    /**
     * For a site short-named "qms", a permission such as Collaborator must give a group
     * "GROUP_site_qms_Collaborator".
     */
    @Test
    void siteGroupsPatchMadeAGroupPerSitePermission() {
        AuthorityService authorityService = bean("AuthorityService", AuthorityService.class);
        PermissionService permissionService = bean("PermissionService", PermissionService.class);
        NodeRef site = bean("SiteService", SiteService.class).getSite("qms").getNodeRef();
        Set<AccessPermission> set = permissionService.getAllSetPermissions(site);
        // The true flag asks for immediate members only, so each permission group must be a direct
        // child of the site group.
        Set<String> members = authorityService.getContainedAuthorities(AuthorityType.GROUP, "GROUP_site_qms", true);
        Set<String> permissions = permissionService.getSettablePermissions(SiteModel.TYPE_SITE);

        // Fails if fewer than two permissions come back, so the loop below checks more than a
        // single case.
        assertTrue(permissions.size() > 1);
        for (String permission : permissions) {
            String group = "GROUP_site_qms_" + permission;
            assertTrue(authorityService.getAuthorityZones(group).containsAll(Set.of("APP.SHARE", "AUTH.ALF")), group);
            assertTrue(members.contains(group), group);
            // isSetDirectly rules out a grant merely inherited from a parent node.
            assertTrue(set.stream().anyMatch(p -> p.getAuthority().equals(group) && p.getPermission().equals(permission) && p.isSetDirectly()), group);
        }
    }
}
