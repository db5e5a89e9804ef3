package com.rl.alfresco.qms.repo.workflow.inactivate;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.document.DocumentService;
import com.rl.alfresco.qms.repo.workflow.ActivitiServiceRegistry;

import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.BaseJavaDelegate;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Activiti java delegation to reactivate a document.
 */
public class ReactivateActivitiAction extends BaseJavaDelegate {

    /* Logger */
    private static final Logger LOGGER = Logger.getLogger(ReactivateActivitiAction.class);

    /* Injected services */
    private NodeService nodeService;

    /*
     * (non-Javadoc)
     * @see org.alfresco.repo.workflow.activiti.BaseJavaDelegate#execute(org.activiti.engine.delegate.DelegateExecution)
     */
    @Override
    public void execute(DelegateExecution execution) throws Exception {

        boolean debugging = LOGGER.isDebugEnabled();

        // Reads the workflow package. If the variable is missing, workflowNode is null and the
        // first dereference below fails.
        final ScriptNode workflowNode = (ActivitiScriptNode) execution.getVariable("bpm_package");

        if (debugging) {
            LOGGER.debug("Start of #execute() : workflowNode [" + workflowNode.getId() + "]");
        }

        // Get required services
        nodeService = ActivitiServiceRegistry.getServiceRegistry().getNodeService();
        DocumentService documentService =
                (DocumentService) ActivitiServiceRegistry.getServiceRegistry().getService(
                        QName.createQName(QMSModel.QMS_URI, "qms.documentService"));

        // Get document node reference
        List<ChildAssociationRef> childAssociationRefs =
                AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<List<ChildAssociationRef>>() {
                    // Runs as the system user, so listing the package does not depend on the
                    // permissions of the user completing the task.
                    public List<ChildAssociationRef> doWork() throws Exception {
                        return nodeService.getChildAssocs(workflowNode.getNodeRef(), WorkflowModel.ASSOC_PACKAGE_CONTAINS,
                                RegexQNamePattern.MATCH_ALL);
                    }
                }, AuthenticationUtil.getSystemUserName());

        // Only the last child is kept. With an empty package it stays null.
        NodeRef documentNodeRef = null;
        for (ChildAssociationRef childAssociationRef : childAssociationRefs) {
            documentNodeRef = childAssociationRef.getChildRef();
        }

        // Set document active & move it to its owner
        reactivateDocument(documentNodeRef);
        // Runs after reactivateDocument, so the flag is already false when the document is moved.
        documentService.moveDocumentToOwner(documentNodeRef, false, true);
    }

    /**
     * Marks the given node reference as no longer inactivated and reactivates its approved copies.
     * 
     * @param nodeRef the node reference of the document to set active.
     */
    protected void reactivateDocument(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start of #reactivateDocument()");
        }
        // Not wrapped in runAs, so these writes run as the current run-as user. The inactivate
        // aspect stays on the node; only the flag is cleared.
        nodeService.setProperty(nodeRef, QMSModel.PROP_INACTIVATED, false);
        reactivateChildDocument(nodeRef);
    }

    /**
     * Marks the approved copies as no longer inactivated and sets their status to approved.
     * 
     * @param nodeRef the node reference of the document to set active.
     */
    protected void reactivateChildDocument(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start of #reactivateChildDocument()");
        }

        // Approved copies are the document's target associations, as inactivation finds them
        List<AssociationRef> targetList = nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_APPROVED_COPY);

        // Get approved status
        String approved = I18NUtil.getMessage(MetadataConstants.PROP_STATUS.APPROVED.getValue());
        // Falls back to the raw status value when the message lookup gives nothing.
        if (approved == null || approved.isEmpty()) {
            approved = MetadataConstants.PROP_STATUS.APPROVED.getValue();
        }

        // Inspect all approved copies
        for (AssociationRef associationRef : targetList) {
            NodeRef childNodeRef = associationRef.getTargetRef();

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Executing reactivate action for [" + childNodeRef.getId() + "], setting document status to [" + approved + "]");
            }

            // Each copy keeps its inactivate aspect. The flag is cleared and its state is set to
            // approved, whatever its previous state was.
            nodeService.setProperty(childNodeRef, QMSModel.PROP_INACTIVATED, false);
            nodeService.setProperty(childNodeRef, QMSModel.PROP_STATE, approved);
        }
    }
}
