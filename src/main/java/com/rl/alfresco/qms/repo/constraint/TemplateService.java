package com.rl.alfresco.qms.repo.constraint;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Template lookup by library and document type, lookup by id, and copying template content onto a
 * node.
 */
public interface TemplateService {

    /**
     * Get available templates
     *
     * @param qmsSiteName String short name of the QMS site to get templates from.
     * @return List<String> of available templates,
     */
    List<String> getAvailableTemplates(String qmsSiteName, String documentType);

    /**
     * Find template with id
     * @param id Template id
     * @return Template node
     */
    NodeRef findTemplateById(String id);

    /** Copy content from source node to target node.
     *
     * @param source Node containing content.
     * @param target Node to receive content.
     */
    void copyTemplateTo(NodeRef source, NodeRef target);


}
