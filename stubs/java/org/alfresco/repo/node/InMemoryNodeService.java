// Stand-in for the Alfresco host: the node service over nodes held in memory; it fires the node policies.
package org.alfresco.repo.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.dictionary.DictionaryServiceImpl;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.PolicyComponentImpl;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;
import org.alfresco.util.GUID;

public class InMemoryNodeService implements NodeService {
    private static final QName ASPECT_COMMENTS_ROLLUP = QName.createQName(ForumModel.FM, "commentsRollup");
    private final Map<NodeRef, Node> nodes = new HashMap<>();
    private final Map<StoreRef, NodeRef> roots = new HashMap<>();
    private PolicyComponentImpl policyComponent;
    private DictionaryServiceImpl dictionaryService;
    private BehaviourFilter behaviourFilter;

    private static final class Node {
        private QName type;
        private final Set<QName> aspects = new LinkedHashSet<>();
        private final Map<QName, Serializable> properties = new HashMap<>();
        /** The primary parent association first. */
        private final List<ChildAssociationRef> parents = new ArrayList<>();
        private final List<ChildAssociationRef> children = new ArrayList<>();
        private final List<AssociationRef> targets = new ArrayList<>();
        private final List<AssociationRef> sources = new ArrayList<>();
    }

    public void setPolicyComponent(PolicyComponentImpl policyComponent) {
        this.policyComponent = policyComponent;
    }

    public void setDictionaryService(DictionaryServiceImpl dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    @Override
    public synchronized NodeRef getRootNode(StoreRef storeRef) {
        NodeRef root = roots.get(storeRef);
        // An unknown store gets a new store root here, unlike Alfresco, which throws an
        // InvalidStoreRefException for a store that does not exist.
        if (root == null) {
            root = new NodeRef(storeRef, GUID.generate());
            Node node = new Node();
            node.type = ContentModel.TYPE_STOREROOT;
            nodes.put(root, node);
            roots.put(storeRef, root);
        }
        return root;
    }

    @Override
    public synchronized boolean exists(NodeRef nodeRef) {
        return nodes.containsKey(nodeRef);
    }

    @Override
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName) {
        return createNode(parentRef, assocTypeQName, assocQName, nodeTypeQName, null);
    }

    @Override
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName,
            Map<QName, Serializable> properties) {
        ChildAssociationRef assoc;
        synchronized (this) {
            Node parent = node(parentRef);
            NodeRef nodeRef = new NodeRef(parentRef.getStoreRef(), GUID.generate());
            Node node = new Node();
            node.type = nodeTypeQName;
            addAspects(node, dictionaryService.getMandatoryAspects(nodeTypeQName));
            node.properties.putAll(dictionaryService.getDefaults(nodeTypeQName));
            if (properties != null) {
                putAll(node.properties, properties);
            }
            if (dictionaryService.isSubClass(nodeTypeQName, ContentModel.TYPE_CMOBJECT)) {
                node.properties.putIfAbsent(ContentModel.PROP_NAME, nodeRef.getId());
            }
            if (node.aspects.contains(ContentModel.ASPECT_AUDITABLE)) {
                Date now = new Date();
                node.properties.putIfAbsent(ContentModel.PROP_CREATED, now);
                node.properties.putIfAbsent(ContentModel.PROP_CREATOR, currentUser());
                node.properties.putIfAbsent(ContentModel.PROP_MODIFIED, now);
                node.properties.putIfAbsent(ContentModel.PROP_MODIFIER, currentUser());
            }
            assoc = new ChildAssociationRef(assocTypeQName, parentRef, assocQName, nodeRef, true);
            checkName(parent, assocTypeQName, nodeRef, (String) node.properties.get(ContentModel.PROP_NAME));
            nodes.put(nodeRef, node);
            node.parents.add(assoc);
            parent.children.add(assoc);
            if (ForumModel.TYPE_POST.equals(nodeTypeQName)) {
                countComment(parent);
            }
        }
        // Only onCreateNode fires in this stub; Alfresco also fires beforeCreateNode and
        // onCreateChildAssociation, among others, when it creates a node.
        policyComponent.invokeClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME, assoc.getChildRef(), assoc);
        return assoc;
    }

    /** A post in the "Comments" topic of a node's discussion forum adds one to that node's fm:commentCount. */
    private void countComment(Node topic) {
        if (!"Comments".equals(topic.properties.get(ContentModel.PROP_NAME))) {
            return;
        }
        Node forum = node(topic.parents.get(0).getParentRef());
        if (!forum.parents.isEmpty() && ForumModel.ASSOC_DISCUSSION.equals(forum.parents.get(0).getTypeQName())) {
            Node discussed = node(forum.parents.get(0).getParentRef());
            addAspects(discussed, List.of(ASPECT_COMMENTS_ROLLUP));
            Integer count = (Integer) discussed.properties.get(ForumModel.PROP_COMMENT_COUNT);
            discussed.properties.put(ForumModel.PROP_COMMENT_COUNT, count == null ? 1 : count + 1);
        }
    }

    /** Deletes the node and its primary children; their associations go with them. */
    @Override
    public synchronized void deleteNode(NodeRef nodeRef) {
        // No policy fires on delete in this stub, unlike Alfresco, which invokes beforeDeleteNode
        // and onDeleteNode and may archive the nodes instead of removing them.
        node(nodeRef);
        List<NodeRef> doomed = new ArrayList<>();
        collectSubtree(nodeRef, doomed);
        for (NodeRef ref : doomed) {
            Node node = nodes.get(ref);
            for (ChildAssociationRef assoc : node.parents) {
                Node parent = nodes.get(assoc.getParentRef());
                if (parent != null) {
                    parent.children.remove(assoc);
                }
            }
            for (ChildAssociationRef assoc : node.children) {
                Node child = nodes.get(assoc.getChildRef());
                if (child != null) {
                    child.parents.remove(assoc);
                }
            }
            for (AssociationRef assoc : node.targets) {
                Node target = nodes.get(assoc.getTargetRef());
                if (target != null) {
                    target.sources.remove(assoc);
                }
            }
            for (AssociationRef assoc : node.sources) {
                Node source = nodes.get(assoc.getSourceRef());
                if (source != null) {
                    source.targets.remove(assoc);
                }
            }
        }
        for (NodeRef ref : doomed) {
            nodes.remove(ref);
        }
    }

    private void collectSubtree(NodeRef nodeRef, List<NodeRef> into) {
        into.add(nodeRef);
        for (ChildAssociationRef assoc : nodes.get(nodeRef).children) {
            if (assoc.isPrimary()) {
                collectSubtree(assoc.getChildRef(), into);
            }
        }
    }

    @Override
    public synchronized QName getType(NodeRef nodeRef) {
        return node(nodeRef).type;
    }

    @Override
    public synchronized void setType(NodeRef nodeRef, QName typeQName) {
        Node node = node(nodeRef);
        node.type = typeQName;
        addAspects(node, dictionaryService.getMandatoryAspects(typeQName));
        for (Map.Entry<QName, Serializable> e : dictionaryService.getDefaults(typeQName).entrySet()) {
            node.properties.putIfAbsent(e.getKey(), e.getValue());
        }
        touch(nodeRef, node, null);
    }

    @Override
    public synchronized void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties) {
        // Alfresco invokes onAddAspect and onUpdateProperties here; this stub fires no policy, and
        // neither do its setType, removeAspect and property setters.
        Node node = node(nodeRef);
        Set<QName> aspects = new LinkedHashSet<>();
        aspects.add(aspectTypeQName);
        aspects.addAll(dictionaryService.getMandatoryAspects(aspectTypeQName));
        addAspects(node, aspects);
        if (aspectProperties != null) {
            putAll(node.properties, aspectProperties);
        }
        touch(nodeRef, node, aspectProperties);
    }

    /** Adds the aspects with the defaults of their properties. */
    private void addAspects(Node node, Collection<QName> aspects) {
        for (QName aspect : aspects) {
            if (node.aspects.add(aspect)) {
                for (Map.Entry<QName, Serializable> e : dictionaryService.getDefaults(aspect).entrySet()) {
                    node.properties.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** Removes the aspect and the properties it defines. */
    @Override
    public synchronized void removeAspect(NodeRef nodeRef, QName aspectTypeQName) {
        Node node = node(nodeRef);
        if (node.aspects.remove(aspectTypeQName)) {
            node.properties.keySet().removeAll(dictionaryService.getPropertyNames(aspectTypeQName));
            touch(nodeRef, node, null);
        }
    }

    @Override
    public synchronized boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName) {
        return node(nodeRef).aspects.contains(aspectTypeQName);
    }

    @Override
    public synchronized Set<QName> getAspects(NodeRef nodeRef) {
        return new LinkedHashSet<>(node(nodeRef).aspects);
    }

    @Override
    public synchronized Map<QName, Serializable> getProperties(NodeRef nodeRef) {
        Map<QName, Serializable> copy = new HashMap<>();
        putAll(copy, node(nodeRef).properties);
        return copy;
    }

    @Override
    public synchronized Serializable getProperty(NodeRef nodeRef, QName qname) {
        return copy(node(nodeRef).properties.get(qname));
    }

    /** Replaces the properties; the name and the audit values are kept when not given. */
    @Override
    public synchronized void setProperties(NodeRef nodeRef, Map<QName, Serializable> properties) {
        Node node = node(nodeRef);
        Map<QName, Serializable> next = new HashMap<>();
        putAll(next, properties);
        for (QName kept : new QName[] {ContentModel.PROP_NAME, ContentModel.PROP_CREATED, ContentModel.PROP_CREATOR,
                ContentModel.PROP_MODIFIED, ContentModel.PROP_MODIFIER}) {
            if (!next.containsKey(kept) && node.properties.containsKey(kept)) {
                next.put(kept, node.properties.get(kept));
            }
        }
        renameCheck(nodeRef, node, next);
        node.properties.clear();
        node.properties.putAll(next);
        touch(nodeRef, node, properties);
    }

    @Override
    public synchronized void setProperty(NodeRef nodeRef, QName qname, Serializable value) {
        Node node = node(nodeRef);
        Map<QName, Serializable> change = new HashMap<>();
        change.put(qname, copy(value));
        renameCheck(nodeRef, node, change);
        node.properties.putAll(change);
        touch(nodeRef, node, change);
    }

    @Override
    public synchronized void removeProperty(NodeRef nodeRef, QName qname) {
        Node node = node(nodeRef);
        node.properties.remove(qname);
        touch(nodeRef, node, null);
    }

    @Override
    public synchronized ChildAssociationRef addChild(NodeRef parentRef, NodeRef childRef, QName assocTypeQName, QName qname) {
        Node parent = node(parentRef);
        Node child = node(childRef);
        checkName(parent, assocTypeQName, childRef, (String) child.properties.get(ContentModel.PROP_NAME));
        // Alfresco fires onCreateChildAssociation for a new secondary child; this stub fires
        // nothing.
        ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, parentRef, qname, childRef, false);
        parent.children.add(assoc);
        child.parents.add(assoc);
        return assoc;
    }

    @Override
    public synchronized ChildAssociationRef moveNode(NodeRef nodeToMoveRef, NodeRef newParentRef, QName assocTypeQName, QName assocQName) {
        Node node = node(nodeToMoveRef);
        Node newParent = node(newParentRef);
        // Alfresco fires onMoveNode when a node is moved; this stub fires nothing.
        if (node.parents.isEmpty()) {
            throw new AlfrescoRuntimeException("The root node cannot be moved: " + nodeToMoveRef);
        }
        checkName(newParent, assocTypeQName, nodeToMoveRef, (String) node.properties.get(ContentModel.PROP_NAME));
        ChildAssociationRef old = node.parents.remove(0);
        nodes.get(old.getParentRef()).children.remove(old);
        ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, newParentRef, assocQName, nodeToMoveRef, true);
        node.parents.add(0, assoc);
        newParent.children.add(assoc);
        return assoc;
    }

    @Override
    public synchronized List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef) {
        return new ArrayList<>(node(nodeRef).parents);
    }

    @Override
    public synchronized List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef) {
        return new ArrayList<>(node(nodeRef).children);
    }

    /** A null pattern matches all. */
    @Override
    public synchronized List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern, QNamePattern qnamePattern) {
        List<ChildAssociationRef> found = new ArrayList<>();
        for (ChildAssociationRef assoc : node(nodeRef).children) {
            if ((typeQNamePattern == null || typeQNamePattern.isMatch(assoc.getTypeQName()))
                    && (qnamePattern == null || qnamePattern.isMatch(assoc.getQName()))) {
                found.add(assoc);
            }
        }
        return found;
    }

    /** The child whose cm:name is the name, ignoring case as names are unique ignoring case. */
    @Override
    public synchronized NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName) {
        for (ChildAssociationRef assoc : node(nodeRef).children) {
            if (assocTypeQName == null || assocTypeQName.equals(assoc.getTypeQName())) {
                Serializable name = nodes.get(assoc.getChildRef()).properties.get(ContentModel.PROP_NAME);
                if (name != null && name.toString().equalsIgnoreCase(childName)) {
                    return assoc.getChildRef();
                }
            }
        }
        return null;
    }

    /** The root's primary parent association has no parent. */
    @Override
    public synchronized ChildAssociationRef getPrimaryParent(NodeRef nodeRef) {
        Node node = node(nodeRef);
        return node.parents.isEmpty() ? new ChildAssociationRef(null, null, null, nodeRef, true) : node.parents.get(0);
    }

    @Override
    public AssociationRef createAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName) {
        AssociationRef assoc = new AssociationRef(sourceRef, assocTypeQName, targetRef);
        synchronized (this) {
            Node source = node(sourceRef);
            Node target = node(targetRef);
            // A duplicate gives a plain AlfrescoRuntimeException in this stub, where Alfresco
            // throws an AssociationExistsException.
            if (source.targets.contains(assoc)) {
                throw new AlfrescoRuntimeException("Association already exists: " + assoc);
            }
            source.targets.add(assoc);
            target.sources.add(assoc);
        }
        policyComponent.invokeAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, sourceRef, assocTypeQName, assoc);
        return assoc;
    }

    @Override
    public void removeAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName) {
        AssociationRef assoc = new AssociationRef(sourceRef, assocTypeQName, targetRef);
        synchronized (this) {
            if (!node(sourceRef).targets.remove(assoc)) {
                return;
            }
            node(targetRef).sources.remove(assoc);
        }
        policyComponent.invokeAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, sourceRef, assocTypeQName, assoc);
    }

    /** A null pattern matches all. */
    @Override
    public synchronized List<AssociationRef> getTargetAssocs(NodeRef sourceRef, QNamePattern qnamePattern) {
        return matching(node(sourceRef).targets, qnamePattern);
    }

    /** A null pattern matches all. */
    @Override
    public synchronized List<AssociationRef> getSourceAssocs(NodeRef targetRef, QNamePattern qnamePattern) {
        return matching(node(targetRef).sources, qnamePattern);
    }

    private static List<AssociationRef> matching(List<AssociationRef> assocs, QNamePattern pattern) {
        List<AssociationRef> found = new ArrayList<>();
        for (AssociationRef assoc : assocs) {
            if (pattern == null || pattern.isMatch(assoc.getTypeQName())) {
                found.add(assoc);
            }
        }
        return found;
    }

    /** The primary path from the store root: the root element, then one element per primary association. */
    @Override
    public synchronized Path getPath(NodeRef nodeRef) {
        List<ChildAssociationRef> assocs = new ArrayList<>();
        NodeRef current = nodeRef;
        while (!node(current).parents.isEmpty()) {
            ChildAssociationRef assoc = node(current).parents.get(0);
            assocs.add(0, assoc);
            current = assoc.getParentRef();
        }
        Path path = new Path();
        path.append(new Path.ChildAssocElement(new ChildAssociationRef(null, null, null, current, true)));
        for (ChildAssociationRef assoc : assocs) {
            path.append(new Path.ChildAssocElement(assoc));
        }
        return path;
    }

    private Node node(NodeRef nodeRef) {
        Node node = nodeRef == null ? null : nodes.get(nodeRef);
        if (node == null) {
            // A missing node gives an AlfrescoRuntimeException in this stub, where Alfresco's node
            // service throws an InvalidNodeRefException.
            throw new AlfrescoRuntimeException("Node does not exist: " + nodeRef);
        }
        return node;
    }

    /** Names are unique, ignoring case, among the cm:contains children of a parent. */
    private void checkName(Node parent, QName assocType, NodeRef childRef, String name) {
        if (name == null || !ContentModel.ASSOC_CONTAINS.equals(assocType)) {
            return;
        }
        for (ChildAssociationRef assoc : parent.children) {
            if (ContentModel.ASSOC_CONTAINS.equals(assoc.getTypeQName()) && !assoc.getChildRef().equals(childRef)) {
                Serializable other = nodes.get(assoc.getChildRef()).properties.get(ContentModel.PROP_NAME);
                if (other != null && other.toString().equalsIgnoreCase(name)) {
                    throw new FileExistsException("The name " + name + " is already taken in " + assoc.getParentRef());
                }
            }
        }
    }

    /** A new cm:name must be free in every folder that holds the node. */
    private void renameCheck(NodeRef nodeRef, Node node, Map<QName, Serializable> change) {
        Serializable name = change.get(ContentModel.PROP_NAME);
        if (name != null && !name.equals(node.properties.get(ContentModel.PROP_NAME))) {
            for (ChildAssociationRef assoc : node.parents) {
                checkName(nodes.get(assoc.getParentRef()), assoc.getTypeQName(), nodeRef, name.toString());
            }
        }
    }

    /** Stamps cm:modified unless the change sets it or the auditable behaviour is off for the node. */
    private void touch(NodeRef nodeRef, Node node, Map<QName, Serializable> change) {
        if (node.aspects.contains(ContentModel.ASPECT_AUDITABLE) && behaviourFilter.isEnabled(nodeRef, ContentModel.ASPECT_AUDITABLE)
                && (change == null || !change.containsKey(ContentModel.PROP_MODIFIED))) {
            node.properties.put(ContentModel.PROP_MODIFIED, new Date());
            node.properties.put(ContentModel.PROP_MODIFIER, currentUser());
        }
    }

    private static String currentUser() {
        String user = AuthenticationUtil.getRunAsUser();
        return user == null ? AuthenticationUtil.getSystemUserName() : user;
    }

    private static void putAll(Map<QName, Serializable> into, Map<QName, Serializable> from) {
        for (Map.Entry<QName, Serializable> e : from.entrySet()) {
            into.put(e.getKey(), copy(e.getValue()));
        }
    }

    /** Mutable values (dates, lists) are copied so that callers never share the stored ones. */
    private static Serializable copy(Serializable value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(o instanceof Date ? new Date(((Date) o).getTime()) : o);
            }
            return list;
        }
        return value;
    }
}
