/*
 * Quartz job that reads a notifier from its job data map and runs two passes, expiring documents
 * first and then expired ones, each as the system user. Each pass asks the notifier for its
 * documents, logs how many it found, and hands that same list to the matching handler. The passes
 * run one after the other in separate runAs calls, so if the first pass throws, the second never
 * starts.
 */
package com.rl.alfresco.qms.repo.notify;

import java.util.List;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QmsNotifierJob implements Job {
    private static Logger LOG = Logger.getLogger(QmsNotifierJob.class);

    public void execute(final JobExecutionContext context) throws JobExecutionException {
        LOG.debug("QmsNotifierJob...");

        // If the job data has no qmsNotifier entry, the job fails with a JobExecutionException
        // before any lookup runs.
        final QmsNotifier qmsNotifier = getRequiredQuartzJobParameter(context, "qmsNotifier",
                QmsNotifier.class);

        // Find QMS documents that are about to expire and hand them
        // to the notifier, running as the system user
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                List<NodeRef> expiringDocs = qmsNotifier.findExpiringDocuments();

                // The guard skips building the count message when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                            "Looking for expiring QMS documents (found: " + CollectionUtils.size(expiringDocs)
                                    + ")");
                }

                // The handler gets the finder's list exactly as it was returned.
                qmsNotifier.handleExpiring(expiringDocs);

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Find QMS documents that have expired and hand them
        // to the notifier, running as the system user
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                List<NodeRef> expiredDocs = qmsNotifier.findExpiredDocuments();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Looking for expired QMS documents (found: " + CollectionUtils.size(expiredDocs)
                            + ")");
                }

                qmsNotifier.handleExpired(expiredDocs);

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
    }

    @SuppressWarnings("unchecked")
    private <T> T getRequiredQuartzJobParameter(final JobExecutionContext context, final String dataKey,
            final Class<T> requiredClass) throws JobExecutionException {
        // Here requiredClass only fixes T for the compiler, so a value of another type is not
        // rejected here. It fails instead with a ClassCastException where the caller assigns it.
        final T result = (T) context.getJobDetail().getJobDataMap().get(dataKey);
        if (result == null) {
            LOG.error(" Did not retrieve required service for quartz job: " + dataKey);
            throw new JobExecutionException("Missing job data: " + dataKey);
        }

        return result;
    }

}
