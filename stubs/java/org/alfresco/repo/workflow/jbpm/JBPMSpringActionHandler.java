// Stand-in for the Alfresco host: a jBPM action handler that is handed the host's bean factory before it runs.
package org.alfresco.repo.workflow.jbpm;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.springframework.beans.factory.BeanFactory;

public abstract class JBPMSpringActionHandler implements ActionHandler {
    private static final long serialVersionUID = 1L;
    private static volatile BeanFactory beanFactory;

    /** The host sets its bean factory here at start. */
    public static void setBeanFactory(BeanFactory factory) {
        beanFactory = factory;
    }

    protected JBPMSpringActionHandler() {
        if (beanFactory != null) {
            initialiseHandler(beanFactory);
        }
    }

    protected abstract void initialiseHandler(BeanFactory factory);

    @Override
    public abstract void execute(ExecutionContext executionContext) throws Exception;
}
