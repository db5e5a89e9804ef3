// Stand-in for the Alfresco host: a named constraint of a model.
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface ConstraintDefinition {
    QName getName();

    Constraint getConstraint();
}
