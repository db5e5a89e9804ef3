package com.rl.alfresco.qms.repo.workflow;

import org.alfresco.service.ServiceRegistry;

/**
 * Hands the Activiti delegates, which the engine creates by class, the host's service registry.
 * The module context sets it.
 */
public class ActivitiServiceRegistry {

    private static ServiceRegistry serviceRegistry;

    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        ActivitiServiceRegistry.serviceRegistry = serviceRegistry;
    }

    public static ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

}
