// Stand-in for the Alfresco host: mimetypes and their file extensions.
package org.alfresco.service.cmr.repository;

public interface MimetypeService {
    String getExtension(String mimetype);
}
