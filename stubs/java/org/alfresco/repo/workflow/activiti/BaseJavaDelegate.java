// Stand-in for the Alfresco host: the base of the module's Activiti service-task delegates.
package org.alfresco.repo.workflow.activiti;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;

public abstract class BaseJavaDelegate implements JavaDelegate {
    @Override
    public abstract void execute(DelegateExecution execution) throws Exception;
}
