// Stand-in for the Alfresco host: thrown when a name is already taken in a folder.
package org.alfresco.service.cmr.model;

import org.alfresco.error.AlfrescoRuntimeException;

public class FileExistsException extends AlfrescoRuntimeException {
    private static final long serialVersionUID = 1L;

    public FileExistsException(String message) {
        super(message);
    }
}
