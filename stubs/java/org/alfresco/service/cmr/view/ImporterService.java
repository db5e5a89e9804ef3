// Stand-in for the Alfresco host: the importer service (nothing in this host imports views).
package org.alfresco.service.cmr.view;

public interface ImporterService {
}
