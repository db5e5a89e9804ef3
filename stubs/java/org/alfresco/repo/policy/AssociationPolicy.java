// Stand-in for the Alfresco host: a policy bound to a class and an association type.
package org.alfresco.repo.policy;

public interface AssociationPolicy extends Policy {
}
