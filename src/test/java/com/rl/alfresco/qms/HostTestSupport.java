/*
 * Test helpers that every test class imports statically to reach the running host and build
 * fixtures. Each bean lookup goes through ctx(), so any helper call first asks Host.start() for
 * the context. Fixture builders wrap their repository writes in asUser, which signs in, runs one
 * retrying transaction and then clears the security context. The fixtures all depend on docLib():
 * createTemplate needs a "Templates" folder already inside it, and createDocument puts new nodes
 * straight into it. unique() hands out JVM-wide numbered names, so tests sharing the one
 * repository never clash on user names, node names or template ids.
 */
package com.rl.alfresco.qms;

import com.rl.alfresco.qms.model.QMSModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.host.Host;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.springframework.context.ConfigurableApplicationContext;

/** Shared support of the tests: one host per JVM, signed-in work in a transaction, people and the host site. */
public final class HostTestSupport {
    /**
     * Shared by all callers of unique(), so numbering keeps rising across test classes in the same
     * JVM.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    private HostTestSupport() {
    }

    /**
     * Every helper calls this rather than caching the context, so the host is reached through
     * Host.start() on each lookup.
     */
    public static ConfigurableApplicationContext ctx() {
        return Host.start();
    }

    public static <T> T bean(String name, Class<T> type) {
        return ctx().getBean(name, type);
    }

    /** Runs the work signed in as the user, in a transaction whose commit behaviours run at its end. */
    public static <T> T asUser(String user, Callable<T> work) {
        // Looked up before signing in, so a failed lookup leaves no authentication behind.
        RetryingTransactionHelper txn = bean("retryingTransactionHelper", RetryingTransactionHelper.class);
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        try {
            // The Callable is adapted to the helper's callback, so checked exceptions from the
            // work go through the helper's own handling, and the transaction's commit-time
            // behaviours fire before this returns.
            return txn.doInTransaction(work::call);
        } finally {
            // Cleared in finally, so a failing work does not leave the next test running as this
            // user.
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
        // Runs as the system user, because the test users being created have no right to add
        // people.
        return asUser(AuthenticationUtil.getSystemUserName(), () -> bean("PersonService", PersonService.class).createPerson(props));
    }

    /** The documentLibrary of the host site. */
    public static NodeRef docLib() {
        // The site short name comes from the host's global properties rather than being fixed
        // here, and the other helpers depend on this folder.
        String shortName = bean("global-properties", Properties.class).getProperty("host.site.shortName");
        NodeRef site = bean("SiteService", SiteService.class).getSite(shortName).getNodeRef();
        return bean("NodeService", NodeService.class).getChildByName(site, ContentModel.ASSOC_CONTAINS, "documentLibrary");
    }

    /** The prefix with a number unique in this JVM. */
    public static String unique(String prefix) {
        // Returns, for example, "tpl-1" on the first call in the JVM and "tpl-2" on the next,
        // whatever prefix each call uses.
        return prefix + "-" + COUNTER.incrementAndGet();
    }

    /** A template in the site's templates folder, plain text, for the document type. */
    public static String createTemplate(String documentType, String text) {
        // The id doubles as the start of the node name, so two templates never share a name in the
        // folder.
        String templateId = unique("tpl");
        FileFolderService fileFolderService = bean("FileFolderService", FileFolderService.class);
        return asUser(AuthenticationUtil.getAdminUserName(), () -> {
            // Expects the bootstrap to have made a "Templates" folder; the search gives null
            // otherwise, and the create on the next line would then fail.
            NodeRef templates = fileFolderService.searchSimple(docLib(), "Templates");
            NodeRef template = fileFolderService.create(templates, templateId + " template", ContentModel.TYPE_CONTENT).getNodeRef();
            Map<QName, Serializable> props = new HashMap<>();
            props.put(QMSModel.PROP_TEMPLATEID, templateId);
            // The applicable types property gets a one-entry list holding only the given type.
            props.put(QMSModel.PROP_APPLICABLE_TYPES, new ArrayList<>(List.of(documentType)));
            bean("NodeService", NodeService.class).addAspect(template, QMSModel.ASPECT_QMSTEMPLATE, props);
            // The writer is opened with update true, so the text becomes the node's stored content
            // when putContent finishes.
            ContentWriter writer = bean("ContentService", ContentService.class).getWriter(template, ContentModel.PROP_CONTENT, true);
            writer.setMimetype("text/plain");
            writer.setEncoding("UTF-8");
            writer.putContent(text);
            return templateId;
        });
    }

    /** A document created by the user in the document library, as a user would, with the given owner. */
    public static NodeRef createDocument(String user, QName type, Map<QName, Serializable> props, NodeRef owner) {
        NodeService nodeService = bean("NodeService", NodeService.class);
        return asUser(user, () -> {
            // The association's local name is built from the name property, which the caller must
            // supply as a String; createValidLocalName turns it into a legal QName part.
            NodeRef doc = nodeService.createNode(docLib(), ContentModel.ASSOC_CONTAINS,
                    QName.createQName(QMSModel.QMS_URI, QName.createValidLocalName((String) props.get(ContentModel.PROP_NAME))), type, props).getChildRef();
            // A null owner means the node stays where it was created, as a document created
            // without an owner would.
            if (owner != null) {
                // Made in the same transaction as the node, so commit behaviours see the document
                // already owned.
                nodeService.createAssociation(doc, owner, QMSModel.ASSOC_OWNEDBYUSER);
            }
            return doc;
        });
    }

    /** Properties with the name. */
    public static Map<QName, Serializable> named(String name) {
        // A mutable map, so tests can add further properties before creating the document.
        Map<QName, Serializable> props = new HashMap<>();
        props.put(ContentModel.PROP_NAME, name);
        return props;
    }
}
