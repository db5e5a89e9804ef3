// Stand-in for the Alfresco host: the authority (group) service.
package org.alfresco.service.cmr.security;

import java.util.Set;

public interface AuthorityService {
    String createAuthority(AuthorityType type, String shortName, String authorityDisplayName, Set<String> authorityZones);

    void addAuthority(String parentName, String childName);

    Set<String> getContainedAuthorities(AuthorityType type, String name, boolean immediate);

    Set<String> getAuthorityZones(String name);
}
