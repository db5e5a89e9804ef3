/*
 * Maps the fixed set of permission names used by workflows to enum constants and back to their
 * string form.
 */
package com.rl.alfresco.qms.repo.workflow.permission;

import org.alfresco.service.cmr.workflow.WorkflowException;

public enum VerifiedPermission {

	EDITOR("Editor"), COORDINATOR("Coordinator"), CONTRIBUTOR("Contributor"), CREATECHILDREN("CreateChildren"), REVIEWER("Reviewer");

	private String permission;

	private VerifiedPermission(String permission) {
		this.permission = permission;
	}

	public String getPermissionAsString() {
		return permission;
	}

	/**
	 * Matching ignores case, so "editor" yields EDITOR; unknown names raise WorkflowException, and
	 * a null argument fails at equalsIgnoreCase.
	 */
	public static VerifiedPermission getPermission(String p) {
		for (VerifiedPermission vp : VerifiedPermission.values()) {
			if (p.equalsIgnoreCase(vp.permission)) {
				return vp;
			}
		}
		throw new WorkflowException("Permission " + p + " is not supported.");
	}

}
