// Stand-in for the Alfresco host: an action with its parameters.
package org.alfresco.service.cmr.action;

import java.io.Serializable;

public interface Action {
    void setParameterValue(String name, Serializable value);

    Serializable getParameterValue(String name);
}
