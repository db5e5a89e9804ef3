// Stand-in for the Alfresco host: an action with its parameters.
package org.alfresco.service.cmr.action;

import java.io.Serializable;
import java.util.Map;

public interface Action {
    String getActionDefinitionName();

    void setParameterValue(String name, Serializable value);

    Serializable getParameterValue(String name);

    Map<String, Serializable> getParameterValues();
}
