package com.rl.alfresco.qms.repo.workflow;

import java.util.ArrayList;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.jbpm.JBPMNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * jBPM action handler that unlocks all items in the workflow package as the admin user
 */
public class UnlockPackageItems extends JBPMSpringActionHandlerBase {

    private static final long serialVersionUID = -2532179424099134550L;
    private static final Logger LOG = Logger.getLogger(UnlockPackageItems.class);
    
	/**
	 * Execute this action handler.
	 * 
	 * @param context
	 *            the execution context of the jBPM process.
	 * @throws Exception
	 *             in case any problem occurs during the process
	 */
	@Override
	public void execute(final ExecutionContext context) throws Exception {
	    // This throws WorkflowException if bpm_package is absent or is not a JBPMNode.
	    JBPMNode bpmPackage = verifyVariable("bpm_package", context, JBPMNode.class);
	    ArrayList<NodeRef> documents = getBpmPackageItems(bpmPackage.getNodeRef());
	    for (final NodeRef nodeRef : documents) {
	        if (LOG.isDebugEnabled()) {
                LOG.debug("Unlocking " + nodeRef);
            }
	        // Each unlock runs as the admin user in its own runAs call. Items locked by other
	        // users can therefore be unlocked, whoever runs the workflow.
	        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
                @Override
                public Void doWork() throws Exception {
                    getServices().getLockService().unlock(nodeRef);
                    return null;
                }
            }, AuthenticationUtil.getAdminUserName());
	    }
	}
}
