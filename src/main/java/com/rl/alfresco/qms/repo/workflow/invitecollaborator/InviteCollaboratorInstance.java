/*
 * Wraps an Activiti workflow instance as a collaborator-invitation facade. Everything except the
 * cancel comment comes from WorkflowInstanceFacadeBase, which receives the INVITE_COLLABORATOR
 * type, the instance and the services from the constructor.
 */
package com.rl.alfresco.qms.repo.workflow.invitecollaborator;

import com.rl.alfresco.qms.repo.comments.Comment;
import com.rl.alfresco.qms.repo.comments.CommentingService;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacade;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacadeBase;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.springframework.extensions.surf.util.I18NUtil;

public class InviteCollaboratorInstance extends WorkflowInstanceFacadeBase {

    /**
     * These are resource-bundle keys, not text; the title and message shown on cancellation are
     * resolved from them when the comment is built.
     */
    private static final String CANCEL_INVITECOLLABORATOR_TITLE = "comment.invitecollaborator.cancel.title";
    private static final String CANCEL_INVITECOLLABORATOR_MESSAGE = "comment.invitecollaborator.cancel.message";

    public InviteCollaboratorInstance(
            WorkflowInstance instance, 
            CommentingService commentingService, 
            ServiceRegistry serviceRegistry) {
        // Only this type constant tells this facade apart from the inactivation one, which has the
        // same base and constructor shape.
        super(WorkflowInstanceFacade.InstanceType.INVITE_COLLABORATOR, instance, commentingService, serviceRegistry);
    }
    
    @Override
    protected Comment createCancelComment() {
        // A new Comment is built on each call, with both strings localized for the current
        // thread's locale.
        return new Comment(
                I18NUtil.getMessage(CANCEL_INVITECOLLABORATOR_TITLE),
                I18NUtil.getMessage(CANCEL_INVITECOLLABORATOR_MESSAGE));        
    }

}
