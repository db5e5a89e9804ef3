// Stand-in for the Alfresco host: the kinds of authority, told apart by their name's prefix.
package org.alfresco.service.cmr.security;

public enum AuthorityType {
    ADMIN, EVERYONE, OWNER, GUEST, GROUP, ROLE, USER, WILDCARD;

    public String getPrefixString() {
        return this == GROUP ? "GROUP_" : this == ROLE ? "ROLE_" : "";
    }

    public static AuthorityType getAuthorityType(String authority) {
        if (authority == null || authority.equals("*")) {
            return WILDCARD;
        } else if (authority.equals(PermissionService.ALL_AUTHORITIES)) {
            return EVERYONE;
        } else if (authority.equals(PermissionService.OWNER_AUTHORITY)) {
            return OWNER;
        } else if (authority.equals("ROLE_ADMINISTRATOR")) {
            return ADMIN;
        } else if (authority.equalsIgnoreCase("guest")) {
            return GUEST;
        } else if (authority.startsWith("GROUP_")) {
            return GROUP;
        } else if (authority.startsWith("ROLE_")) {
            return ROLE;
        }
        return USER;
    }
}
