// Stand-in for the Alfresco host: a property constraint.
package org.alfresco.service.cmr.dictionary;

import java.util.Map;

public interface Constraint {
    String getType();

    Map<String, Object> getParameters();

    void initialize();
}
