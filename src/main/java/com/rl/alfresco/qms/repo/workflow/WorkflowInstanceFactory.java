/*
 * Turns Alfresco workflow instances into QMS WorkflowInstanceFacade objects by matching the exact
 * workflow definition name, handing each one the shared commenting service and service registry.
 * CancelActiveWorkflowAction obtains this factory from the service registry and calls
 * createInstance for each active workflow of a document, using the facade's type to decide whether
 * to cancel it.
 */
package com.rl.alfresco.qms.repo.workflow;

import com.rl.alfresco.qms.repo.comments.CommentingService;
import com.rl.alfresco.qms.repo.workflow.approve.ApproveInstance;
import com.rl.alfresco.qms.repo.workflow.inactivate.InactivateInstance;
import com.rl.alfresco.qms.repo.workflow.invitecollaborator.InviteCollaboratorInstance;
import com.rl.alfresco.qms.repo.workflow.review.ReviewInstance;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.workflow.WorkflowInstance;

/**
 * Factory for creating QMS related workflow instances from {@link WorkflowInstance} objects
 */
public class WorkflowInstanceFactory {
    /**
     * Definition names as returned by getDefinition().getName(); matching is case-sensitive and
     * includes the engine prefix before the dollar sign.
     */
    private static final String REVIEW_ID = "activiti$reviewWorkflow";
    private static final String APPROVE_ID = "activiti$approveWorkflow";
    private static final String INACTIVATE_ID = "activiti$inactivateWorkflow";
    private static final String REACTIVATE_ID = "activiti$reactivateWorkflow";
    private static final String INVITE_COLLABORATOR_ID = "activiti$inviteCollaboratorWorkflow";
    private final ServiceRegistry serviceRegistry;
    private final CommentingService commentingService;

    /**
     * Constructor
     * 
     * @param serviceRegistry the Alfresco service registry
     * @param commentingService The {@link CommentingService} to use when adding comments
     */
    public WorkflowInstanceFactory(ServiceRegistry serviceRegistry, CommentingService commentingService) {
        this.serviceRegistry = serviceRegistry;
        this.commentingService = commentingService;
    }

    /**
     * Create a {@link WorkflowInstanceFacade} from the given {@link WorkflowInstance}
     * @param instance WorkflowInstance object
     * @return WorkflowInstanceFacade
     */
    public WorkflowInstanceFacade createInstance(WorkflowInstance instance) {
        // Checked in order; the names are distinct, so at most one branch matches.
        if (APPROVE_ID.equals(instance.getDefinition().getName())) {
            return new ApproveInstance(instance, this.commentingService, this.serviceRegistry);
        } else if (REVIEW_ID.equals(instance.getDefinition().getName())) {
            return new ReviewInstance(instance, this.commentingService, this.serviceRegistry);
        } else if (INACTIVATE_ID.equals(instance.getDefinition().getName())) {
            return new InactivateInstance(instance, this.commentingService, this.serviceRegistry);
        } else if (REACTIVATE_ID.equals(instance.getDefinition().getName())) {
            // Reactivate workflows get the same InactivateInstance facade class as inactivate
            // workflows, so both report and cancel alike.
            return new InactivateInstance(instance, this.commentingService, this.serviceRegistry);
        } else if (INVITE_COLLABORATOR_ID.equals(instance.getDefinition().getName())) {
            return new InviteCollaboratorInstance(instance, this.commentingService, this.serviceRegistry);
        } else {
            // Any other definition yields null, which callers must check;
            // CancelActiveWorkflowAction leaves such workflows active.
            return null;
        }
    }
}
