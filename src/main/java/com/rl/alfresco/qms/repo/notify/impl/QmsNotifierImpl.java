/*
 * Finds QMS documents that are about to expire or have expired by running full-text queries built
 * from message-bundle templates stamped with today's date, and emails each document's authors and
 * owners a notice with a Share link. handleExpiring and handleExpired share one static running
 * flag, so only one of them works at a time. Both pass their list to notifyDoc, which handles at
 * most one document per call: it mails the recipients, optionally resets the document's state,
 * then stamps a notification date. Expired documents that are approved and not valid until further
 * notice are set to the work-in-progress state, together with their approved copies.
 * afterPropertiesSet must run before any other method, because it derives siteService and
 * shareUrl.
 */
package com.rl.alfresco.qms.repo.notify.impl;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.notify.QmsNotifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.RepositoryState;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

public class QmsNotifierImpl implements QmsNotifier, InitializingBean {

    /**
     * Run by Spring once the setters are done. Each Assert throws IllegalArgumentException on a
     * null dependency, so a missing setter stops startup instead of causing a later
     * NullPointerException.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(repositoryState);
        Assert.notNull(searchService);
        Assert.notNull(nodeService);
        Assert.notNull(workflowService);
        Assert.notNull(transactionService);
        Assert.notNull(behaviourFilter);
        Assert.notNull(serviceRegistry);
        Assert.notNull(fromEmail);
        Assert.notNull(properties);

        // siteService has no setter; it is taken from the registry here, so getDocDetailsUrl only
        // works after this line has run.
        siteService = serviceRegistry.getSiteService();
        // The Share base URL is built once, so later changes to the properties object are not
        // seen.
        shareUrl = getShareUrl();
    }

    /**
     * A lone carriage return is the line separator in every mail body built below.
     */
    private static final String NEWLINE = "\r";
    private static Logger LOG = Logger.getLogger(QmsNotifierImpl.class);
    /**
     * Static, so the mutual exclusion holds across every instance in the JVM, not only this bean.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private RepositoryState repositoryState;
    private SearchService searchService;
    private NodeService nodeService;
    private WorkflowService workflowService;
    private TransactionService transactionService;
    private BehaviourFilter behaviourFilter;
    private ServiceRegistry serviceRegistry;
    private Properties properties;
    private SiteService siteService;
    private String shareUrl;
    private String fromEmail;
    public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	/**
	 * FastDateFormat is thread-safe, so one shared static instance can serve concurrent queries.
	 */
	private static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");

    public void setRepositoryState(RepositoryState repositoryState) {
        this.repositoryState = repositoryState;
    }

    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    /**
     * Reminder pass: it mails the notice, never changes document state, and records the reminded
     * date. Any exception is logged, and the finally block still releases the flag.
     */
    @Override
    public void handleExpiring(List<NodeRef> expiringDocs) {
        // checked and set at once, outside the try so a rejected call does not clear the flag of
        // the running one. The flag is static, so handleExpiring and handleExpired also exclude
        // each other across instances.
        if (!running.compareAndSet(false, true)) {
            LOG.error("Already handling Qms notification, existing");
            return;
        }
        try {
            String pretext = I18NUtil.getMessage("qms.expiring.mail.pretext");
            boolean expireDoc = false;
            QName setDateProperty = QMSModel.PROP_REMINDED_DATE;
            notifyDoc(expiringDocs, pretext, expireDoc, setDateProperty);
        } catch (Exception e) {
            LOG.error("Could not handle expiring, message: " + e.getMessage());
        } finally {
            running.set(false);
        }
    }

    /**
     * Expiry pass: like handleExpiring, but it may move documents to work-in-progress and records
     * the invalidated date instead of the reminded date.
     */
    @Override
    public void handleExpired(List<NodeRef> expiredDocs) {
        // checked and set at once, outside the try so a rejected call does not clear the flag of
        // the running one
        if (!running.compareAndSet(false, true)) {
            LOG.error("Already handling Qms notification, existing");
            return;
        }
        try {
            String pretext = I18NUtil.getMessage("qms.expired.mail.pretext");
            boolean expireDoc = true;
            QName setDateProperty = QMSModel.PROP_INVALIDATED_DATE;
            notifyDoc(expiredDocs, pretext, expireDoc, setDateProperty);
        } catch (Exception e) {
            LOG.error("Could not handle expired, message: " + e.getMessage());
        } finally {
            running.set(false);
        }
    }

    /**
     * Runs the loop in a new read-write transaction (requiresNew is true). The state change and
     * the date stamp each open their own new transaction, so they commit on their own even if the
     * outer one is later rolled back.
     */
    private void notifyDoc(List<NodeRef> expiredDocs, String pretext, boolean expireDoc, QName setDateProperty) {
        RetryingTransactionHelper transactionHelper = transactionService.getRetryingTransactionHelper();
        RetryingTransactionCallback<Void> callback = new RetryingTransactionCallback<Void>() {
            // documents handled per run; the rest is left for the next run
            final int maxHandlings = 1;

            @Override
            public Void execute() throws Throwable {
                int noHandled = 0;
                for (NodeRef expiredDoc : expiredDocs) {
                    LOG.info("Handling " + expiredDoc + " #" + noHandled + " document");
                    try {
                        // The cast unboxes the property; if the property is absent, the unboxing
                        // throws, the catch below logs it, and the document is neither mailed nor
                        // stamped.
                        boolean validUntilFurtherNotice = (Boolean) nodeService.getProperty(expiredDoc, QMSModel.PROP_VALIDUNTILFURTHERNOTICE);
                        // Approval is matched case-insensitively against the localized label for
                        // the approved status. It falls back to the raw status value when the
                        // bundle has no message for it, so both labelled and raw states count.
                        boolean isApproved = StringUtils.equalsIgnoreCase(StringUtils.defaultIfEmpty(I18NUtil.getMessage(MetadataConstants.PROP_STATUS.APPROVED.getValue()), MetadataConstants.PROP_STATUS.APPROVED.getValue()), (String) nodeService.getProperty(expiredDoc, QMSModel.PROP_STATE));
                        
                        // Mail failures are caught per recipient inside sendEmail, so they never
                        // stop the state change or the stamp that follow.
                        sendNotificationForDocument(expiredDoc, pretext, validUntilFurtherNotice, isApproved);
                        
                        // Only an expiry pass changes state, and only for documents that are
                        // approved and not marked valid until further notice. Any other document
                        // is mailed and stamped, but its state is left as it is.
                        if (expireDoc) {
                            if (!validUntilFurtherNotice) {
                                // don't inactivate the documents with valid until futher notice
                            	if (isApproved) {
                            		expiredDocument(expiredDoc);
                            	}
                            }
                        }
                        
                        // The stamp is the last step, so a failing state change skips it, and the
                        // document is still unstamped for a later run.
                        setNotificationAccounting(setDateProperty, expiredDoc);
                    } catch (Exception e) {
                        LOG.error("Unable to notify expiration for NodeRef: " + expiredDoc, e);
                    }
                    // The counter is incremented after each document, whether it failed or not.
                    // With a limit of 1, the first document makes ++noHandled equal 1 and the loop
                    // breaks.
                    if (maxHandlings == ++noHandled) {
                        LOG.info("Handled " + noHandled + " documents, saving the rest for next time.");
                        break;
                    }
                }
                return null;
            }

        };
        transactionHelper.doInTransaction(callback, false, true);
    }

    /**
     * Records when the notification was sent by putting the current date into the given property,
     * in its own new transaction.
     */
    private void setNotificationAccounting(QName setDateProperty, NodeRef expiredDoc) {
        RetryingTransactionHelper transactionHelper = transactionService.getRetryingTransactionHelper();
        RetryingTransactionCallback<Void> callback = new RetryingTransactionCallback<Void>() {

            @Override
            public Void execute() throws Throwable {
                // Auditable behaviour is switched off for this node only, so the stamp does not
                // pass through the behaviour bound to the auditable aspect.
                behaviourFilter.disableBehaviour(expiredDoc, ContentModel.ASPECT_AUDITABLE);
                try {
                    // A map with a single entry, used both for setting the property and as the
                    // aspect's initial properties.
                    Map<QName, Serializable> properties = Collections.singletonMap(setDateProperty, new Date());
                    if (nodeService.hasAspect(expiredDoc, QMSModel.ASPECT_NOTIFICATION)) {
                        // the aspect is already there, so override the existing date
                        LOG.info("Adding notification on noderef: " + expiredDoc);
                        for (Entry<QName, Serializable> entry : properties.entrySet()) {
                            LOG.info("Adding notification date on property: " + entry.getKey() + " - value: " + entry.getValue() + " on noderef: " + expiredDoc);
                            nodeService.setProperty(expiredDoc, entry.getKey(), entry.getValue());
                        }
                    } else {
                        LOG.info("Adding notification aspect with date on property: " + setDateProperty.toString() + " on noderef: " + expiredDoc);
                        // Adding the aspect with the map sets the date in the same call, so a
                        // first stamp needs no separate setProperty.
                        nodeService.addAspect(expiredDoc, QMSModel.ASPECT_NOTIFICATION, properties);
                    }
                } catch (Exception e) {
                    LOG.error("Could not notification of noderef; " + expiredDoc + ", message: " + e.getMessage());
                } finally {
                    // Re-enabling in finally keeps the filter balanced even when the update
                    // throws. Errors are swallowed above, so this transaction commits either way.
                    if (!behaviourFilter.isEnabled(expiredDoc, ContentModel.ASPECT_AUDITABLE)) {
                        behaviourFilter.enableBehaviour(expiredDoc, ContentModel.ASPECT_AUDITABLE);
                    }
                }
                return null;
            }
        };
        transactionHelper.doInTransaction(callback, false, true);
    }

    private String getShareUrl() {
        final String protocol = properties.getProperty("share.protocol");
        final String host = properties.getProperty("share.host");
        final String port = properties.getProperty("share.port");
        final String context = properties.getProperty("share.context");

        return protocol + "://" + host + ":" + port + "/" + context;
    }

    /**
     * The link targets the document-details page of the site that holds the node, with the full
     * node reference as the query parameter.
     */
    private String getDocDetailsUrl(NodeRef docRef) {
        final String siteShortName = siteService.getSiteShortName(docRef);

        return shareUrl + "/page/site/" + siteShortName + "/document-details?nodeRef=" + docRef.toString();
    }
    
    private void sendNotificationForDocument(NodeRef expiring, String pretext, boolean validUntilFurtherNotice, boolean isApproved) {
        // The body starts with the pretext and a colon, then the document name and the link, each
        // on its own line. The same pretext is also used as the mail subject.
        StringBuilder sb = new StringBuilder(pretext).append(':').append(NEWLINE);
        
        String docName = (String) nodeService.getProperty(expiring, ContentModel.PROP_NAME);
        sb.append(docName).append(NEWLINE);
        sb.append("Link: ").append(getDocDetailsUrl(expiring));
        
        List<AssociationRef> authors = nodeService.getTargetAssocs(expiring, QMSModel.ASSOC_AUTHORS);
        List<AssociationRef> owners = nodeService.getTargetAssocs(expiring, QMSModel.ASSOC_OWNEDBYUSER);
        
        // The set merges authors and owners, so a user who is both gets a single mail.
        HashSet<NodeRef> authorsAndOwners = new HashSet<NodeRef>();
        
        for (AssociationRef authorRef : authors) {
            authorsAndOwners.add(authorRef.getTargetRef());
        }
        for (AssociationRef ownerRef : owners) {
            authorsAndOwners.add(ownerRef.getTargetRef());
        }
        
        // Approved and valid until further notice gets the validity note. Not approved gets the
        // not-approved note. Approved without that flag gets no extra line.
        if (validUntilFurtherNotice && isApproved) {
        	sb.append(NEWLINE).append(I18NUtil.getMessage("qms.expired.mail.validuntilfurthernotice"));
        } else if (!isApproved) {
        	sb.append(NEWLINE).append(I18NUtil.getMessage("qms.expired.mail.notapproved"));
        }
        sendEmailsForTargets(expiring, pretext, sb, authorsAndOwners);
    }
    
    /**
     * Every recipient gets the same body. A failure for one recipient is handled inside sendEmail
     * and does not stop the others.
     */
    private void sendEmailsForTargets(NodeRef expiring, String subject, StringBuilder sb, Collection<NodeRef> recipients) {
        for (NodeRef recipientRef : recipients) {
            sendEmail(expiring, subject, sb, recipientRef);
        }
    }

    private void sendEmail(NodeRef expiring, String subject, StringBuilder sb, NodeRef recipientRef) {
        String recipient = "";
        try {
            recipient = (String) nodeService.getProperty(recipientRef, ContentModel.PROP_EMAIL);
            
            // A null, empty or whitespace-only address skips the user without raising an error.
            if (StringUtils.isEmpty(StringUtils.trim(recipient))) {
                LOG.info("Skipping user with no email, user ref.: " + recipientRef);
                return;
            }

            ActionService actionService = serviceRegistry.getActionService();
            // The repository's "mail" action is configured with subject, to, from and text, then
            // executed against the document node.
            Action mailAction = actionService.createAction("mail");
            mailAction.setParameterValue("subject", subject);
            mailAction.setParameterValue("to", recipient);
            mailAction.setParameterValue("from", fromEmail);
            mailAction.setParameterValue("text", sb.toString());

            actionService.executeAction(mailAction, expiring);
            LOG.info("send email to "+recipient);
        } catch (Exception e) {
            // The full stack trace is logged only when trace logging is on; otherwise only the
            // exception message is logged.
            if (LOG.isTraceEnabled()) {
                LOG.error("Could not send mail to " + recipient, e);
            } else {
                LOG.error("Could not send mail to " + recipient + " - message: " + e.getMessage());
            }
        }
    }

    /**
     * Appends one line per association target, made of the given title followed by the user's full
     * name.
     */
    private void extractFirstInfo(StringBuilder sb, List<AssociationRef> authors, final String userTitle) {
        for (AssociationRef author : authors) {
            sb.append(NEWLINE).append(userTitle).append(getFullname(author.getTargetRef()));
        }
    }

    private String getFullname(NodeRef userNodeRef) {
        String firstName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
        String lastName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);
        // A missing name part is left out. With only a first name there is no trailing space; with
        // only a last name the result starts with a space.
        return (firstName != null ? firstName : "") + (lastName != null ? ' ' + lastName : "");
    }

    /**
     * The state change runs as the system user, so it does not depend on the calling user's
     * permissions on the document.
     */
    protected void expiredDocument(final NodeRef nodeRef) {
    	if (LOG.isDebugEnabled()) {
    		LOG.debug("Start of #expiredDocument()");
    	}
        // The caller's run-as identity is read before the switch; once inside runAs it would
        // report the system user.
        final String currentUser = AuthenticationUtil.getRunAsUser();
        AuthenticationUtil.runAs(new RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                expiredChildDocument(nodeRef, currentUser);
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
    }

    protected void expiredChildDocument(NodeRef nodeRef, String currentUser) {
    	if (LOG.isDebugEnabled()) {
    		LOG.debug("Start of #expiredChildDocument()");
    	}
        // The new state is the localized work-in-progress label, or the raw status value if the
        // bundle has none. This mirrors the approved-label lookup in notifyDoc.
        String inactivated = I18NUtil.getMessage(MetadataConstants.PROP_STATUS.WORK_IN_PROGRESS.getValue());
        if (inactivated == null || inactivated.isEmpty()) {
            inactivated = MetadataConstants.PROP_STATUS.WORK_IN_PROGRESS.getValue();
        }
        expireDoc(inactivated, nodeRef);
        // Approved copies linked from the document get the same state. If one update throws, the
        // remaining copies are not attempted, and the exception reaches the catch in notifyDoc.
        List<AssociationRef> targetList = nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_APPROVED_COPY);
        for( AssociationRef associationRef : targetList )
        {
            expireDoc(inactivated, associationRef.getTargetRef());
        }
    }

    /**
     * Sets the state property in its own new read-write transaction, so each document or copy
     * commits on its own.
     */
    private void expireDoc(final String inactivated, final NodeRef nodeRef)
    {
        RetryingTransactionHelper transactionHelper = transactionService.getRetryingTransactionHelper();
        RetryingTransactionCallback<Void> callback = new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                try {
                	if (LOG.isInfoEnabled()) {
                		LOG.info("Setting document status to [" + inactivated + "]");
                	}
                    // Errors are logged and rethrown, so the document is not stamped and is
                    // handled again on a later run.
                    nodeService.setProperty(nodeRef, QMSModel.PROP_STATE, inactivated);
                } catch (Exception e) {
                    LOG.error("Could not set state of noderef; " + nodeRef + ", message: " + e.getMessage());
                    throw e;
                }
            	
                return null;
            }
        };
        transactionHelper.doInTransaction(callback, false, true);
    }

    @Override
    public List<NodeRef> findExpiredDocuments() {
        return findBasedOnTemplateId("qms.expired.query.template");
        
    }

    /**
     * Runs an Alfresco FTS query against the workspace SpacesStore and returns the matching node
     * references. Query exceptions are not caught here; they go to the caller.
     */
    private List<NodeRef> query(String query) {
        List<NodeRef> docs = new ArrayList<NodeRef>();
        // While the repository is still bootstrapping, an empty list is returned, so callers
        // simply find nothing on that run.
        if (repositoryState.isBootstrapping()) {
            LOG.info("The repsitory server hasn't started yet. We will look for expired contracts later...");
            return docs;
        }
        LOG.info("query:? " + query);
        ResultSet result = null;
        try {
            result = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE,
                    SearchService.LANGUAGE_FTS_ALFRESCO, query);
            if (result == null) {
                LOG.debug("result is null");
            } else {
                LOG.debug("result length: " + result.length());
                docs = result.getNodeRefs();
            }
        }
        finally {
            // The result set is closed even when reading it throws. The node list is taken before
            // the close.
            if (result != null) {
                result.close();
            }
        }
        return docs;
    }

    @Override
    public List<NodeRef> findExpiringDocuments() {
        return findBasedOnTemplateId("qms.expiring.query.template");
    }

    /**
     * Builds the query from a message-bundle template. Every "{0}" in the template is replaced
     * with today's date as four-digit year, two-digit month and two-digit day.
     */
    public List<NodeRef> findBasedOnTemplateId(String queryTemplateId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using template id: " + queryTemplateId);
        }
        // A missing template id or an empty template both give an empty immutable list, so callers
        // must not add to the result.
        if (StringUtils.isEmpty(queryTemplateId)) {
            LOG.fatal("No query Template id given");
            return Collections.emptyList();
        }

        LOG.info("begin query....");
        final String queryTemplate = I18NUtil.getMessage(queryTemplateId);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using template: " + queryTemplate);
        }
        if (StringUtils.isEmpty(queryTemplate)) {
            LOG.error("No query Template for id found: " + queryTemplateId);
            return Collections.emptyList();
        }

        return query(queryTemplate.replace("{0}", sdf.format(new Date())));

    }
}
