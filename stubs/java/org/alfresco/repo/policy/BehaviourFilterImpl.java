// Stand-in for the Alfresco host: behaviours of a class switched off for a node, per thread (transaction).
package org.alfresco.repo.policy;

import java.util.HashSet;
import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class BehaviourFilterImpl implements BehaviourFilter {
    private final ThreadLocal<Set<String>> disabled = ThreadLocal.withInitial(HashSet::new);

    @Override
    public void disableBehaviour(NodeRef nodeRef, QName className) {
        disabled.get().add(nodeRef + "|" + className);
    }

    @Override
    public void enableBehaviour(NodeRef nodeRef, QName className) {
        disabled.get().remove(nodeRef + "|" + className);
    }

    @Override
    public boolean isEnabled(NodeRef nodeRef, QName className) {
        return !disabled.get().contains(nodeRef + "|" + className);
    }
}
