// Stand-in for the metadata writer module: says whether a node's file may be written.
package org.redpill.alfresco.module.metadatawriter.services;

import org.alfresco.service.cmr.repository.NodeRef;

public interface NodeVerifierProcessor {
    boolean verifyDocument(NodeRef nodeRef);
}
