/*
 * Wraps an Activiti workflow instance as an inactivation facade. The constructor passes the
 * INACTIVATE type, the instance and the services straight to WorkflowInstanceFacadeBase, and the
 * only behaviour added here is the comment used on cancellation.
 */
package com.rl.alfresco.qms.repo.workflow.inactivate;

import com.rl.alfresco.qms.repo.comments.Comment;
import com.rl.alfresco.qms.repo.comments.CommentingService;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacade;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacadeBase;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.springframework.extensions.surf.util.I18NUtil;

public class InactivateInstance extends WorkflowInstanceFacadeBase {

    /**
     * These are message keys, not text; I18NUtil resolves them for the current locale each time a
     * cancel comment is built.
     */
    private static final String CANCEL_INACTIVATE_TITLE = "comment.inactivate.cancel.title";
    private static final String CANCEL_INACTIVATE_MESSAGE = "comment.inactivate.cancel.message";

    public InactivateInstance(
            WorkflowInstance instance, 
            CommentingService commentingService, 
            ServiceRegistry serviceRegistry) {
        super(WorkflowInstanceFacade.InstanceType.INACTIVATE, instance, commentingService, serviceRegistry);
    }
    
    @Override
    protected Comment createCancelComment() {
        // Title and message are looked up on every call, so the comment follows the locale in
        // effect when the workflow is cancelled.
        return new Comment(
                I18NUtil.getMessage(CANCEL_INACTIVATE_TITLE),
                I18NUtil.getMessage(CANCEL_INACTIVATE_MESSAGE));
    }

}
