// Stand-in for the Alfresco host: deploys a module's process definitions (classpath resources) into the Activiti engine at start.
package org.alfresco.repo.workflow;

import java.util.List;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.DeploymentBuilder;
import org.springframework.beans.factory.InitializingBean;

public class WorkflowDeployer implements InitializingBean {
    private ProcessEngine processEngine;
    private List<String> workflowDefinitions;

    public void setProcessEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    public void setWorkflowDefinitions(List<String> workflowDefinitions) {
        this.workflowDefinitions = workflowDefinitions;
    }

    @Override
    public void afterPropertiesSet() {
        // Deploys all listed resources at each start, while the real deployer skips definitions
        // already deployed unless told to redeploy.
        DeploymentBuilder deployment = processEngine.getRepositoryService().createDeployment();
        for (String resource : workflowDefinitions) {
            deployment.addClasspathResource(resource);
        }
        deployment.deploy();
    }
}
