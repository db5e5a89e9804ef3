package com.rl.alfresco.qms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.host.Host;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.springframework.context.ConfigurableApplicationContext;

/** Shared support of the tests: one host per JVM, signed-in work in a transaction, people and the host site. */
public final class HostTestSupport {
    private static final AtomicLong COUNTER = new AtomicLong();

    private HostTestSupport() {
    }

    public static ConfigurableApplicationContext ctx() {
        return Host.start();
    }

    public static <T> T bean(String name, Class<T> type) {
        return ctx().getBean(name, type);
    }

    /** Runs the work signed in as the user, in a transaction whose commit behaviours run at its end. */
    public static <T> T asUser(String user, Callable<T> work) {
        RetryingTransactionHelper txn = bean("retryingTransactionHelper", RetryingTransactionHelper.class);
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        try {
            return txn.doInTransaction(work::call);
        } finally {
            AuthenticationUtil.clearCurrentSecurityContext();
        }
    }

    /** A person in the host's People folder. */
    public static NodeRef createPerson(String user, String first, String last, String email) {
        Map<QName, Serializable> props = new HashMap<>();
        props.put(ContentModel.PROP_USERNAME, user);
        props.put(ContentModel.PROP_FIRSTNAME, first);
        props.put(ContentModel.PROP_LASTNAME, last);
        props.put(ContentModel.PROP_EMAIL, email);
        return asUser(AuthenticationUtil.getSystemUserName(), () -> bean("PersonService", PersonService.class).createPerson(props));
    }

    /** The documentLibrary of the host site. */
    public static NodeRef docLib() {
        String shortName = bean("global-properties", Properties.class).getProperty("host.site.shortName");
        NodeRef site = bean("SiteService", SiteService.class).getSite(shortName).getNodeRef();
        return bean("NodeService", NodeService.class).getChildByName(site, ContentModel.ASSOC_CONTAINS, "documentLibrary");
    }

    /** The prefix with a number unique in this JVM. */
    public static String unique(String prefix) {
        return prefix + "-" + COUNTER.incrementAndGet();
    }
}
