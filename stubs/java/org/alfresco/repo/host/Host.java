// Stand-in for the Alfresco host: starts the host context with the modules once per JVM.
package org.alfresco.repo.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.alfresco.repo.admin.RepositoryState;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.jbpm.JBPMSpringActionHandler;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class Host {
    public static final String CONTEXT = "classpath:host/host-context.xml";
    public static final String PROPERTIES = "host/host.properties";

    private static ConfigurableApplicationContext context;

    private Host() {
    }

    /** Starts the host (later calls answer the same context): refresh, then the patches, then bootstrapping ends. */
    public static synchronized ConfigurableApplicationContext start() {
        if (context == null) {
            ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] {CONTEXT}, false);
            JBPMSpringActionHandler.setBeanFactory(ctx);
            ctx.refresh();
            ctx.registerShutdownHook();
            RetryingTransactionHelper txn = ctx.getBean("retryingTransactionHelper", RetryingTransactionHelper.class);
            for (AbstractPatch patch : ctx.getBeansOfType(AbstractPatch.class).values()) {
                txn.doInTransaction(patch::apply);
            }
            ctx.getBean("repositoryState", RepositoryState.class).setBootstrapping(false);
            context = ctx;
        }
        return context;
    }

    /** The host settings; a system property of the same name wins. */
    public static Properties loadProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(PROPERTIES)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            String override = System.getProperty(name);
            if (override != null) {
                properties.setProperty(name, override);
            }
        }
        return properties;
    }
}
