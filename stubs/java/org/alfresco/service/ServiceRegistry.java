// Stand-in for the Alfresco host: the registry of the host's public services.
package org.alfresco.service;

import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.rendition.RenditionService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;

/**
 * Offers only part of the real registry, which also has getters such as getDictionaryService and
 * getAuthenticationService.
 */
public interface ServiceRegistry {
    Object getService(QName service);

    NodeService getNodeService();

    SearchService getSearchService();

    FileFolderService getFileFolderService();

    ContentService getContentService();

    PermissionService getPermissionService();

    PersonService getPersonService();

    SiteService getSiteService();

    NamespaceService getNamespaceService();

    TransactionService getTransactionService();

    VersionService getVersionService();

    CheckOutCheckInService getCheckOutCheckInService();

    RenditionService getRenditionService();

    ActionService getActionService();

    WorkflowService getWorkflowService();

    LockService getLockService();
}
