// Stand-in for the Alfresco host: the permission service, access control entries per node kept in memory, inherited along primary parents.
package org.alfresco.repo.security.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Holds access control entries per node in memory and works out inherited entries on each read by
 * walking primary parents while inheritance is on, which it is by default.
 */
public class InMemoryPermissionService implements PermissionService {
    private final Map<NodeRef, List<Entry>> entries = new HashMap<>();
    private final Map<NodeRef, Boolean> inherits = new HashMap<>();
    private NodeService nodeService;
    private DictionaryService dictionaryService;
    private NamespaceService namespaceService;
    private Map<String, List<String>> settablePermissions = new HashMap<>();

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    /** Host setting: the permissions that can be set on a type ("prefix:name") and its sub types. */
    public void setSettablePermissions(Map<String, List<String>> settablePermissions) {
        this.settablePermissions = settablePermissions;
    }

    @Override
    public synchronized void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow) {
        List<Entry> list = entries.computeIfAbsent(nodeRef, n -> new ArrayList<>());
        list.removeIf(e -> e.authority.equals(authority) && e.permission.equals(permission));
        list.add(new Entry(authority, permission, allow ? AccessStatus.ALLOWED : AccessStatus.DENIED, true));
    }

    @Override
    public synchronized void deletePermission(NodeRef nodeRef, String authority, String permission) {
        List<Entry> list = entries.get(nodeRef);
        if (list != null) {
            list.removeIf(e -> e.authority.equals(authority) && e.permission.equals(permission));
        }
    }

    /** The node's own entries, then, while the node inherits, those of its primary ancestors. */
    @Override
    public synchronized Set<AccessPermission> getAllSetPermissions(NodeRef nodeRef) {
        Set<AccessPermission> all = new LinkedHashSet<>(entries.getOrDefault(nodeRef, new ArrayList<>()));
        NodeRef current = nodeRef;
        while (getInheritParentPermissions(current)) {
            ChildAssociationRef parent = nodeService.getPrimaryParent(current);
            if (parent == null || parent.getParentRef() == null) {
                break;
            }
            current = parent.getParentRef();
            for (Entry e : entries.getOrDefault(current, new ArrayList<>())) {
                all.add(new Entry(e.authority, e.permission, e.status, false));
            }
        }
        return all;
    }

    @Override
    public synchronized void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions) {
        inherits.put(nodeRef, inheritParentPermissions);
    }

    private synchronized boolean getInheritParentPermissions(NodeRef nodeRef) {
        return inherits.getOrDefault(nodeRef, true);
    }

    @Override
    public Set<String> getSettablePermissions(QName type) {
        Set<String> permissions = new LinkedHashSet<>();
        // Settable permissions come only from the map given to setSettablePermissions, not from a
        // permission model: a type collects the lists of all keys whose type the dictionary
        // service reports it as, or as a sub type of, so with no map set the answer is empty.
        for (Map.Entry<String, List<String>> e : settablePermissions.entrySet()) {
            if (dictionaryService.isSubClass(type, QName.createQName(e.getKey(), namespaceService))) {
                permissions.addAll(e.getValue());
            }
        }
        return permissions;
    }

    private static final class Entry implements AccessPermission {
        final String authority;
        final String permission;
        final AccessStatus status;
        final boolean direct;

        Entry(String authority, String permission, AccessStatus status, boolean direct) {
            this.authority = authority;
            this.permission = permission;
            this.status = status;
            this.direct = direct;
        }

        @Override
        public String getPermission() {
            return permission;
        }

        @Override
        public AccessStatus getAccessStatus() {
            return status;
        }

        @Override
        public String getAuthority() {
            return authority;
        }

        @Override
        public AuthorityType getAuthorityType() {
            return AuthorityType.getAuthorityType(authority);
        }

        @Override
        public boolean isSetDirectly() {
            return direct;
        }

        @Override
        public boolean isInherited() {
            return !direct;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Entry && ((Entry) o).authority.equals(authority) && ((Entry) o).permission.equals(permission)
                    && ((Entry) o).status == status && ((Entry) o).direct == direct;
        }

        @Override
        public int hashCode() {
            return Objects.hash(authority, permission, status, direct);
        }

        @Override
        public String toString() {
            return status + " " + permission + " - " + authority + (direct ? "" : " (inherited)");
        }
    }
}
