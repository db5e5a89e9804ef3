// Stand-in for the metadata writer module: the registry of named metadata services; services register themselves.
package org.redpill.alfresco.module.metadatawriter.factories;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.redpill.alfresco.module.metadatawriter.services.MetadataService;

public class MetadataServiceRegistryImpl implements MetadataServiceRegistry {
    private final Map<String, MetadataService> services = new ConcurrentHashMap<>();

    public void register(MetadataService service) {
        services.put(service.getServiceName(), service);
    }

    @Override
    public MetadataService findService(String serviceName) throws UnknownServiceNameException {
        MetadataService service = services.get(serviceName);
        if (service == null) {
            throw new UnknownServiceNameException("No metadata service named " + serviceName);
        }
        return service;
    }
}
