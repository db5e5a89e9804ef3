package com.rl.alfresco.qms.repo.workflow.inactivate;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.document.DocumentService;
import com.rl.alfresco.qms.repo.workflow.ActivitiServiceRegistry;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Activiti java delegation to inactivate a document.
 */
public class InactivateActivitiAction extends BaseJavaDelegate {

    /* Logger */
    private static final Logger LOGGER = Logger.getLogger(InactivateActivitiAction.class);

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

        // Inactivate document and move it to its owner
        inactivateDocument(documentNodeRef);
        // Runs after inactivateDocument, so the document already carries the inactivate aspect
        // when it is moved.
        documentService.moveDocumentToOwner(documentNodeRef, true, false);
    }

    /**
     * Applies the inactivate aspect to the given node reference and updates its related properties.
     * The aspect is added as the system user, as is the update of the approved copies.
     * 
     * @param nodeRef the node reference of the document to inactivate.
     */
    protected void inactivateDocument(final NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start of #inactivateDocument()");
        }

        // Captured before the runAs block, because inside it the run-as user is the system user.
        // This way PROP_INACTIVATEDBY records the real user, not the system account.
        final String currentUser = AuthenticationUtil.getRunAsUser();

        // The map is final so the anonymous RunAsWork can read it. The document and its copies
        // each get their own Date.
        final Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(QMSModel.PROP_INACTIVATED, true);
        props.put(QMSModel.PROP_INACTIVATEDBY, currentUser);
        props.put(QMSModel.PROP_INACTIVATEDDATE, new Date());

        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                // The aspect and its properties are applied in one call.
                nodeService.addAspect(nodeRef, QMSModel.ASPECT_INACTIVATE, props);
                // Called inside the same system run-as, so the approved copies are also updated as
                // the system user.
                inactivateChildDocument(nodeRef, currentUser);
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
    }

    /**
     * Applies the inactivate aspect to the given approved copy, and updates its related properties.
     * 
     * @param nodeRef the node reference of the document whose approved copies are inactivated.
     * @param currentUser the username of the current user.
     */
    protected void inactivateChildDocument(NodeRef nodeRef, String currentUser) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start of #inactivateChildDocument()");
        }

        // Get inactive status
        String inactivated = I18NUtil.getMessage(MetadataConstants.PROP_STATUS.INACTIVE.getValue());
        // Falls back to the raw status value when the message lookup gives nothing. The stored
        // state is then never null or empty.
        if (inactivated == null || inactivated.isEmpty()) {
            inactivated = MetadataConstants.PROP_STATUS.INACTIVE.getValue();
        }

        // Approved copies are found as target associations of the document. If there are none,
        // only the document itself is inactivated.
        List<AssociationRef> targetList = nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_APPROVED_COPY);

        for (AssociationRef associationRef : targetList) {
            // A new map per copy, so each copy's PROP_INACTIVATEDDATE is taken at its own
            // iteration, slightly after the document's.
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(QMSModel.PROP_STATE, inactivated);
            props.put(QMSModel.PROP_INACTIVATED, true);
            props.put(QMSModel.PROP_INACTIVATEDBY, currentUser);
            props.put(QMSModel.PROP_INACTIVATEDDATE, new Date());

            NodeRef targetNodeRef = associationRef.getTargetRef();

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Adding 'inactivate' ASPECT to [" + targetNodeRef + "], setting document status to ["
                        + inactivated + "]");
            }

            nodeService.addAspect(targetNodeRef, QMSModel.ASPECT_INACTIVATE, props);
        }
    }

}
