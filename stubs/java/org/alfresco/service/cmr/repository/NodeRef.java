// Stand-in for the Alfresco host: a node reference, a store and an id.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class NodeRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private final StoreRef storeRef;
    private final String id;

    /**
     * A null store or id is accepted here, unlike Alfresco's NodeRef, which throws
     * IllegalArgumentException.
     */
    public NodeRef(StoreRef storeRef, String id) {
        this.storeRef = storeRef;
        this.id = id;
    }

    /** Parses "protocol://identifier/id". */
    public NodeRef(String nodeRef) {
        int i = nodeRef.lastIndexOf('/');
        this.storeRef = new StoreRef(nodeRef.substring(0, i));
        this.id = nodeRef.substring(i + 1);
    }

    public StoreRef getStoreRef() {
        return storeRef;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeRef && ((NodeRef) o).id.equals(id) && ((NodeRef) o).storeRef.equals(storeRef);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return storeRef + "/" + id;
    }
}
