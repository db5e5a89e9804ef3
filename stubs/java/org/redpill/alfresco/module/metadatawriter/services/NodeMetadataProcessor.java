// Stand-in for the metadata writer module: gives the metadata to write for a node.
package org.redpill.alfresco.module.metadatawriter.services;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface NodeMetadataProcessor {
    Map<QName, Serializable> processNode(NodeRef nodeRef);
}
