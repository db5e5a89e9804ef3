// Stand-in for the Alfresco host: the importer service; nothing in this host imports views.
package org.alfresco.repo.importer;

import org.alfresco.service.cmr.view.ImporterService;

public class ImporterServiceImpl implements ImporterService {
}
