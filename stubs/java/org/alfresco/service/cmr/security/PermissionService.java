// Stand-in for the Alfresco host: the permission service.
package org.alfresco.service.cmr.security;

import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface PermissionService {
    String ALL_AUTHORITIES = "GROUP_EVERYONE";
    String OWNER_AUTHORITY = "ROLE_OWNER";
    String READ = "Read";
    String CONSUMER = "Consumer";
    String COORDINATOR = "Coordinator";

    void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow);

    void deletePermission(NodeRef nodeRef, String authority, String permission);

    Set<AccessPermission> getAllSetPermissions(NodeRef nodeRef);

    void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions);

    Set<String> getSettablePermissions(QName type);
}
