// Stand-in for the Alfresco host: a version of a node.
package org.alfresco.service.cmr.version;

public interface Version {
    String getVersionLabel();
}
