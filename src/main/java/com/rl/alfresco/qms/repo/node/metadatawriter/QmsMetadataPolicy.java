/*
 * Writes document metadata into a node each time a new version of a QMS document is created. On
 * Spring initialisation, afterPropertiesSet binds afterCreateVersion as a class behaviour on
 * QMSModel.TYPE_DOCUMENT that fires at transaction commit, then checks that the four injected
 * dependencies are set. When it fires, the behaviour looks up a MetadataService in the registry by
 * the configured serviceName and asks it to write the node. A static flag shared by all instances
 * keeps the behaviour from being bound more than once.
 */
package com.rl.alfresco.qms.repo.node.metadatawriter;

import com.rl.alfresco.qms.model.QMSModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.version.VersionServicePolicies;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.redpill.alfresco.module.metadatawriter.factories.MetadataServiceRegistry;
import org.redpill.alfresco.module.metadatawriter.factories.UnknownServiceNameException;
import org.redpill.alfresco.module.metadatawriter.services.MetadataService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class QmsMetadataPolicy implements VersionServicePolicies.AfterCreateVersionPolicy, InitializingBean
{

    private static final Logger LOG = Logger.getLogger(QmsMetadataPolicy.class);

    private String serviceName;
    
    private NodeService nodeService;
    
    private PolicyComponent policyComponent;
    
    private MetadataServiceRegistry metadataServiceRegistry;
    
      
    /**
     * Static, so it is shared by every instance of this class; once any instance has bound the
     * behaviour, later instances skip the binding but still run their own dependency checks.
     */
    private static boolean isInitialized = false;
    
    public void setMetadataServiceRegistry(MetadataServiceRegistry metadataServiceRegistry)
    {
        this.metadataServiceRegistry = metadataServiceRegistry;
    }
    
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
    
    public void setPolicyComponent (PolicyComponent policyComponent)
    {
        this.policyComponent = policyComponent;
    }
    
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public void init()
    {
        
    }
    
    /**
     * Called by the policy framework with the versioned node; the version argument is not used. A
     * missing service name is logged and the commit carries on, a metadata write failure becomes
     * an AlfrescoRuntimeException that fails the transaction, and any other error is logged and
     * ignored.
     */
    public void afterCreateVersion(NodeRef nodeRef, Version version)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Executing QmsMetadataPolicy policy for " + nodeRef);
        }
       
        try
        {
            // The service is looked up on every call rather than cached, so the registry must be
            // able to resolve serviceName each time the behaviour fires.
            MetadataService metadataService = metadataServiceRegistry.findService(serviceName);
            
            metadataService.write(nodeRef);
        }
        catch (UnknownServiceNameException e)
        {
            LOG.warn("Could not find Metadata service named " + serviceName, e);
        }
        catch (MetadataService.UpdateMetadataException ume)
        {
            // Abort and rethrow as a runtime exception
            throw new AlfrescoRuntimeException("Could not write properties to node " + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME), ume);
        }
        catch (Throwable t)
        {
            LOG.warn("Problem writing metadata: " + t, t);
        }
        
        
    }
    
    @Override
    public void afterPropertiesSet() throws Exception
    {
        if (LOG.isDebugEnabled())
        {
            LOG.info("Initializing QmsMetadataPolicy policy...");
        }
        
        // We have to do this so that we don't end up with multiple behaviors
        if (!isInitialized)
        {
            // The method name is resolved by reflection on this instance, so renaming
            // afterCreateVersion breaks the binding; TRANSACTION_COMMIT delays the call until the
            // transaction commits.
            this.policyComponent.bindClassBehaviour(QName.createQName(NamespaceService.ALFRESCO_URI, "afterCreateVersion"), QMSModel.TYPE_DOCUMENT,
                    new JavaBehaviour(this, "afterCreateVersion", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            
            isInitialized = true;
        }
        
        // These checks run after the binding step, so they fail bean creation only after the
        // behaviour may already be registered.
        Assert.notNull(this.metadataServiceRegistry);
        Assert.notNull(this.nodeService);
        Assert.notNull(this.policyComponent);
        Assert.notNull(this.serviceName);
    }

}
