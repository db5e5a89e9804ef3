// Stand-in for the metadata writer module: no metadata service is registered under that name.
package org.redpill.alfresco.module.metadatawriter.factories;

public class UnknownServiceNameException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownServiceNameException(String message) {
        super(message);
    }
}
