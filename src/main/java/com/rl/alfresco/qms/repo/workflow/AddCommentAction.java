/*
 * Runs as an Activiti service task that adds a comment to each document in the bpm_package through
 * the CommentingService. The wfComment expression names a comment type. Most types map to a fixed
 * CommentType, while REVIEW-COMMENT posts the free text from the bpmComment expression. The
 * service is looked up from the registry on each run, items are handled as the system user, and
 * userOk is set to true at the end.
 */
package com.rl.alfresco.qms.repo.workflow;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.comments.CommentingService;

import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.impl.el.Expression;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.BaseJavaDelegate;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;

public class AddCommentAction extends BaseJavaDelegate {

	/**
	 * These strings must equal the values that the wfComment expression evaluates to; matching is
	 * case-sensitive.
	 */
	private static final String START_REVIEW_TYPE = "START-REVIEW";
	private static final String REVIEW_COMMENT = "REVIEW-COMMENT";
	private static final String END_REVIEW_TYPE = "END-REVIEW";
	private static final String APPROVED_TYPE = "APPROVED";
	private static final String INACTIVATE_TYPE = "INACTIVE";
	private static final String REACTIVATE_TYPE = "REACTIVATE";
	private static final String AUTHOR_INVITED_TYPE = "AUTHOR-INVITED";
	private static final Logger log = Logger.getLogger(AddCommentAction.class);

	private CommentingService commentingService;

	private Expression wfComment;
    private Expression bpmComment;

	private NodeService nodeService;

	@Override
	public void execute(DelegateExecution execution) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Starting to execute AddCommentAction#execute()");
		}

		final ScriptNode workflowNode = (ActivitiScriptNode) execution.getVariable("bpm_package");

		final String commentType = (String) wfComment.getValue(execution);
        // bpmComment is evaluated only for REVIEW-COMMENT, so a task using any other type does not
        // have to set it.
        final String reviewComment = REVIEW_COMMENT.equals(commentType) ? (String) bpmComment.getValue(execution) : null;

        // Looked up by QName in the service registry each time execute runs.
        commentingService = (CommentingService) ActivitiServiceRegistry.getServiceRegistry().getService(QName.createQName(QMSModel.QMS_URI, "qms.commentingService"));

		if (log.isDebugEnabled()) {
			log.debug("execute() : workflowNode [" + workflowNode.getId() + "]");
		}

		nodeService = ActivitiServiceRegistry.getServiceRegistry().getNodeService();

		// Lists the package items as the system user.
		List<ChildAssociationRef> childAssociationRefs = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<List<ChildAssociationRef>>() {
			public List<ChildAssociationRef> doWork() throws Exception {
				return nodeService.getChildAssocs(workflowNode.getNodeRef(), WorkflowModel.ASSOC_PACKAGE_CONTAINS, RegexQNamePattern.MATCH_ALL);
			}
		}, AuthenticationUtil.getSystemUserName());

		for (ChildAssociationRef childAssociationRef : childAssociationRefs) {
			// A final local, so the anonymous class can read it; each item and each run has its own.
			final NodeRef documentNodeRef = childAssociationRef.getChildRef();

			if (log.isDebugEnabled()) {
				log.debug("Executing Add Comment action for " + documentNodeRef);
			}

			AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
				public Object doWork() throws Exception {

					// The type is checked per item inside doWork, so an unknown type throws only
					// when the package has items; an empty package still sets userOk to true.
					if (START_REVIEW_TYPE.equals(commentType)) {
						commentingService.addComment(documentNodeRef,CommentingService.CommentType.STARTREVIEW);
					} else if (END_REVIEW_TYPE.equals(commentType)) {
						commentingService.addComment(documentNodeRef,CommentingService.CommentType.ENDREVIEW);
					} else if (APPROVED_TYPE.equals(commentType)) {
						commentingService.addComment(documentNodeRef,CommentingService.CommentType.APPROVAL);
					} else if (INACTIVATE_TYPE.equals(commentType)) {
						commentingService.addComment(documentNodeRef,CommentingService.CommentType.INACTIVATE);
					} else if (REACTIVATE_TYPE.equals(commentType)) {
						commentingService.addComment(documentNodeRef,CommentingService.CommentType.REACTIVATE);
					} else if (AUTHOR_INVITED_TYPE.equals(commentType)) {
						commentingService.addComment(documentNodeRef,CommentingService.CommentType.AUTHOR_INVITED);
					} else  if (REVIEW_COMMENT.equals(commentType)) {
                        // A null or empty review text adds nothing and raises no error.
                        if (reviewComment != null && !reviewComment.isEmpty()) {
                            commentingService.addComment(documentNodeRef, reviewComment);
                        }
                    } else {
						throw new AlfrescoRuntimeException("Comments of type " + commentType
								+ " is not known");
					}
					return null;
				}
			}, AuthenticationUtil.getSystemUserName());
		}

		execution.setVariable("userOk", true);
	}

}
