// Stand-in for the Alfresco host: binds behaviours to classes and association types and invokes them for a node.
package org.alfresco.repo.policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.repo.dictionary.DictionaryServiceImpl;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;

public class PolicyComponentImpl implements PolicyComponent {
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();
    private NodeService nodeService;
    private DictionaryServiceImpl dictionaryService;
    private BehaviourFilter behaviourFilter;

    private static final class Binding {
        private final QName policy;
        private final QName className;
        private final QName assocName;
        private final Behaviour behaviour;

        private Binding(QName policy, QName className, QName assocName, Behaviour behaviour) {
            this.policy = policy;
            this.className = className;
            this.assocName = assocName;
            this.behaviour = behaviour;
        }
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryServiceImpl dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    @Override
    public void bindClassBehaviour(QName policy, QName className, Behaviour behaviour) {
        bindings.add(new Binding(policy, className, null, behaviour));
    }

    @Override
    public void bindAssociationBehaviour(QName policy, QName className, QName assocName, Behaviour behaviour) {
        bindings.add(new Binding(policy, className, assocName, behaviour));
    }

    /** Invokes the behaviours bound to the node's type, its super types and its aspects. */
    public void invokeClassBehaviour(QName policy, NodeRef nodeRef, Object... args) {
        invoke(policy, nodeRef, null, args);
    }

    /** Invokes the behaviours bound to the source node's classes and the association type. */
    public void invokeAssociationBehaviour(QName policy, NodeRef sourceRef, QName assocType, Object... args) {
        invoke(policy, sourceRef, assocType, args);
    }

    private void invoke(QName policy, NodeRef nodeRef, QName assocType, Object[] args) {
        Set<QName> classes = classesOf(nodeRef);
        Set<Behaviour> behaviours = new LinkedHashSet<>();
        for (Binding b : bindings) {
            if (b.policy.equals(policy) && classes.contains(b.className)
                    && (assocType == null ? b.assocName == null : assocType.equals(b.assocName))
                    && behaviourFilter.isEnabled(nodeRef, b.className)) {
                behaviours.add(b.behaviour);
            }
        }
        for (Behaviour behaviour : behaviours) {
            // Each matched behaviour is cast to JavaBehaviour, so any other kind of Behaviour
            // fails here with ClassCastException, unlike Alfresco, which also runs other
            // behaviours such as script behaviours.
            JavaBehaviour javaBehaviour = (JavaBehaviour) behaviour;
            if (behaviour.getNotificationFrequency() == Behaviour.NotificationFrequency.TRANSACTION_COMMIT) {
                List<Object> key = new ArrayList<>(Arrays.asList(args));
                key.add(0, behaviour);
                key.add(1, policy);
                RetryingTransactionHelper.runAtCommit(key, () -> javaBehaviour.invoke(args));
            } else {
                javaBehaviour.invoke(args);
            }
        }
    }

    private Set<QName> classesOf(NodeRef nodeRef) {
        Set<QName> classes = new LinkedHashSet<>();
        if (!nodeService.exists(nodeRef)) {
            return classes;
        }
        List<QName> direct = new ArrayList<>();
        direct.add(nodeService.getType(nodeRef));
        direct.addAll(nodeService.getAspects(nodeRef));
        for (QName c : direct) {
            for (QName s = c; s != null && classes.add(s); s = dictionaryService.getParent(s)) {
                // the class and its super classes
            }
        }
        return classes;
    }
}
