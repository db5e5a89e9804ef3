// Stand-in for the Alfresco host: a parent-child association.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

/**
 * Carries no sibling position, unlike Alfresco's class, which also holds nthSibling.
 */
public class ChildAssociationRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private final QName typeQName;
    private final NodeRef parentRef;
    private final QName qName;
    private final NodeRef childRef;
    private final boolean primary;

    public ChildAssociationRef(QName typeQName, NodeRef parentRef, QName qName, NodeRef childRef, boolean primary) {
        this.typeQName = typeQName;
        this.parentRef = parentRef;
        this.qName = qName;
        this.childRef = childRef;
        this.primary = primary;
    }

    public QName getTypeQName() {
        return typeQName;
    }

    public NodeRef getParentRef() {
        return parentRef;
    }

    public QName getQName() {
        return qName;
    }

    public NodeRef getChildRef() {
        return childRef;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChildAssociationRef)) {
            return false;
        }
        ChildAssociationRef other = (ChildAssociationRef) o;
        return Objects.equals(typeQName, other.typeQName) && Objects.equals(parentRef, other.parentRef)
                && Objects.equals(qName, other.qName) && Objects.equals(childRef, other.childRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeQName, parentRef, qName, childRef);
    }

    @Override
    public String toString() {
        return parentRef + "|" + childRef + "|" + typeQName + "|" + qName;
    }
}
