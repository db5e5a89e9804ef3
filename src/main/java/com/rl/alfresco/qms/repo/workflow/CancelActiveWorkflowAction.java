/*
 * Cancels, as an Activiti service task, every active workflow on the documents in the current
 * workflow package whose QMS type differs from the one named by the wfType field, then sets the
 * execution variable userOk to true. execute looks up its services on each call and lists the
 * package children as the system user. It asks WorkflowInstanceFactory to wrap each active
 * workflow of each document in a WorkflowInstanceFacade. Facades whose type differs from the kept
 * type are cancelled, which also comments the cancelled workflow's content, while workflows the
 * factory does not recognise are left running.
 */
package com.rl.alfresco.qms.repo.workflow;

import com.rl.alfresco.qms.model.QMSModel;

import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.impl.el.Expression;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.BaseJavaDelegate;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;

/**
 * Cancels all active workflows for the documents in the workflow package except for the workflow type returned by the
 * 'wfType' expression; if a user has started a review and wants to change it to approve, the review is then cancelled.
 */
public class CancelActiveWorkflowAction extends BaseJavaDelegate {
    private static final Logger LOGGER = Logger.getLogger(CancelActiveWorkflowAction.class);

    /**
     * These three are filled from the service registry at the start of every execute call rather
     * than injected, so they hold values only during and after a call.
     */
    private NodeService nodeService;
    private WorkflowService wfService;
    private WorkflowInstanceFactory workflowInstanceFactory;

    /**
     * Process expression evaluated against the execution; its string value names the InstanceType
     * to keep, matched case-insensitively by findById, e.g. "approve" keeps APPROVE workflows and
     * cancels REVIEW ones.
     */
    private Expression wfType;

    /*
     * (non-Javadoc)
     *
     * @see
     * org.alfresco.repo.workflow.activiti.BaseJavaDelegate#execute(org.activiti
     * .engine.delegate.DelegateExecution)
     */
    @Override
    public void execute(DelegateExecution execution) throws Exception {
        boolean debugging = LOGGER.isDebugEnabled();

        wfService = ActivitiServiceRegistry.getServiceRegistry().getWorkflowService();
        nodeService = ActivitiServiceRegistry.getServiceRegistry().getNodeService();
        workflowInstanceFactory = (WorkflowInstanceFactory) ActivitiServiceRegistry.getServiceRegistry().getService(
                QName.createQName(QMSModel.QMS_URI, "qms.workflowInstanceFactory"));

        final String workflowType = wfType.getValue(execution).toString();
        // The workflow package node; its children are the documents whose other workflows get
        // cancelled.
        final ScriptNode workflowNode = (ActivitiScriptNode) execution.getVariable("bpm_package");

        if (debugging){
            LOGGER.debug("execute() : workflowNode ["+workflowNode.getId()+"] workflow type ["+workflowType+"]");
        }


        // Runs as the system user so the package children are listed regardless of the current
        // user's permissions on them.
        List<ChildAssociationRef> childAssociationRefs = AuthenticationUtil
                .runAs(new AuthenticationUtil.RunAsWork<List<ChildAssociationRef>>() {
                    public List<ChildAssociationRef> doWork() throws Exception {

                        return nodeService.getChildAssocs(workflowNode.getNodeRef(), WorkflowModel.ASSOC_PACKAGE_CONTAINS,
                                RegexQNamePattern.MATCH_ALL);
                    }
                }, AuthenticationUtil.getSystemUserName());

        if (debugging){
            LOGGER.debug("found [" + childAssociationRefs.size() + "] child associations for workflow [" + workflowNode.getNodeRef() + "]");
        }

        WorkflowInstanceFacade.InstanceType typeToKeep = WorkflowInstanceFacade.InstanceType.findById(workflowType);

        for (ChildAssociationRef ref : childAssociationRefs) {
            NodeRef documentNodeRef = ref.getChildRef();
            if (debugging){
                LOGGER.debug("Looking up active workflow instances for document ["
                        + ActivitiServiceRegistry.getServiceRegistry().getFileFolderService().getFileInfo(documentNodeRef)
                        + "]");
            }

            // The true flag restricts the lookup to active workflows, so finished ones are not
            // cancelled again.
            List<WorkflowInstance> activeDocumentWorkflows = wfService.getWorkflowsForContent(documentNodeRef, true);

            for (WorkflowInstance wfi : activeDocumentWorkflows) {
                WorkflowInstanceFacade wfiFacade = workflowInstanceFactory.createInstance(wfi);
                if (debugging){
                    LOGGER.debug("Processing workflow instance " + wfi.getDefinition().getName());
                }
                // createInstance returns null for definitions outside the five QMS names, so those
                // workflows are skipped rather than cancelled.
                if (wfiFacade != null) {
                    if (debugging){
                        LOGGER.debug("WF instance type: " + wfiFacade.getId());
                    }
                    if (!typeToKeep.equals(wfiFacade.getId())) {
                        if (debugging){
                            LOGGER.debug("Cancelling workflow instance" + wfi);
                        }
                        // The returned still-active flag is ignored; a cancel that leaves the
                        // workflow active only means no comment is added.
                        wfiFacade.cancel();
                    }
                }
            }
        }

        if (debugging){
            LOGGER.debug("setting execution variable 'userOk' to [true]");
        }
        // Reached only when every lookup and cancel above completed without throwing.
        execution.setVariable("userOk", true);
    }

}
