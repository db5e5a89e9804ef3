/*
 * Lets repository scripts list the active workflows that a given user started. It resolves the
 * user name to a person node, gathers the active instances of every deployed workflow definition,
 * and keeps those whose initiator is that node. The workflow, person and node services are
 * injected through the setters, and the workflow and person services must be set before the call.
 */
package com.rl.alfresco.qms.repo.jscript;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;

public class ScriptInitiator extends BaseScopableProcessorExtension {

	private WorkflowService workflowService;
	private NodeService nodeService;
	private PersonService personService;
	private static final Logger logger = Logger.getLogger(ScriptInitiator.class);

	/**
	 * @return the personService
	 */
	public PersonService getPersonService() {
		return personService;
	}

	/**
	 * @param personService
	 *            the personService to set
	 */
	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	/**
	 * @return the nodeService
	 */
	public NodeService getNodeService() {
		return nodeService;
	}

	/**
	 * @param nodeService
	 *            the nodeService to set
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	/**
	 * @return the workflowService
	 */
	public WorkflowService getWorkflowService() {
		return workflowService;
	}

	/**
	 * @param workflowService
	 *            the workflowService to set
	 */
	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	/**
	 * Returns an array sized exactly to the matches, so a user who started no active workflow gets
	 * an empty array, not null.
	 */
	public WorkflowInstance[] getInitiatedWorkflowsByUser(String userName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Running getInitiatedWorkflowsByUser (" + userName + ")");
		}
		NodeRef person = personService.getPerson(userName);
		List<WorkflowInstance> activeWorkflows = new ArrayList<WorkflowInstance>();
		List<WorkflowInstance> activeWorkflowsInitiatedByUser = new ArrayList<WorkflowInstance>();

		List<WorkflowDefinition> allDefinitions = getWorkflowService().getAllDefinitions();

		for (WorkflowDefinition def : allDefinitions) {
			// Each definition is queried on its own, so the work grows with the number of deployed
			// definitions and their active instances.
			activeWorkflows.addAll(getWorkflowService().getActiveWorkflows(def.getId()));
			if (logger.isDebugEnabled()) {
				logger.debug("Adding workflows (" + def.getId() + ")");
			}
		}

		// Matching compares node references, so an instance counts only if its initiator is the
		// same node the person service returned for the user name.
		for (WorkflowInstance w : activeWorkflows) {
			if (logger.isDebugEnabled()) {
				logger.debug("INITIATOR: " + w.getInitiator());
			}
			// A workflow started without an initiator, e.g. by the system, belongs to no user.
			if (w.getInitiator() != null && w.getInitiator().equals(person)) {
				activeWorkflowsInitiatedByUser.add(w);
			}
		}

		WorkflowInstance[] instances = new WorkflowInstance[activeWorkflowsInitiatedByUser.size()];
		return activeWorkflowsInitiatedByUser.toArray(instances);
	}
}
