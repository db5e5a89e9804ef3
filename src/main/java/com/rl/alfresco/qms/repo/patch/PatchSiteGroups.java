/*
 * Runs as a repository patch that gives every site one group per settable site permission.
 * applyInternal lists all sites and reads the settable permissions of the site type. For each pair
 * it creates a group whose display name is the site's short name, nests that group in the site's
 * group, and grants it that permission on the site node. The three services come in through the
 * setters and must be set before the patch runs, and the result is a localized status message.
 */
package com.rl.alfresco.qms.repo.patch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.site.SiteServiceImpl;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Patching every site so that each settable site-permission gets its own
 * site-group in the zones APP.SHARE and AUTH.ALF. Each such group is added to
 * the site's group and is granted its permission on the site.
 */
public class PatchSiteGroups extends AbstractPatch
{
  private final static Logger LOG = Logger.getLogger(PatchSiteGroups.class);

  /**
   * Message key that I18NUtil resolves into the text the patch returns.
   */
  private final static String STATUS_MSG = "qms.patch.siteGroupsPatch.result";

  private SiteService siteService;
  private PermissionService permissionService;
  private AuthorityService authorityService;

  /**
   * The three setters supply the services that applyInternal uses without null checks.
   */
  public void setSiteService(final SiteService siteService)
  {
    this.siteService = siteService;
  }

  public void setPermissionService(final PermissionService permissionService)
  {
    this.permissionService = permissionService;
  }

  public void setAuthorityService(final AuthorityService authorityService)
  {
    this.authorityService = authorityService;
  }

  @Override
  protected String applyInternal() throws Exception
  {
    LOG.info("Applying patch for QMS site-groups");

    // Sites are changed only when the run-as user is the system user or multi-tenancy is off;
    // otherwise no site is touched, but the status message is still returned.
    if (AuthenticationUtil.isRunAsUserTheSystemUser() || !AuthenticationUtil.isMtEnabled())
    {
      // List sites
      final List<SiteInfo> sites = this.siteService.listSites(null, null);
      LOG.info("Found sites " + sites);
      // Capacity 2 with load factor 1 holds exactly the two zone names without resizing.
      final Set<String> shareZones = new HashSet<>(2, 1f);
      shareZones.add("APP.SHARE");
      shareZones.add("AUTH.ALF");
      for (final SiteInfo siteInfo : sites)
      {
        LOG.info("Applying patch to site " + siteInfo.getShortName());
        // Needs the injected SiteService to be a SiteServiceImpl, because getSiteGroup and
        // getSiteRoleGroup are called on it; any other implementation fails here with a
        // ClassCastException.
        final String siteGroup = ((SiteServiceImpl) this.siteService).getSiteGroup(siteInfo.getShortName(), true);
        // Re-read for each site, although the arguments do not depend on the site.
        final Set<String> permissions = this.permissionService.getSettablePermissions(SiteModel.TYPE_SITE);
        LOG.info("Found settable permissions " + permissions);
        for (final String permission : permissions)
        {
          // The group's short name comes from the site's short name and the permission, and its
          // display name is the site's short name.
          final String permissionGroup = this.authorityService.createAuthority(AuthorityType.GROUP, ((SiteServiceImpl) this.siteService).getSiteRoleGroup(siteInfo.getShortName(), permission, false),
                  siteInfo.getShortName(), shareZones);
          LOG.info("Adding group " + permissionGroup + " to group " + siteGroup);
          // Nests the permission group inside the site's group.
          this.authorityService.addAuthority(siteGroup, permissionGroup);
          // Give permission to the site to that permission-group.
          LOG.info("Adding permission " + permission + " for " + permissionGroup);
          // The true flag makes this an allow entry for the group on the site node.
          this.permissionService.setPermission(siteInfo.getNodeRef(), permissionGroup, permission, true);
        }
      }
    }

    return I18NUtil.getMessage(PatchSiteGroups.STATUS_MSG);
  }

}
