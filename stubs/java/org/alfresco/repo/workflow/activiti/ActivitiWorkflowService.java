// Stand-in for the Alfresco host: the workflow service on top of the Activiti engine; ids and names carry the "activiti$" prefix.
package org.alfresco.repo.workflow.activiti;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandConfig;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowException;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Each call runs in its own engine transaction, so a delegate that calls it while its own process
 * is being started or moved on sees (and changes) the committed state of the other processes.
 */
public class ActivitiWorkflowService implements WorkflowService {
    private static final String PREFIX = "activiti$";
    private static final String PACKAGES_FOLDER = "workflow packages";

    private ProcessEngine processEngine;
    private ServiceRegistry serviceRegistry;

    public void setProcessEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public List<WorkflowDefinition> getAllDefinitions() {
        return inNewTransaction(context -> {
            List<WorkflowDefinition> definitions = new ArrayList<>();
            for (ProcessDefinition d : processEngine.getRepositoryService().createProcessDefinitionQuery().latestVersion().list()) {
                definitions.add(new WorkflowDefinition(PREFIX + d.getId(), PREFIX + d.getKey()));
            }
            return definitions;
        });
    }

    @Override
    public List<WorkflowInstance> getActiveWorkflows(String workflowDefinitionId) {
        return inNewTransaction(context -> toInstances(historyQuery().unfinished().processDefinitionId(localId(workflowDefinitionId)).list()));
    }

    /** The workflows (active or ended) whose package holds the node. */
    @Override
    public List<WorkflowInstance> getWorkflowsForContent(NodeRef packageItem, boolean active) {
        Set<NodeRef> packages = new HashSet<>();
        for (ChildAssociationRef assoc : nodeService().getParentAssocs(packageItem)) {
            if (WorkflowModel.ASSOC_PACKAGE_CONTAINS.equals(assoc.getTypeQName())) {
                packages.add(assoc.getParentRef());
            }
        }
        return inNewTransaction(context -> {
            HistoricProcessInstanceQuery query = historyQuery();
            List<WorkflowInstance> instances = new ArrayList<>();
            for (WorkflowInstance instance : toInstances((active ? query.unfinished() : query.finished()).list())) {
                if (packages.contains(instance.getWorkflowPackage())) {
                    instances.add(instance);
                }
            }
            return instances;
        });
    }

    /** Ends the workflow and answers it as it is afterwards. */
    @Override
    public WorkflowInstance cancelWorkflow(String workflowId) {
        String id = localId(workflowId);
        inNewTransaction(context -> {
            processEngine.getRuntimeService().deleteProcessInstance(id, "cancelled");
            return null;
        });
        return inNewTransaction(context -> toInstances(historyQuery().processInstanceId(id).list()).get(0));
    }

    /**
     * Makes a new package that holds the given items, where Alfresco's createPackage takes an
     * existing container to use as the package, or null for a new one.
     */
    @Override
    public NodeRef createPackage(List<NodeRef> items) {
        NodeService nodeService = nodeService();
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            NodeRef folder = nodeService.getChildByName(root, ContentModel.ASSOC_CHILDREN, PACKAGES_FOLDER);
            if (folder == null) {
                Map<QName, Serializable> props = new HashMap<>();
                props.put(ContentModel.PROP_NAME, PACKAGES_FOLDER);
                folder = nodeService.createNode(root, ContentModel.ASSOC_CHILDREN, bpm("packages"), ContentModel.TYPE_FOLDER, props).getChildRef();
            }
            NodeRef pack = nodeService.createNode(folder, ContentModel.ASSOC_CONTAINS, bpm("package"), WorkflowModel.TYPE_PACKAGE).getChildRef();
            for (NodeRef item : items) {
                nodeService.addChild(pack, item, WorkflowModel.ASSOC_PACKAGE_CONTAINS, bpm(item.getId()));
            }
            return pack;
        });
    }

    /**
     * Takes variables keyed by plain names and answers the instance, where Alfresco's
     * startWorkflow takes QName-keyed parameters and returns a WorkflowPath.
     */
    @Override
    public WorkflowInstance startWorkflow(String workflowDefinitionId, Map<String, Serializable> variables) {
        Map<String, Object> vars = toVariables(variables);
        NodeRef person = serviceRegistry.getPersonService().getPerson(AuthenticationUtil.getFullyAuthenticatedUser());
        vars.put("initiator", new ActivitiScriptNode(person, serviceRegistry));
        String id = processEngine.getRuntimeService().startProcessInstanceById(localId(workflowDefinitionId), vars).getId();
        return inNewTransaction(context -> toInstances(historyQuery().processInstanceId(id).list()).get(0));
    }

    /**
     * Takes a workflow id and completes that workflow's single open task, where Alfresco's endTask
     * takes a task id and a transition id and returns the task.
     */
    @Override
    public WorkflowInstance endTask(String workflowId, Map<String, Serializable> variables) {
        String id = localId(workflowId);
        Task task = processEngine.getTaskService().createTaskQuery().processInstanceId(id).singleResult();
        if (task == null) {
            throw new WorkflowException("Workflow " + workflowId + " has no open task");
        }
        processEngine.getTaskService().complete(task.getId(), toVariables(variables));
        return inNewTransaction(context -> toInstances(historyQuery().processInstanceId(id).list()).get(0));
    }

    private Map<String, Object> toVariables(Map<String, Serializable> variables) {
        Map<String, Object> vars = new HashMap<>();
        for (Map.Entry<String, Serializable> e : variables.entrySet()) {
            Object value = e.getValue();
            vars.put(e.getKey(), value instanceof NodeRef ? new ActivitiScriptNode((NodeRef) value, serviceRegistry) : value);
        }
        return vars;
    }

    private List<WorkflowInstance> toInstances(List<HistoricProcessInstance> processes) {
        List<WorkflowInstance> instances = new ArrayList<>();
        for (HistoricProcessInstance p : processes) {
            ProcessDefinition d = processEngine.getRepositoryService().getProcessDefinition(p.getProcessDefinitionId());
            WorkflowDefinition definition = new WorkflowDefinition(PREFIX + d.getId(), PREFIX + d.getKey());
            Map<String, Object> vars = p.getProcessVariables();
            instances.add(new WorkflowInstance(PREFIX + p.getId(), definition, nodeRef(vars.get("initiator")),
                    nodeRef(vars.get("bpm_package")), p.getEndTime() == null));
        }
        return instances;
    }

    private HistoricProcessInstanceQuery historyQuery() {
        return processEngine.getHistoryService().createHistoricProcessInstanceQuery().includeProcessVariables();
    }

    private <T> T inNewTransaction(Command<T> command) {
        return processEngine.getManagementService().executeCommand(new CommandConfig().transactionRequiresNew(), command);
    }

    private NodeService nodeService() {
        return serviceRegistry.getNodeService();
    }

    private static NodeRef nodeRef(Object scriptNode) {
        return scriptNode == null ? null : ((ScriptNode) scriptNode).getNodeRef();
    }

    private static QName bpm(String localName) {
        return QName.createQName(NamespaceService.BPM_MODEL_1_0_URI, localName);
    }

    private static String localId(String id) {
        return id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id;
    }
}
