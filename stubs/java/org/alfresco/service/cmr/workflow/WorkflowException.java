// Stand-in for the Alfresco host: a workflow failure.
package org.alfresco.service.cmr.workflow;

import org.alfresco.error.AlfrescoRuntimeException;

public class WorkflowException extends AlfrescoRuntimeException {
    private static final long serialVersionUID = 1L;

    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
