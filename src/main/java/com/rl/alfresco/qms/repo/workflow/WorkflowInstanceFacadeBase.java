package com.rl.alfresco.qms.repo.workflow;

import com.rl.alfresco.qms.repo.comments.Comment;
import com.rl.alfresco.qms.repo.comments.CommentingService;

import java.util.ArrayList;

import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;

/**
 * Abstract implementation of {@link WorkflowInstanceFacade} to implement {@link WorkflowInstanceFacade}#cancel
 */
public abstract class WorkflowInstanceFacadeBase implements WorkflowInstanceFacade {
    
    private static final Logger LOG = Logger.getLogger(WorkflowInstanceFacadeBase.class);
    
    /**
     * This field is not final because cancel replaces it with the instance returned by the
     * workflow service.
     */
    private WorkflowInstance instance;
    private final WorkflowService wfService;
    private final NodeService nodeService;
    private final CommentingService commentingService;
    private final InstanceType type;

    /**
     * Constructor
     * @param type The workflow's instance type 
     * @param instance the workflow instance
     * @param commentingService the Commenting service
     * @param serviceRegistry the alfresco service registry
     */
    public WorkflowInstanceFacadeBase(InstanceType type, WorkflowInstance instance, CommentingService commentingService, ServiceRegistry serviceRegistry) {
        this.type = type;
        this.instance = instance;
        this.wfService = serviceRegistry.getWorkflowService();
        this.nodeService = serviceRegistry.getNodeService();
        this.commentingService = commentingService;
    }

    /* (non-Javadoc)
     * @see com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacade#cancel()
     */
    public boolean cancel(){
        if (LOG.isDebugEnabled()){
            LOG.debug("Cancelling workflow " + instance);
        }
        // The package items are collected before cancelling, while the instance still refers to
        // the running workflow. The comment can then be added to each item afterwards.
        ArrayList<NodeRef> workflowContent = getWorkflowContent();
        // Later checks of isActive read the returned instance, so they reflect the state after the
        // cancel request.
        instance = wfService.cancelWorkflow(instance.getId());
        if (!instance.isActive()) {
            //Add a comment if the cancelling was actually successful.
            Comment c = this.createCancelComment();
            for (NodeRef nodeRef : workflowContent) {
                commentingService.addComment(nodeRef, c);
            }
        }
        // This returns true only when the workflow is still active, meaning the cancel did not
        // take effect. In that case no comment was added.
        return instance.isActive();
    }

    @Override
    public InstanceType getId() {
        return this.type;
    }

    /**
     * Create a comment for the cancellation of this workflow
     * @return Comment
     */
    protected abstract Comment createCancelComment();
    
    /**
     * Get the workflow package items -- i.e. content
     * @return list of {@link NodeRef}
     */
    private ArrayList<NodeRef> getWorkflowContent() {
        // The initial capacity of 1 is only a starting size, and the list grows as items are
        // added.
        ArrayList<NodeRef> content = new ArrayList<NodeRef>(1);
        for (ChildAssociationRef assocRef : nodeService.getChildAssocs(instance.getWorkflowPackage(), WorkflowModel.ASSOC_PACKAGE_CONTAINS, RegexQNamePattern.MATCH_ALL)) {
            content.add(assocRef.getChildRef());
        }
        return content;
    }    
}
