// Stand-in for the Alfresco host: the service registry; each service is the context's bean of that name, looked up when asked.
package org.alfresco.repo.service;

import org.alfresco.service.ServiceRegistry;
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
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands out each service as the application context's bean of the matching name, looked up again
 * on every call; any call before setApplicationContext fails on the null context.
 */
public class ServiceRegistryImpl implements ServiceRegistry, ApplicationContextAware {
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The bean whose name is the QName's local name. */
    @Override
    public Object getService(QName service) {
        return applicationContext.getBean(service.getLocalName());
    }

    private <T> T bean(String name, Class<T> type) {
        return applicationContext.getBean(name, type);
    }

    @Override
    public NodeService getNodeService() {
        return bean("NodeService", NodeService.class);
    }

    @Override
    public SearchService getSearchService() {
        return bean("SearchService", SearchService.class);
    }

    @Override
    public FileFolderService getFileFolderService() {
        return bean("FileFolderService", FileFolderService.class);
    }

    @Override
    public ContentService getContentService() {
        return bean("ContentService", ContentService.class);
    }

    @Override
    public PermissionService getPermissionService() {
        return bean("PermissionService", PermissionService.class);
    }

    @Override
    public PersonService getPersonService() {
        return bean("PersonService", PersonService.class);
    }

    @Override
    public SiteService getSiteService() {
        return bean("SiteService", SiteService.class);
    }

    @Override
    public NamespaceService getNamespaceService() {
        return bean("NamespaceService", NamespaceService.class);
    }

    @Override
    public TransactionService getTransactionService() {
        return bean("TransactionService", TransactionService.class);
    }

    @Override
    public VersionService getVersionService() {
        return bean("VersionService", VersionService.class);
    }

    @Override
    public CheckOutCheckInService getCheckOutCheckInService() {
        return bean("CheckOutCheckInService", CheckOutCheckInService.class);
    }

    @Override
    public RenditionService getRenditionService() {
        return bean("RenditionService", RenditionService.class);
    }

    @Override
    public ActionService getActionService() {
        return bean("ActionService", ActionService.class);
    }

    @Override
    public WorkflowService getWorkflowService() {
        return bean("WorkflowService", WorkflowService.class);
    }

    @Override
    public LockService getLockService() {
        return bean("LockService", LockService.class);
    }
}
