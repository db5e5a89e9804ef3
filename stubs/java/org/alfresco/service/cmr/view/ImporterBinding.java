// Stand-in for the Alfresco host: how an import binds node ids.
package org.alfresco.service.cmr.view;

public interface ImporterBinding {
    enum UUID_BINDING {
        CREATE_NEW, CREATE_NEW_WITH_UUID, REMOVE_EXISTING, REPLACE_EXISTING, UPDATE_EXISTING, THROW_ON_COLLISION
    }
}
