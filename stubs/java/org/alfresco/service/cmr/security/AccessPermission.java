// Stand-in for the Alfresco host: a permission set on a node for an authority.
package org.alfresco.service.cmr.security;

public interface AccessPermission {
    String getPermission();

    AccessStatus getAccessStatus();

    String getAuthority();

    AuthorityType getAuthorityType();

    boolean isSetDirectly();

    boolean isInherited();
}
