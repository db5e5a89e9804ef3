// Stand-in for the Alfresco host: binds behaviours to policies.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public interface PolicyComponent {
    void bindClassBehaviour(QName policy, QName className, Behaviour behaviour);

    void bindAssociationBehaviour(QName policy, QName className, QName assocName, Behaviour behaviour);
}
