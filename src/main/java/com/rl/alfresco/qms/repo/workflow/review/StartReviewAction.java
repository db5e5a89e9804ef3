/*
 * A jBPM action handler for starting a review whose execute method does no work on the execution
 * context.
 */
package com.rl.alfresco.qms.repo.workflow.review;

import com.rl.alfresco.qms.repo.workflow.JBPMSpringActionHandlerBase;

import org.jbpm.graph.exe.ExecutionContext;

public class StartReviewAction extends JBPMSpringActionHandlerBase {

	private static final long serialVersionUID = 1141105349835238898L;

	@Override
    public void execute(ExecutionContext executionContext) throws Exception {
    }

}
