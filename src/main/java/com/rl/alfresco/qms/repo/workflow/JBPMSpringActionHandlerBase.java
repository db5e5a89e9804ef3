package com.rl.alfresco.qms.repo.workflow;

import java.util.ArrayList;

import org.alfresco.repo.workflow.jbpm.JBPMSpringActionHandler;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowException;
import org.dom4j.Element;
import org.jbpm.graph.exe.ExecutionContext;
import org.springframework.beans.factory.BeanFactory;

/**
 * Base class for jBPM action handlers that need the Alfresco service registry
 */
public abstract class JBPMSpringActionHandlerBase extends JBPMSpringActionHandler {

    private static final long serialVersionUID = 4112377246936078526L;

    protected ServiceRegistry services;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialiseHandler(BeanFactory factory) {
        // The services are only available after the handler has been initialised. Subclasses must
        // not read them earlier.
        this.setServices(factory.getBean("ServiceRegistry", ServiceRegistry.class));
    }
    
    /**
     * Gets a variable from the process instance and verifies that it exists and is of the specified type
     * 
     * Throws a WorkflowException if not found or the type is incorrect
     * 
     * @param variable String variable name
     * @param executionContext JBPM execution context
     * @param variableClass Class expected variable instance type
     * @return Requested variable
     */
    protected <T> T verifyVariable(String variable, ExecutionContext executionContext, Class<T> variableClass) {
        // A missing variable and a variable of the wrong type both raise WorkflowException. The
        // caller therefore always gets a non-null value of the requested class.
        Object o = executionContext.getVariable(variable);
        if (o == null) {
            throw new WorkflowException("Unable to find the variable " + variable + " in " + executionContext);
        }
        if (!variableClass.isInstance(o)) {
            throw new WorkflowException("Expected variable instance of class " + variableClass + " but was " + o.getClass());
        }
        return variableClass.cast(o);
    }
    
    /**
     * Verifies that the DOM element exists and returns its text contents
     * @param expectedElement String name of element 
     * @param e The DOM element
     * @return Text-content of the DOM element
     */
    protected String verifyElement(String expectedElement, Element e) {
        // A missing element raises WorkflowException. An element that is present returns its
        // trimmed text, which may be empty.
        if(null == e) {
            throw new WorkflowException("Element " + expectedElement + " has not been provided");
        }
        return e == null ? null : e.getTextTrim();
    }

    /**
     * Get the child nodes of the given package node
     *
     * @param documentsContainerRef the node
     * @return the package items
     */
    protected ArrayList<NodeRef> getBpmPackageItems(NodeRef documentsContainerRef) {
        ArrayList<NodeRef> items = new ArrayList<NodeRef>();
        // All child associations of the container are included, whatever their association type.
        for (ChildAssociationRef assocRef : services.getNodeService().getChildAssocs(documentsContainerRef)) {
            items.add(assocRef.getChildRef());
        }
        return items;
    }

    protected void setServices(ServiceRegistry services) {
        this.services = services;
    }

    public ServiceRegistry getServices() {
        return services;
    }    
}
