// Stand-in for the Alfresco host: the rendition service; a rendition is a child of its source under rn:rendition, named by the rendition name.
package org.alfresco.repo.rendition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.model.RenditionModel;
import org.alfresco.service.cmr.rendition.RenditionDefinition;
import org.alfresco.service.cmr.rendition.RenditionService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;

public class RenditionServiceImpl implements RenditionService {
    private static final String PARAM_MIME_TYPE = "mime-type";

    private NodeService nodeService;
    private ContentService contentService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    @Override
    public RenditionDefinition createRenditionDefinition(QName renditionName, String renderingEngineName) {
        // The rendering engine name is ignored, and render only copies content through
        // ContentService.transform, unlike Alfresco, which runs the named rendering engine.
        return new Definition(renditionName);
    }

    /** Makes (or updates) the source's rendition of that name: the source's content rendered into the definition's "mime-type". */
    @Override
    public ChildAssociationRef render(NodeRef sourceNode, RenditionDefinition renditionDefinition) {
        ContentReader reader = contentService.getReader(sourceNode, ContentModel.PROP_CONTENT);
        if (reader == null) {
            throw new IllegalStateException("Node " + sourceNode + " has no content to render");
        }
        QName name = renditionDefinition.getRenditionName();
        ChildAssociationRef rendition = getRenditionByName(sourceNode, name);
        if (rendition == null) {
            Map<QName, Serializable> props = new HashMap<>();
            props.put(ContentModel.PROP_NAME, name.getLocalName());
            // The new rendition node gets neither rn:hiddenRendition nor rn:visibleRendition,
            // unlike Alfresco, which marks each rendition node with one of these aspects.
            rendition = nodeService.createNode(sourceNode, RenditionModel.ASSOC_RENDITION, name, ContentModel.TYPE_CONTENT, props);
            nodeService.addAspect(sourceNode, RenditionModel.ASPECT_RENDITIONED, null);
        }
        ContentWriter writer = contentService.getWriter(rendition.getChildRef(), ContentModel.PROP_CONTENT, true);
        writer.setMimetype((String) renditionDefinition.getParameterValue(PARAM_MIME_TYPE));
        writer.setEncoding(reader.getEncoding());
        contentService.transform(reader, writer);
        return rendition;
    }

    @Override
    public ChildAssociationRef getRenditionByName(NodeRef node, QName renditionName) {
        List<ChildAssociationRef> renditions = nodeService.getChildAssocs(node, RenditionModel.ASSOC_RENDITION, renditionName);
        return renditions.isEmpty() ? null : renditions.get(0);
    }

    private static class Definition implements RenditionDefinition {
        private final QName renditionName;
        private final Map<String, Serializable> parameters = new HashMap<>();

        Definition(QName renditionName) {
            this.renditionName = renditionName;
        }

        @Override
        public QName getRenditionName() {
            return renditionName;
        }

        @Override
        public void setParameterValue(String name, Serializable value) {
            parameters.put(name, value);
        }

        @Override
        public Serializable getParameterValue(String name) {
            return parameters.get(name);
        }
    }
}
