// Stand-in for the Alfresco host: an action made by the action service, with its parameters.
package org.alfresco.repo.action;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.alfresco.service.cmr.action.Action;

public class ActionImpl implements Action {
    private final Map<String, Serializable> parameterValues = new LinkedHashMap<>();

    @Override
    public void setParameterValue(String name, Serializable value) {
        parameterValues.put(name, value);
    }

    @Override
    public Serializable getParameterValue(String name) {
        return parameterValues.get(name);
    }
}
