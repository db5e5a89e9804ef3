// Stand-in for the Alfresco host: the kinds of version step.
package org.alfresco.service.cmr.version;

public enum VersionType {
    MAJOR, MINOR
}
