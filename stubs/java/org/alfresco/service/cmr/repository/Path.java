// Stand-in for the Alfresco host: a node's path from the store root, one element per association.
package org.alfresco.service.cmr.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.alfresco.service.namespace.NamespacePrefixResolver;

public class Path implements Iterable<Path.Element> {
    private final List<Element> elements = new ArrayList<>();

    public Path append(Element element) {
        elements.add(element);
        return this;
    }

    public Element last() {
        return elements.get(elements.size() - 1);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<Element> iterator() {
        return elements.iterator();
    }

    /** "/app:company_home/cm:folder": the root element gives the leading "/". */
    public String toPrefixString(NamespacePrefixResolver resolver) {
        StringBuilder sb = new StringBuilder();
        for (Element element : elements) {
            if (element instanceof ChildAssocElement && ((ChildAssocElement) element).getRef().getParentRef() == null) {
                continue;
            }
            sb.append('/').append(element.getPrefixedString(resolver));
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Element element : elements) {
            if (element instanceof ChildAssocElement && ((ChildAssocElement) element).getRef().getParentRef() == null) {
                continue;
            }
            sb.append('/').append(element.getElementString());
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    public abstract static class Element {
        /** The element as "{uri}local". */
        public abstract String getElementString();

        public abstract String getPrefixedString(NamespacePrefixResolver resolver);
    }

    public static class ChildAssocElement extends Element {
        private final ChildAssociationRef ref;

        public ChildAssocElement(ChildAssociationRef ref) {
            this.ref = ref;
        }

        public ChildAssociationRef getRef() {
            return ref;
        }

        @Override
        public String getElementString() {
            return ref.getQName() == null ? "/" : ref.getQName().toString();
        }

        @Override
        public String getPrefixedString(NamespacePrefixResolver resolver) {
            return ref.getQName() == null ? "/" : ref.getQName().toPrefixString(resolver);
        }
    }
}
