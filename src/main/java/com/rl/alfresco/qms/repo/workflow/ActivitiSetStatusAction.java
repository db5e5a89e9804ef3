/*
 * Runs as an Activiti service task that writes a status into the QMS state property of each
 * document in the bpm_package. The wfStatus expression gives an id that PROP_STATUS.findById maps
 * to an enum constant. That constant's value is resolved through I18NUtil into the stored text.
 * Items are listed and changed as the system user, and the process variable userOk is set to true
 * at the end.
 */
package com.rl.alfresco.qms.repo.workflow;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;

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
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class ActivitiSetStatusAction extends BaseJavaDelegate {

    private static final Logger LOGGER = Logger.getLogger(ActivitiSetStatusAction.class);

    private Expression wfStatus;
    private NodeService nodeService;

    @Override
    public void execute(DelegateExecution execution) throws Exception {
        boolean debugging = LOGGER.isDebugEnabled();

        if (debugging)
            LOGGER.debug("Starting execute()");

        final ScriptNode workflowNode = (ActivitiScriptNode) execution.getVariable("bpm_package");

        // The id must match one that findById knows; otherwise statusEnum is null.
        final String workflowStatus = (String) wfStatus.getValue(execution);

        if (debugging)
            LOGGER.debug("execute() : workflowNode [" + workflowNode.getId() + "], workflowStatus[" + workflowStatus + "]");

        nodeService = ActivitiServiceRegistry.getServiceRegistry().getNodeService();

        List<ChildAssociationRef> childAssociationRefs = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<List<ChildAssociationRef>>() {
            public List<ChildAssociationRef> doWork() throws Exception {
                return nodeService.getChildAssocs(workflowNode.getNodeRef(), WorkflowModel.ASSOC_PACKAGE_CONTAINS, RegexQNamePattern.MATCH_ALL);
            }
        }, AuthenticationUtil.getSystemUserName());

        // Looked up once, outside the loop, and shared by every item.
        final MetadataConstants.PROP_STATUS statusEnum = MetadataConstants.PROP_STATUS.findById(workflowStatus);

        for (ChildAssociationRef childAssociationRef : childAssociationRefs) {
            // A final local, so the anonymous class can read it; each item and each run has its own.
            final NodeRef documentNodeRef = childAssociationRef.getChildRef();

            AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    // An unknown status is checked only inside the loop, so it throws only when
                    // the package has at least one item; an empty package still ends with userOk
                    // set to true.
                    if (statusEnum != null) {
                        // The enum value is used as a message key; when the lookup gives null or
                        // an empty string, the raw value itself is stored.
                        String documentState = I18NUtil.getMessage(statusEnum.getValue());
                        if (documentState == null || documentState.isEmpty()) {
                            documentState = statusEnum.getValue();
                        }
                        if (debugging) {
                            LOGGER.debug("setting document state to [" + documentState + "]");
                        }
                        // Runs as the system user, so the write does not depend on the current
                        // user's rights to the document.
                        nodeService.setProperty(documentNodeRef, QMSModel.PROP_STATE, documentState);
                    } else {
                        // Thrown on the first item, so no document has its state set before the
                        // throw.
                        throw new AlfrescoRuntimeException("Status [" + workflowStatus + "] is not allowed!");
                    }
                    return null;
                }
            }, AuthenticationUtil.getSystemUserName());
        }
        execution.setVariable("userOk", true);
    }
}
