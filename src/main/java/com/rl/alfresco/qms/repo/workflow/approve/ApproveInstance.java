/*
 * Wraps an approval workflow instance for the shared workflow facade, passing the APPROVE type
 * with the instance and services to the base class, which does the common work. Its only own
 * behaviour is the comment used when an approval is cancelled.
 */
package com.rl.alfresco.qms.repo.workflow.approve;

import com.rl.alfresco.qms.repo.comments.Comment;
import com.rl.alfresco.qms.repo.comments.CommentingService;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacade;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacadeBase;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.springframework.extensions.surf.util.I18NUtil;

public class ApproveInstance extends WorkflowInstanceFacadeBase {
	private static final String CANCEL_APPROVE_TITLE = "comment.approve.cancel.title";
	private static final String CANCEL_APPROVE_MESSAGE = "comment.approve.cancel.message";

	public ApproveInstance(WorkflowInstance instance, CommentingService commentingService, ServiceRegistry serviceRegistry) {
		super(WorkflowInstanceFacade.InstanceType.APPROVE, instance, commentingService, serviceRegistry);
	}

	@Override
	protected Comment createCancelComment() {
		// Title and message are looked up by key from the localized message bundle each time the
		// comment is built.
		return new Comment(I18NUtil.getMessage(CANCEL_APPROVE_TITLE), I18NUtil.getMessage(CANCEL_APPROVE_MESSAGE));
	}
	
}
