// Stand-in for the Alfresco host: a peer association from a source to a target.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

public class AssociationRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private final NodeRef sourceRef;
    private final QName typeQName;
    private final NodeRef targetRef;

    public AssociationRef(NodeRef sourceRef, QName typeQName, NodeRef targetRef) {
        this.sourceRef = sourceRef;
        this.typeQName = typeQName;
        this.targetRef = targetRef;
    }

    public NodeRef getSourceRef() {
        return sourceRef;
    }

    public QName getTypeQName() {
        return typeQName;
    }

    public NodeRef getTargetRef() {
        return targetRef;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AssociationRef && Objects.equals(((AssociationRef) o).sourceRef, sourceRef)
                && Objects.equals(((AssociationRef) o).typeQName, typeQName) && Objects.equals(((AssociationRef) o).targetRef, targetRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceRef, typeQName, targetRef);
    }

    @Override
    public String toString() {
        return sourceRef + "|" + typeQName + "|" + targetRef;
    }
}
