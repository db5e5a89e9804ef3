// Stand-in for the Alfresco host: the marker of a policy interface.
package org.alfresco.repo.policy;

public interface Policy {
}
