// Stand-in for the Alfresco host: thrown when a name path does not resolve.
package org.alfresco.service.cmr.model;

public class FileNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileNotFoundException(String message) {
        super(message);
    }
}
