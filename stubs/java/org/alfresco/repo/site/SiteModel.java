// Stand-in for the Alfresco host: the site model's (st:) QNames.
package org.alfresco.repo.site;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Holds only the site model QNames in the st namespace.
 */
public interface SiteModel {
    String SITE_MODEL_URL = NamespaceService.SITE_MODEL_1_0_URI;

    QName TYPE_SITES = QName.createQName(SITE_MODEL_URL, "sites");
    QName TYPE_SITE = QName.createQName(SITE_MODEL_URL, "site");
    QName PROP_SITE_PRESET = QName.createQName(SITE_MODEL_URL, "sitePreset");
    QName ASPECT_SITE_CONTAINER = QName.createQName(SITE_MODEL_URL, "siteContainer");
    QName PROP_COMPONENT_ID = QName.createQName(SITE_MODEL_URL, "componentId");
}
