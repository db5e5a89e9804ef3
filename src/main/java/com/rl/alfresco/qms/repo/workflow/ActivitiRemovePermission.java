/*
 * Runs as an Activiti service task that removes one permission, named by the wfPermission
 * expression, from the current run-as user on each document in the bpm_package. execute stores the
 * package node and the services in fields, lists the package items as the system user, and hands
 * them to removePermission. removePermission reads those fields, so execute has to run first. The
 * outcome goes back to the process as the userOk variable.
 */
package com.rl.alfresco.qms.repo.workflow;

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
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;

public class ActivitiRemovePermission extends BaseJavaDelegate {

    private static final Logger log = Logger.getLogger(ActivitiRemovePermission.class);

    private ScriptNode workflowNode;
    private NodeService nodeService;
    private PermissionService permissionService;

    /**
     * Evaluated against the execution to get the permission name to remove.
     */
    private Expression wfPermission;

    @Override
    public void execute(DelegateExecution execution) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Starting to execute ActivitiRemovePermission#execute()");
        }

        // Requires the bpm_package variable to hold an ActivitiScriptNode; any other type fails
        // the cast.
        workflowNode = (ActivitiScriptNode) execution.getVariable("bpm_package");
        final String workflowPermission = (String) wfPermission.getValue(execution);
        if (log.isDebugEnabled()) {
            log.debug("execute() : workflowNode [" + workflowNode.getId() + "] workflowPermission[" + workflowPermission + "]");
        }

        nodeService = ActivitiServiceRegistry.getServiceRegistry().getNodeService();

        permissionService = ActivitiServiceRegistry.getServiceRegistry().getPermissionService();

        // Lists the items as the system user, so the lookup does not depend on the current user's
        // read rights.
        List<ChildAssociationRef> childAssociationRefs = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<List<ChildAssociationRef>>() {
            public List<ChildAssociationRef> doWork() throws Exception {
                return nodeService.getChildAssocs(workflowNode.getNodeRef(), WorkflowModel.ASSOC_PACKAGE_CONTAINS, RegexQNamePattern.MATCH_ALL);
            }
        }, AuthenticationUtil.getSystemUserName());

        // The debug flag is passed in, so the file-info lookup for each document runs only when
        // debug logging is on.
        boolean success = removePermission(childAssociationRefs, workflowPermission, log.isDebugEnabled());

        if (log.isDebugEnabled()) {
            log.debug("permission removal succeeded  [" + success + "]");
        }
        // Always true, because removePermission returns true whenever it returns at all.
        execution.setVariable("userOk", success);
    }

    /**
     * Uses the permissionService and workflowNode fields; workflowNode is read only for logging. A
     * failed deletion surfaces as an exception, not as a false result.
     */
    public boolean removePermission(List<ChildAssociationRef> childAssociationRefs, String workflowPermission, boolean debugging) {

        // Read before runAs, so this is the caller's run-as user and not the system user that the
        // inner runAs switches to.
        final String currentUser = AuthenticationUtil.getRunAsUser();
        final String permission = workflowPermission;

        for (ChildAssociationRef childAssociationRef : childAssociationRefs) {
            final NodeRef documentNodeRef = childAssociationRef.getChildRef();
            if (debugging) {
                log.debug("found [" + childAssociationRefs.size() + "] child assocs for workflow [" + workflowNode.getNodeRef() + "]\n" + "\tdocument ["
                        + ActivitiServiceRegistry.getServiceRegistry().getFileFolderService().getFileInfo(documentNodeRef) + "]");
            }

            if (debugging) {
                log.debug("currentUser " + currentUser);
            }

            // Deletes as the system user, so the current user does not need rights to change
            // permissions on the document.
            AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
                public Object doWork() throws Exception {
                    permissionService.deletePermission(documentNodeRef, currentUser, permission);
                    return null;
                }
            }, AuthenticationUtil.getSystemUserName());
        }
        return true;
    }

}
