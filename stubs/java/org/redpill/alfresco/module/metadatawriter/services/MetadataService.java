// Stand-in for the metadata writer module: writes a node's metadata into its file.
package org.redpill.alfresco.module.metadatawriter.services;

import org.alfresco.service.cmr.repository.NodeRef;

public interface MetadataService {
    String getServiceName();

    void write(NodeRef nodeRef) throws UpdateMetadataException;

    class UpdateMetadataException extends Exception {
        private static final long serialVersionUID = 1L;

        public UpdateMetadataException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
