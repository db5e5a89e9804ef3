// Stand-in for the metadata writer module: writes a node's metadata into its OOXML file's custom properties with Apache POI.
package org.redpill.alfresco.module.metadatawriter.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.redpill.alfresco.module.metadatawriter.factories.MetadataServiceRegistryImpl;
import org.springframework.beans.factory.InitializingBean;

public class MetadataServiceImpl implements MetadataService, InitializingBean {
    private String serviceName;
    private MetadataServiceRegistryImpl registry;
    private NodeMetadataProcessor metadataProcessor;
    private NodeVerifierProcessor verifierProcessor;
    private ContentService contentService;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setRegistry(MetadataServiceRegistryImpl registry) {
        this.registry = registry;
    }

    public void setMetadataProcessor(NodeMetadataProcessor metadataProcessor) {
        this.metadataProcessor = metadataProcessor;
    }

    public void setVerifierProcessor(NodeVerifierProcessor verifierProcessor) {
        this.verifierProcessor = verifierProcessor;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    @Override
    public void afterPropertiesSet() {
        registry.register(this);
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void write(NodeRef nodeRef) throws UpdateMetadataException {
        if (!verifierProcessor.verifyDocument(nodeRef)) {
            return;
        }
        Map<QName, Serializable> metadata = metadataProcessor.processNode(nodeRef);
        ContentReader reader = contentService.getReader(nodeRef, ContentModel.PROP_CONTENT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = reader.getContentInputStream(); OPCPackage pkg = OPCPackage.open(in)) {
            POIXMLProperties properties = new POIXMLProperties(pkg);
            POIXMLProperties.CustomProperties custom = properties.getCustomProperties();
            CTProperties present = custom.getUnderlyingProperties();
            for (Map.Entry<QName, Serializable> entry : metadata.entrySet()) {
                String name = entry.getKey().getLocalName();
                if (entry.getValue() != null) {
                    for (int i = present.sizeOfPropertyArray() - 1; i >= 0; i--) {
                        if (name.equals(present.getPropertyArray(i).getName())) {
                            present.removeProperty(i);
                        }
                    }
                    custom.addProperty(name, toText(entry.getValue()));
                }
            }
            properties.commit();
            pkg.save(out);
        } catch (Exception e) {
            throw new UpdateMetadataException("Could not write metadata into the file of " + nodeRef, e);
        }
        ContentWriter writer = contentService.getWriter(nodeRef, ContentModel.PROP_CONTENT, true);
        writer.setMimetype(reader.getMimetype());
        writer.setEncoding(reader.getEncoding());
        writer.putContent(new ByteArrayInputStream(out.toByteArray()));
    }

    private static String toText(Serializable value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", "));
        }
        return value.toString();
    }
}
