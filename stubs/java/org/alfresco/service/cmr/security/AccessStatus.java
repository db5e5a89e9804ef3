// Stand-in for the Alfresco host: whether a permission is allowed or denied.
package org.alfresco.service.cmr.security;

public enum AccessStatus {
    DENIED, ALLOWED, UNDETERMINED
}
