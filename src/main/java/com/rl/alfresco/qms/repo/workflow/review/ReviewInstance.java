/*
 * Represents a workflow instance as a review-type facade. The inherited base class supplies the
 * shared facade behaviour, and this class adds only the localized comment recorded when a review
 * is cancelled.
 */
package com.rl.alfresco.qms.repo.workflow.review;

import com.rl.alfresco.qms.repo.comments.Comment;
import com.rl.alfresco.qms.repo.comments.CommentingService;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacade;
import com.rl.alfresco.qms.repo.workflow.WorkflowInstanceFacadeBase;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.springframework.extensions.surf.util.I18NUtil;

public class ReviewInstance extends WorkflowInstanceFacadeBase {

	private static final String CANCEL_REVIEW_TITLE = "comment.review.cancel.title";
	private static final String CANCEL_REVIEW_MESSAGE = "comment.review.cancel.message";

	public ReviewInstance(WorkflowInstance instance, CommentingService commentingService, ServiceRegistry serviceRegistry) {
		// Tags the facade as REVIEW and hands the commenting and service dependencies to the base
		// constructor.
		super(WorkflowInstanceFacade.InstanceType.REVIEW, instance, commentingService, serviceRegistry);
	}

	@Override
	protected Comment createCancelComment() {
		// Title and message are looked up from the message bundle on each call, so the current
		// thread's locale applies.
		return new Comment(I18NUtil.getMessage(CANCEL_REVIEW_TITLE),
				I18NUtil.getMessage(CANCEL_REVIEW_MESSAGE));
	}

}
