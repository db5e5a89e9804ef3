// Stand-in for the Alfresco host: what content readers and writers share.
package org.alfresco.service.cmr.repository;

public interface ContentAccessor {
    String getMimetype();

    void setMimetype(String mimetype);

    String getEncoding();

    void setEncoding(String encoding);

    long getSize();

    String getContentUrl();
}
