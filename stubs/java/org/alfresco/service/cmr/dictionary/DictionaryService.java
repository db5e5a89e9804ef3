// Stand-in for the Alfresco host: the dictionary service.
package org.alfresco.service.cmr.dictionary;

import java.util.Collection;

import org.alfresco.service.namespace.QName;

public interface DictionaryService {
    boolean isSubClass(QName className, QName ofClassName);

    Collection<ConstraintDefinition> getConstraints(QName model);
}
