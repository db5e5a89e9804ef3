// Stand-in for the Alfresco host: the person service.
package org.alfresco.service.cmr.security;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface PersonService {
    NodeRef getPerson(String userName);

    NodeRef createPerson(Map<QName, Serializable> properties);
}
