// Stand-in for the Alfresco host: how a rendition is made: its name, the engine and parameters.
package org.alfresco.service.cmr.rendition;

import java.io.Serializable;

import org.alfresco.service.namespace.QName;

public interface RenditionDefinition {
    QName getRenditionName();

    void setParameterValue(String name, Serializable value);

    Serializable getParameterValue(String name);
}
