// Stand-in for the Alfresco host: a store reference, protocol and identifier.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class StoreRef implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String URI_FILLER = "://";
    public static final StoreRef STORE_REF_WORKSPACE_SPACESSTORE = new StoreRef("workspace", "SpacesStore");

    private final String protocol;
    private final String identifier;

    public StoreRef(String protocol, String identifier) {
        // A null protocol or identifier is accepted here, while Alfresco's StoreRef throws
        // IllegalArgumentException.
        this.protocol = protocol;
        this.identifier = identifier;
    }

    /** Parses "protocol://identifier". */
    public StoreRef(String url) {
        int i = url.indexOf(URI_FILLER);
        if (i < 0) {
            throw new IllegalArgumentException("Invalid store reference " + url);
        }
        this.protocol = url.substring(0, i);
        this.identifier = url.substring(i + URI_FILLER.length());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoreRef && ((StoreRef) o).protocol.equals(protocol) && ((StoreRef) o).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return protocol + URI_FILLER + identifier;
    }
}
