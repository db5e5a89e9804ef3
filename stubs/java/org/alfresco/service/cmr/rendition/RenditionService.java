// Stand-in for the Alfresco host: the rendition service.
package org.alfresco.service.cmr.rendition;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface RenditionService {
    RenditionDefinition createRenditionDefinition(QName renditionName, String renderingEngineName);

    ChildAssociationRef render(NodeRef sourceNode, RenditionDefinition renditionDefinition);

    ChildAssociationRef getRenditionByName(NodeRef node, QName renditionName);
}
