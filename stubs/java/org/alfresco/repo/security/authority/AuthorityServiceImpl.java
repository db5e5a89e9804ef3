// Stand-in for the Alfresco host: the authority service, groups with display names, zones and members kept in memory.
package org.alfresco.repo.security.authority;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.person.PersonServiceImpl;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;

/**
 * Keeps groups and roles with their display names, zones and members in a map in memory rather
 * than as nodes in the repository, and counts a user name as an authority only when the person
 * service finds a person for it.
 */
public class AuthorityServiceImpl implements AuthorityService {
    private final Map<String, Group> groups = new HashMap<>();
    private PersonServiceImpl personService;

    public void setPersonService(PersonServiceImpl personService) {
        this.personService = personService;
    }

    /** Answers the full name, the type's prefix and the short name. */
    @Override
    public synchronized String createAuthority(AuthorityType type, String shortName, String authorityDisplayName, Set<String> authorityZones) {
        if (type != AuthorityType.GROUP && type != AuthorityType.ROLE) {
            throw new AlfrescoRuntimeException("Only groups and roles can be created, not " + type);
        }
        String name = type.getPrefixString() + shortName;
        if (groups.containsKey(name)) {
            throw new AlfrescoRuntimeException("Authority " + name + " already exists");
        }
        groups.put(name, new Group(authorityDisplayName, authorityZones == null ? new LinkedHashSet<>() : new LinkedHashSet<>(authorityZones)));
        return name;
    }

    @Override
    public synchronized void addAuthority(String parentName, String childName) {
        Group parent = groups.get(parentName);
        if (parent == null || !authorityExists(childName)) {
            throw new AlfrescoRuntimeException("Unknown authority " + (parent == null ? parentName : childName));
        }
        parent.members.add(childName);
    }

    /** Groups and roles created here, users with a person. */
    private synchronized boolean authorityExists(String name) {
        return AuthorityType.getAuthorityType(name) == AuthorityType.USER ? personService.findPerson(name) != null : groups.containsKey(name);
    }

    /** Members of that type (any type when null), with the members of member groups unless immediate. */
    @Override
    public synchronized Set<String> getContainedAuthorities(AuthorityType type, String name, boolean immediate) {
        Set<String> found = new LinkedHashSet<>();
        collect(name, type, immediate, found, new LinkedHashSet<>());
        return found;
    }

    private void collect(String name, AuthorityType type, boolean immediate, Set<String> found, Set<String> seen) {
        Group group = groups.get(name);
        if (group == null || !seen.add(name)) {
            return;
        }
        for (String member : group.members) {
            if (type == null || AuthorityType.getAuthorityType(member) == type) {
                found.add(member);
            }
            if (!immediate) {
                collect(member, type, false, found, seen);
            }
        }
    }

    /** Null for an unknown authority. */
    public synchronized String getAuthorityDisplayName(String name) {
        Group group = groups.get(name);
        return group == null ? null : group.displayName;
    }

    /** Null for an unknown authority. */
    @Override
    public synchronized Set<String> getAuthorityZones(String name) {
        Group group = groups.get(name);
        return group == null ? null : new LinkedHashSet<>(group.zones);
    }

    private static final class Group {
        final String displayName;
        final Set<String> zones;
        final Set<String> members = new LinkedHashSet<>();

        Group(String displayName, Set<String> zones) {
            this.displayName = displayName;
            this.zones = zones;
        }
    }
}
