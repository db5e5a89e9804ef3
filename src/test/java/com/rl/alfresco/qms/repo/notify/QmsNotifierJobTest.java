/*
 * Tests the scheduled notifier job against a running repository. Helpers create people and QMS
 * documents whose reminder or valid-until date lies a given time from now. Each test asks the
 * notifier which documents it finds, then fires the job through the Quartz scheduler until the
 * document carries its stamp property, and reads the mail files the job left in the outbox folder.
 * The job runs on the scheduler's own threads, so run() registers a one-off job listener and waits
 * on a latch for that execution to finish.
 */
package com.rl.alfresco.qms.repo.notify;

import static com.rl.alfresco.qms.HostTestSupport.asUser;
import static com.rl.alfresco.qms.HostTestSupport.bean;
import static com.rl.alfresco.qms.HostTestSupport.createPerson;
import static com.rl.alfresco.qms.HostTestSupport.docLib;
import static com.rl.alfresco.qms.HostTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rl.alfresco.qms.model.QMSModel;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.extensions.surf.util.I18NUtil;

/** The scheduled notifier job mails the authors and owners of expiring and expired documents. */
class QmsNotifierJobTest {
    /**
     * Milliseconds in one day: a date of minus DAY from now lies in the past and counts as due,
     * plus DAY lies in the future.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final NodeService nodeService = bean("NodeService", NodeService.class);
    private final Scheduler scheduler = bean("qms.notifierScheduler", Scheduler.class);
    private final JobDetail job = bean("qms.notifierJobDetail", JobDetail.class);
    /**
     * Taken from the job's data map under "qmsNotifier", so the tests query the same instance the
     * job uses; theJobFailsWithoutItsNotifier covers a job without this entry.
     */
    private final QmsNotifier notifier = (QmsNotifier) job.getJobDataMap().get("qmsNotifier");
    /**
     * Status values come from the localized messages, so state comparisons use whatever text the
     * active locale yields.
     */
    private final String approved = I18NUtil.getMessage("qms.status.approved");
    private final String workInProgress = I18NUtil.getMessage("qms.status.work.in.progress");

    @Test
    void expiringDocumentsMailAuthorsAndOwnersWithAnAddressOnce() throws Exception {
        NodeRef author = person("Anna", true);
        NodeRef owner = person("Otto", true);
        // Has no email address, so linking this person as an author must not produce a mail.
        NodeRef noMail = person("Nils", false);
        // The reminder of due was yesterday, the reminder of notYet is tomorrow, so only due is
        // found.
        NodeRef due = document(author, approved, QMSModel.PROP_REMINDERDATE, -DAY, false);
        NodeRef notYet = document(author, approved, QMSModel.PROP_REMINDERDATE, DAY, false);
        asUser(user(author), () -> {
            nodeService.createAssociation(due, noMail, QMSModel.ASSOC_AUTHORS);
            return nodeService.createAssociation(due, owner, QMSModel.ASSOC_OWNEDBYUSER);
        });
        // Captured before the job runs, so that after the run the test can check the reminder did
        // not change the modified date.
        Serializable modified = nodeService.getProperty(due, ContentModel.PROP_MODIFIED);
        List<NodeRef> found = notifier.findExpiringDocuments();
        assertTrue(found.contains(due));
        assertFalse(found.contains(notYet));

        runUntilStamped(due, QMSModel.PROP_REMINDED_DATE);
        // One more run after the stamp must not throw, and since the mails are counted afterwards,
        // it must not send a second mail for the same document.
        assertNull(run(job));

        List<String> mails = mails(due);
        // The first line of each mail is its To header; sorting makes the check independent of
        // send order, and only two entries means the address-less author got nothing.
        assertEquals(List.of("To: " + user(author) + "@example.com", "To: " + user(owner) + "@example.com"),
                mails.stream().map(mail -> mail.split("\n")[0]).sorted().collect(Collectors.toList()));
        assertTrue(mails.get(0).contains("Subject: " + I18NUtil.getMessage("qms.expiring.mail.pretext") + "\n"));
        assertTrue(mails.get(0).contains("From: noreply@example.com\n"));
        // The document name appears in the body between carriage returns.
        assertTrue(mails.get(0).contains("\r" + nodeService.getProperty(due, ContentModel.PROP_NAME) + "\r"));
        assertTrue(mails.get(0).contains("Link: http://localhost:8080/share/page/site/qms/document-details?nodeRef=" + due));
        assertEquals(modified, nodeService.getProperty(due, ContentModel.PROP_MODIFIED));
        assertEquals(approved, nodeService.getProperty(due, QMSModel.PROP_STATE));
        assertTrue(mails(notYet).isEmpty());
    }

    @Test
    void expiredDocumentsAreMailedAndApprovedOnesGoBackToWorkInProgress() throws Exception {
        NodeRef author = person("Eva", true);
        NodeRef expired = document(author, approved, QMSModel.PROP_VALIDUNTIL, -DAY, false);
        // Same past date as expired, but flagged valid until further notice.
        NodeRef furtherNotice = document(author, approved, QMSModel.PROP_VALIDUNTIL, -DAY, true);
        // Expired but still in work in progress, to get the not-approved text.
        NodeRef draft = document(author, workInProgress, QMSModel.PROP_VALIDUNTIL, -DAY, false);
        // Becomes the approved copy of expired; it is excluded from the search and must not be
        // mailed itself.
        NodeRef copy = document(author, approved, QMSModel.PROP_VALIDUNTIL, -DAY, false);
        asUser(user(author), () -> {
            nodeService.addAspect(copy, QMSModel.ASPECT_APPROVED_COPY, null);
            return nodeService.createAssociation(expired, copy, QMSModel.ASSOC_APPROVED_COPY);
        });
        List<NodeRef> found = notifier.findExpiredDocuments();
        assertTrue(found.containsAll(List.of(expired, furtherNotice, draft)));
        assertFalse(found.contains(copy));

        // Each of the three documents gets its own runs until it carries the invalidated stamp.
        for (NodeRef document : List.of(expired, furtherNotice, draft)) {
            runUntilStamped(document, QMSModel.PROP_INVALIDATED_DATE);
        }

        // An expired approved document and its approved copy both fall back to work in progress,
        // while the until-further-notice one keeps its approved state.
        assertEquals(workInProgress, nodeService.getProperty(expired, QMSModel.PROP_STATE));
        assertEquals(workInProgress, nodeService.getProperty(copy, QMSModel.PROP_STATE));
        assertTrue(mails(copy).isEmpty());
        assertEquals(approved, nodeService.getProperty(furtherNotice, QMSModel.PROP_STATE));
        String expiredMail = mails(expired).get(0);
        assertTrue(expiredMail.contains("Subject: " + I18NUtil.getMessage("qms.expired.mail.pretext") + "\n"));
        // Only the until-further-notice and the not-approved mails carry their extra text; a plain
        // expired mail has neither.
        assertFalse(expiredMail.contains(I18NUtil.getMessage("qms.expired.mail.validuntilfurthernotice")));
        assertFalse(expiredMail.contains(I18NUtil.getMessage("qms.expired.mail.notapproved")));
        assertTrue(mails(furtherNotice).get(0).contains(I18NUtil.getMessage("qms.expired.mail.validuntilfurthernotice")));
        assertTrue(mails(draft).get(0).contains(I18NUtil.getMessage("qms.expired.mail.notapproved")));
    }

    @Test
    void theJobFailsWithoutItsNotifier() throws Exception {
        // A copy of the real job with an empty data map; it must be durable because Quartz only
        // stores a job without a trigger when it is durable.
        JobDetail withoutNotifier = job.getJobBuilder().withIdentity(unique("noNotifier")).setJobData(new JobDataMap()).storeDurably().build();
        scheduler.addJob(withoutNotifier, false);
        try {
            assertEquals("Missing job data: qmsNotifier", run(withoutNotifier).getMessage());
        } finally {
            // Deleted in finally so the extra job does not stay on the shared scheduler.
            scheduler.deleteJob(withoutNotifier.getKey());
        }
    }

    @Test
    void theTriggerFiresTheJobEveryFiveMinutesByDefault() throws Exception {
        Trigger trigger = scheduler.getTrigger(TriggerKey.triggerKey("qms.notifierTrigger"));
        // getFireTimeAfter only computes times without firing, so two consecutive fire times give
        // the interval: 300000 ms, five minutes.
        Date next = trigger.getFireTimeAfter(new Date());
        assertEquals(job.getKey(), trigger.getJobKey());
        assertEquals(5 * 60 * 1000L, trigger.getFireTimeAfter(next).getTime() - next.getTime());
    }

    /** Fires the job on the scheduler, as its trigger does, and answers what the job threw (null when nothing). */
    private JobExecutionException run(JobDetail detail) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JobExecutionException> thrown = new AtomicReference<>();
        // Listeners are registered by name, so a unique one keeps runs from replacing each other's
        // listener.
        String listener = unique("listener");
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return listener;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
                // The exception is null when the job finished without throwing.
                thrown.set(exception);
                done.countDown();
            }
        }, KeyMatcher.keyEquals(detail.getKey()));
        try {
            // The listener is added before triggering, so it cannot miss the execution.
            scheduler.triggerJob(detail.getKey());
            // Fails the test if the job has not finished within 30 seconds.
            assertTrue(done.await(30, TimeUnit.SECONDS));
            return thrown.get();
        } finally {
            // Removed in finally so listeners do not accumulate on the shared scheduler.
            scheduler.getListenerManager().removeJobListener(listener);
        }
    }

    /** Each run handles one document per query, so the job runs until the document is stamped. */
    private void runUntilStamped(NodeRef document, QName stamp) throws Exception {
        // At most 50 runs, stopping as soon as the stamp property is set; each run must finish
        // without an exception.
        for (int i = 0; i < 50 && nodeService.getProperty(document, stamp) == null; i++) {
            assertNull(run(job));
        }
        assertNotNull(nodeService.getProperty(document, stamp));
    }

    private NodeRef person(String first, boolean withEmail) {
        String user = unique(first.toLowerCase());
        // The address is the unique user name at example.com, or none at all when withEmail is
        // false.
        return createPerson(user, first, "Test", withEmail ? user + "@example.com" : null);
    }

    private String user(NodeRef person) {
        return (String) nodeService.getProperty(person, ContentModel.PROP_USERNAME);
    }

    /** A QMS document made by the user, then given its state and a lifecycle date the given time from now. */
    private NodeRef document(NodeRef creator, String state, QName dateProperty, long fromNow, boolean untilFurtherNotice) {
        String user = user(creator);
        // Created as the user, so the user is the creator and appears as its author.
        NodeRef document = asUser(user, () -> {
            String name = unique("Notified") + ".txt";
            return nodeService.createNode(docLib(), ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.CM, name), QMSModel.TYPE_DOCUMENT,
                    Map.<QName, Serializable>of(ContentModel.PROP_NAME, name)).getChildRef();
        });
        asUser(user, () -> {
            nodeService.setProperty(document, QMSModel.PROP_STATE, state);
            nodeService.setProperty(document, QMSModel.PROP_VALIDUNTILFURTHERNOTICE, untilFurtherNotice);
            // fromNow is added to the current time, so -DAY yields yesterday and DAY tomorrow.
            nodeService.setProperty(document, dateProperty, new Date(System.currentTimeMillis() + fromNow));
            return null;
        });
        return document;
    }

    /** The outbox messages about the document: those whose link names its node. */
    private List<String> mails(NodeRef document) throws IOException {
        // The outbox is the folder named by host.mail.outbox inside the system temp directory.
        Path outbox = Paths.get(System.getProperty("java.io.tmpdir"))
                .resolve(bean("global-properties", Properties.class).getProperty("host.mail.outbox"));
        try (Stream<Path> files = Files.list(outbox)) {
            return files.map(file -> {
                try {
                    return Files.readString(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).filter(mail -> mail.contains("nodeRef=" + document)).collect(Collectors.toList());
        }
    }
}
