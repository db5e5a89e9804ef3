// Stand-in for the Alfresco host: a policy bound to a class (type or aspect).
package org.alfresco.repo.policy;

public interface ClassPolicy extends Policy {
}
