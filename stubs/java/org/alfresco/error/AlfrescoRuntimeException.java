// Stand-in for the Alfresco host: the host's runtime exception.
package org.alfresco.error;

public class AlfrescoRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlfrescoRuntimeException(String message) {
        super(message);
    }

    public AlfrescoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
