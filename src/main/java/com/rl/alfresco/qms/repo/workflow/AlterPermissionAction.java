/*
 * Runs as a jBPM action handler that grants or deletes a permission on every item of the workflow
 * package for one user. execute reads the action, permission and actor configuration elements
 * through verifyElement. It takes the bpm_package and the actor's person node from process
 * variables and reads the user name from that node. For each item it calls the enum dispatcher as
 * the admin user, and the dispatcher picks the Granter or Deleter by the action text.
 */
package com.rl.alfresco.qms.repo.workflow;

import com.rl.alfresco.qms.repo.workflow.permission.VerifiedPermission;

import java.util.ArrayList;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.jbpm.JBPMNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Grants or deletes a permission for the actor on each item of the workflow
 * package.
 */
public class AlterPermissionAction extends JBPMSpringActionHandlerBase {

	private static final long serialVersionUID = -1595099650971685051L;
	private static final Logger LOG = Logger.getLogger(AlterPermissionAction.class);

	private Element permission;
	private Element action;
	/**
	 * Its value is the name of the process variable that holds the actor's person node, not a user
	 * name.
	 */
	private Element actor;

	@Override
	public void execute(ExecutionContext context) throws Exception {
		assert context != null;
		final String actionValue = verifyElement("action", action);
		final String permissionValue = verifyElement("permission", permission);
		final JBPMNode bpmPackage = verifyVariable("bpm_package", context, JBPMNode.class);
		final ArrayList<NodeRef> resources = getBpmPackageItems(bpmPackage.getNodeRef());
		final String actorValue = verifyElement("actor", actor);
		final JBPMNode assignee = verifyVariable(actorValue, context, JBPMNode.class);
		// The user name comes from the person node's username property.
		final String userName = (String) getServices().getNodeService().getProperty(assignee.getNodeRef(), ContentModel.PROP_USERNAME);
		for (final NodeRef resource : resources) {
			// Runs as the admin user, not the system user used by the Activiti delegates.
			AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
				public Object doWork() throws Exception {
					PermissionAlternationDelegator.alterPermission(getServices().getPermissionService(), resource, userName, actionValue,
							VerifiedPermission.getPermission(permissionValue));
					return null;
				}
			}, AuthenticationUtil.getAdminUserName());
		}
	}

	/**
	 * Each constant wraps one delegate, and a lookup matches the action text case-insensitively
	 * against the delegate's description. For example, "grant" or "GRANT" picks Granter, while
	 * "Remove" throws.
	 */
	private static enum PermissionAlternationDelegator {
		GRANT(new Granter()),
		DELETE(new Deleter());

		private final IAlterPermissionDelegate delegate;

		private PermissionAlternationDelegator(IAlterPermissionDelegate delegate) {
			this.delegate = delegate;
		}

		private static IAlterPermissionDelegate getPermissionDelegate(String actionName) {
			for (PermissionAlternationDelegator r : values()) {
				if (r.delegate.getDescription().equalsIgnoreCase(actionName)) {
					return r.delegate;
				}
			}
			// Thrown inside runAs for the first item, so an unsupported action fails only when the
			// package has items.
			throw new AlfrescoRuntimeException("Action " + actionName + " is not supported.");
		}

		public static void alterPermission(PermissionService service, NodeRef ref, String authority, String action,
				VerifiedPermission permission) {

			getPermissionDelegate(action).execute(service, ref, authority, permission);
		}

		static class Deleter implements IAlterPermissionDelegate {
			private static final String DESCRIPTION = "Delete";

			@Override
			public void execute(PermissionService service, NodeRef ref, String authority, VerifiedPermission permission) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Removing permission " + permission.getPermissionAsString() + " on " + ref.toString() + " for user " + authority);
				}
				// Removes only the entry for this authority and permission on the node.
				service.deletePermission(ref, authority, permission.getPermissionAsString());
			}

			@Override
			public String getDescription() {
				return DESCRIPTION;
			}

		}

		static class Granter implements IAlterPermissionDelegate {
			private static final String DESCRIPTION = "Grant";

			@Override
			public void execute(PermissionService service, NodeRef ref, String authority, VerifiedPermission permission) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Granting permission " + permission.getPermissionAsString() + " on " + ref.toString() + " for user " + authority);
				}
				// The true flag makes this an allow entry.
				service.setPermission(ref, authority, permission.getPermissionAsString(), true);
			}

			@Override
			public String getDescription() {
				return DESCRIPTION;
			}

		}

		/**
		 * Contract for a dispatcher entry: execute changes the permission, and getDescription
		 * gives the action text matched in getPermissionDelegate.
		 */
		static interface IAlterPermissionDelegate {

			void execute(PermissionService service, NodeRef ref, String authority, VerifiedPermission permission);

			String getDescription();
		}
	}
}
