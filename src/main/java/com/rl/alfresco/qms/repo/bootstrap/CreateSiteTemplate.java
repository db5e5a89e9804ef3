package com.rl.alfresco.qms.repo.bootstrap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationContext;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.view.ImporterBinding;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.extensions.surf.util.AbstractLifecycleBean;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Ensures at startup that the configured folder paths exist in the repository
 */
public class CreateSiteTemplate extends AbstractLifecycleBean {
    private static final Log logger = LogFactory.getLog(CreateSiteTemplate.class);

    private boolean allowWrite = true;
    private boolean useExistingStore = false;
    private ImporterBinding.UUID_BINDING uuidBinding = null;
    private TransactionService transactionService;
    private RetryingTransactionHelper retryingTransactionHelper;
    private NamespaceService namespaceService;
    private NodeService nodeService;
    private ImporterService importerService;
    private List<Properties> bootstrapViews;
    private List<Properties> extensionBootstrapViews;
    /**
     * Defaults to the workspace SpacesStore. bootstrap only checks it for null;
     * doSiteTemplateCheck always works from the SpacesStore root whatever URL is set.
     */
    private StoreRef storeRef = StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
    private List<String> mustNotExistStoreUrls = null;
    private Properties configuration = null;
    private String strLocale = null; // the locale in string format, for
    // debugging purposes, as given via Spring
    // config
    private Locale locale = null; // the locale specified
    private AuthenticationContext authenticationContext;
    private SearchService searchService;
    private FileFolderService fileFolderService;
    /**
     * Starts empty, so if nothing is configured the check runs and creates nothing.
     */
    private List<String> enforceFolders = new ArrayList<String>();

    private boolean bootstrapPerformed = false;

    /*
     * (non-Javadoc)
     * @see org.springframework.extensions.surf.util.AbstractLifecycleBean#
     * onBootstrap(org.springframework.context.ApplicationEvent)
     */
    @Override
    protected void onBootstrap(ApplicationEvent event) {
        bootstrap();
    }

    /*
     * (non-Javadoc)
     * @see
     * org.springframework.extensions.surf.util.AbstractLifecycleBean#onShutdown
     * (org.springframework.context.ApplicationEvent)
     */
    @Override
    protected void onShutdown(ApplicationEvent event) {
        // NOOP
    }

    /**
     * Sets folder paths, separated by '/', to be enforced at startup. Each
     * missing path element is created as a folder under its parent.
     * 
     * @param enforceFolders
     *            list of folders to enforce.
     */
    public void setEnforceFolders(List<String> enforceFolders) {
        this.enforceFolders = enforceFolders;
    }

    /**
     * @param write
     *            whether write operations should be allowed (default true)
     */
    public void setAllowWrite(boolean write) {
        this.allowWrite = write;
    }

    /**
     * @param useExistingStore
     *            set if the import will try and use an existing store
     */
    public void setUseExistingStore(boolean useExistingStore) {
        this.useExistingStore = useExistingStore;
    }

    /**
     * @param uuidBinding
     *            how UUIDs will be bound during import
     */
    public void setUuidBinding(ImporterBinding.UUID_BINDING uuidBinding) {
        this.uuidBinding = uuidBinding;
    }

    /**
     * @param transactionService
     * @required
     */
    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    /**
     * @param retryingTransactionHelper
     * @required
     */
    public void setRetryingTransactionHelper(
            RetryingTransactionHelper retryingTransactionHelper) {
        this.retryingTransactionHelper = retryingTransactionHelper;
    }

    /**
     * @param namespaceService
     */
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    /**
     * @param searchService
     *            the searchService to set
     */
    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    /**
     * @param fileFolderService
     *            the FileFolderService to set
     */
    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    /**
     * @param nodeService
     *            the NodeService to set
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * @param importerService
     *            the importer service to set
     */
    public void setImporterService(ImporterService importerService) {
        this.importerService = importerService;
    }

    /**
     * @param authenticationContext
     *            the authentication context
     */
    public void setAuthenticationContext(
            AuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /**
     * Sets the list import views, containing a location and encodings property.
     *
     * @param bootstrapViews
     */
    public void setBootstrapViews(List<Properties> bootstrapViews) {
        this.bootstrapViews = bootstrapViews;
    }

    /**
     * Allows appending extension specific bootstrap views.
     *
     * @param bootstrapViews
     *            - the list of views
     */
    public void addBootstrapViews(List<Properties> bootstrapViews) {
        // Created lazily and appended to, so repeated calls accumulate views. This list is kept
        // apart from the one replaced by setBootstrapViews.
        if (null == this.extensionBootstrapViews) {
            this.extensionBootstrapViews = new ArrayList<Properties>();
        }
        this.extensionBootstrapViews.addAll(bootstrapViews);
    }

    /**
     * The store to import the bootstrap date into
     *
     * @param storeUrl
     *            the store url
     */
    public void setStoreUrl(String storeUrl) {
        // Replaces the default SpacesStore reference with the one parsed from the URL.
        this.storeRef = new StoreRef(storeUrl);
    }

    /**
     * Sets the stores in which nodes should not exist.
     *
     * @param storeUrls
     *            the store urls to check.
     */
    public void setMustNotExistStoreUrls(List<String> storeUrls) {
        this.mustNotExistStoreUrls = storeUrls;
    }

    public StoreRef getStoreRef() {
        return this.storeRef;
    }

    /**
     * @param configuration
     *            the configuration properties containing any place holders
     *            requiring replacement
     */
    public void setConfiguration(Properties configuration) {
        this.configuration = configuration;
    }

    /**
     * This allows to get hold of the properties passed in
     *
     * @return the configuration properties
     */
    public Properties getConfiguration() {
        return this.configuration;
    }

    /**
     * @param locale
     *            the locale to set, the string form is also stored for
     *            debugging purposes (no effect).
     */
    public void setLocale(final String locale) {
        this.locale = I18NUtil.parseLocale(locale);
        this.strLocale = locale;
    }

    /**
     * The Locale as passed in, simply a pass through method for debugging
     * purposes.
     */
    public String getLocale() {
        return this.strLocale;
    }

    /**
     * Sets the log enabled boolean. The value is ignored.
     *
     * @param logEnabled
     *            - ignored
     */
    public void setLog(boolean logEnabled) {

    }


    public boolean hasPerformedBootstrap() {
        return bootstrapPerformed;
    }

    public void bootstrap() {
        // Fails fast before any transaction is opened if a required service was not injected.
        // authenticationContext is not checked here, although runAs below dereferences it.
        PropertyCheck.mandatory(this, "transactionService", transactionService);
        PropertyCheck.mandatory(this, "retryingTransactionHelper",
                retryingTransactionHelper);
        PropertyCheck
                .mandatory(this, "namespaceService", namespaceService);
        PropertyCheck.mandatory(this, "nodeService", nodeService);

        // With no store set, the check is skipped and nothing is thrown.
        if (storeRef == null) {
            if (logger.isDebugEnabled()) {
                logger
                        .error("No Store URL - bootstrap import ignored");
            }
            return;
        }

        try {
            AuthenticationUtil.RunAsWork<Object> importRunAs = new AuthenticationUtil.RunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    RetryingTransactionHelper.RetryingTransactionCallback<Object> doImportCallback = new RetryingTransactionHelper.RetryingTransactionCallback<Object>() {
                        @Override
                        public Object execute() throws Throwable {
                            doSiteTemplateCheck();
                            return null;
                        }
                    };
                    // Third argument false joins a transaction already in progress instead of
                    // forcing a new one. The read-only flag follows the repository, so folder
                    // creation needs a writable repository. The helper may rerun the callback on
                    // retryable failures; this is harmless because every path element is looked up
                    // again before it is created.
                    return retryingTransactionHelper.doInTransaction(
                            doImportCallback,
                            transactionService.isReadOnly(), false);
                }
            };
            // Runs as the system user so creating folders under the store root does not depend on
            // any caller's permissions at startup.
            AuthenticationUtil.runAs(importRunAs,
                    authenticationContext.getSystemUserName());
            bootstrapPerformed = true;

        } catch (Throwable e) {
            // Any failure, checked ones from doWork included, is rethrown unchecked with its
            // cause, so it propagates out of onBootstrap.
            throw new AlfrescoRuntimeException("Bootstrap failed", e);
        }
    }

    /**
     * Creates every configured folder path below the root of the spaces store
     * that does not exist yet.
     */
    public void doSiteTemplateCheck() {
        String[] locations = new String[] { "Templates", "Documents",
                "Meeting Minutes", "Archive" };

        // Each configured path is resolved from the store root, so "Docs/A" and "Docs/B" share the
        // single "Docs" folder the first one created.
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        for (String namepath: enforceFolders) {
            if (null == getOrCreateNodeRef(root, namepath)) {
                // Not created?
                String msg = "Could create: " + namepath;
                logger.fatal(msg, new AlfrescoRuntimeException(msg));
            }
        }
    }

    private NodeRef getOrCreateNodeRef(NodeRef root, String namepath) {
        // Elements are split on '/' only, so "Docs/A" yields "Docs" then "A" and each becomes a
        // folder level.
        List<String> pathElements = Arrays.asList(namepath.split("/"));
        for (String element: pathElements) {
            System.out.println(element);
            // Lookup is by cm:name under cm:contains. The element text, not the association QName,
            // decides whether a folder already exists.
            NodeRef child = this.nodeService.getChildByName(root, ContentModel.ASSOC_CONTAINS, element);
            if (null == child) {
                // Folder not found, create a new one named after the path element
                Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
                // cm:name keeps the element exactly, so the next lookup by name finds this folder.
                properties.put(ContentModel.PROP_NAME, element);
                // Only the association QName is passed through createValidLocalName. The visible
                // name stays as given.
                ChildAssociationRef childAssoc = this.nodeService.createNode(
                        root, 
                        ContentModel.ASSOC_CONTAINS, 
                        QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(element)), 
                        ContentModel.TYPE_FOLDER,
                        properties
                        );
                child = childAssoc.getChildRef();
            }
            // Down to next level
            root = child;
        }
        // Returns the folder for the last path element, found or newly created.
        return root;
    }

}
