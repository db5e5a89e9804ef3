package com.rl.alfresco.qms.repo.nodecache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;

/**
 * Per-node cache over NodeService reads. Each getter queries the repository once, and only while
 * its field is null; setters and add methods fill the same fields without writing to the
 * repository.
 */
public class NodeContext {

    /**
     * Matches every QName, so targets() and sources() fetch associations of all types and filter
     * locally.
     */
    private static final QNamePattern GETALL = new QNamePattern() {
        public boolean isMatch(QName qName) {
            return true;
        }
    };

    public NodeRef nodeRef = null;
    private NodeContext parent;

    private QName nodeType = null;
    public QName assocName = null;
    public QName assocType = null;
    public QName aspectType = null;

    public NodeContext child;

    /**
     * Node properties, lazy loaded
     */
    private Map<QName, Serializable> properties = null;

    /**
     * Collection of NodeContext for each aspect, lazy loaded
     */
    private Collection<NodeContext> aspects = null;

    /**
     * Collection of NodeContext refs for each child node, lazy loaded
     */
    private Collection<NodeContext> children = null;

    /**
     * Collection of NodeContext refs for each target node, lazy loaded
     */
    private Collection<NodeContext> targets = null;

    /**
     * Collection of NodeContext refs for each parent node, lazy loaded
     */
    private Collection<NodeContext> parents = null;

    /**
     * Collection of NodeContext refs for each source node, lazy loaded
     */
    private Collection<NodeContext> sources = null;

    /**
     * NodeService reference for reading from repo
     */
    private static NodeService nodeService;

    public void clearForReuse() {
        clearForReuse(this);
    }

    /**
     * Recurses through parent, child and every cached collection with no visited set, so the
     * reachable graph must be free of cycles or this never returns.
     */
    public void clearForReuse(NodeContext nc) {
        if (null == nc) {
            return;
        }

        nc.nodeRef = null;

        // Recursion happens after this node's own nodeRef is nulled, so a cycle back here still
        // sees a cleared nodeRef but keeps recursing.
        clearForReuse(nc.parent);
        nc.parent = null;

        nc.nodeType = null;

        nc.assocName = null;
        nc.assocType = null;
        nc.aspectType = null;

        clearForReuse(nc.child);

        nc.properties = null;

        // The contexts inside the collections are cleared, then the collections are dropped so the
        // next reads query the repository for the new node.
        if (null != nc.aspects) {
            for (NodeContext ref : nc.aspects) {
                clearForReuse(ref);
            }
            nc.aspects = null;
        }
        if (null != nc.children) {
            for (NodeContext ref : nc.children) {
                clearForReuse(ref);
            }
            nc.children = null;
        }
        if (null != nc.targets) {
            for (NodeContext ref : nc.targets) {
                clearForReuse(ref);
            }
            nc.targets = null;
        }
        if (null != nc.parents) {
            for (NodeContext ref : nc.parents) {
                clearForReuse(ref);
            }
            nc.parents = null;
        }
        if (null != nc.sources) {
            for (NodeContext ref : nc.sources) {
                clearForReuse(ref);
            }
            nc.sources = null;
        }
    }

    /**
     * nodeService is static, so every constructor replaces the service used by all instances,
     * including existing ones.
     */
    public NodeContext(NodeService nodeService) {
        NodeContext.nodeService = nodeService;
    }

    public NodeContext(NodeService nodeService, NodeRef nodeRef) {
        NodeContext.nodeService = nodeService;
        this.nodeRef = nodeRef;
    }

    /**
     * Stores the given context as is, so its nodeRef, assocType and assocName are whatever the
     * caller set.
     */
    public final void setParent(NodeContext parent) {
        this.parent = parent;
    }

    /**
     * Gets or retrieves the NodeContext type. The following retrievals will
     * return this and not re-read from the repository.
     * 
     * @return QName NodeContext type
     */
    public final QName type() {
        if (null == nodeType) {
            nodeType = nodeService.getType(nodeRef);
        }
        return nodeType;
    }

    /**
     * Sets the NodeContext type. Useful for setting the values already read
     * from the repository.
     * 
     * @param type
     *            QName NodeContext type
     */
    public final void setType(QName type) {
        nodeType = type;
    }

    /**
     * Gets or retrieves the NodeContext properties. The following retrievals
     * will return this and not re-read from the repository.
     * 
     * @return Map<QName Serializable> of NodeContext properties
     */
    public final Map<QName, Serializable> properties() {
        // setProperty and enforceProperty later put into this map, so the map the service returns
        // must accept put.
        if (null == properties) {
            properties = nodeService.getProperties(nodeRef);
        }
        return properties;
    }

    /**
     * Sets the NodeContext properties. Useful for setting the values already
     * read from the repository.
     * 
     * @param properties
     *            Map<QName Serializable> of NodeContext properties
     */
    public final void setProperties(Map<QName, Serializable> properties) {
        this.properties = properties;
    }

    /**
     * Gets or retrieves the NodeContext aspects. The following retrievals will
     * return this and not re-read from the repository.
     * 
     * @return Collection<NodeContext>, each with the nodeRef of the node and
     *         one of its aspects as aspectType.
     */
    public final Collection<NodeContext> aspects() {
        // Each aspect becomes a context sharing this nodeRef with aspectType set. The list is an
        // ArrayList so enforceAspect can append to it.
        if (null == aspects) {
            Collection<QName> a = nodeService.getAspects(nodeRef);
            aspects = new ArrayList<NodeContext>(a.size());
            for (QName qn : a) {
                NodeContext nc = new NodeContext(nodeService, nodeRef);
                nc.aspectType = qn;
                aspects.add(nc);
            }
        }

        return aspects;
    }

    /**
     * Use to override the parent ref in the cache from the service.
     * 
     * @param pr
     *            NodeRef new parent for container
     * @return NodeContext for new parent
     */
    public final NodeContext setParent(NodeRef pr) {
        // The new parent has no assocType or assocName, unlike one read by parent().
        parent = new NodeContext(nodeService, pr);
        return parent;
    }

    /**
     * Gets or retrieves the NodeContext parent. The following retrievals will
     * return this and not re-read from the repository.
     * 
     * @return NodeContext Primary parent container of this object
     */
    public final NodeContext parent() {
        // With no primary parent, or a null parent ref, parent stays null, so every call repeats
        // the service lookup and returns null.
        if (null == parent) {
            ChildAssociationRef parentRef = nodeService
                    .getPrimaryParent(nodeRef);
            if (null != parentRef) {
                if (null != parentRef.getParentRef()) {
                    parent = new NodeContext(nodeService);

                    parent.nodeRef = parentRef.getParentRef();
                    parent.assocType = parentRef.getTypeQName();
                    parent.assocName = parentRef.getQName();
                }
            }
        }

        return parent;
    }

    /**
     * Gets or retrieves the NodeContext's children. The following retrievals
     * will return this and not re-read from the repository.
     * 
     * @return Collection<NodeContext> of NodeContext's children refs
     */
    public final Collection<NodeContext> children() {
        // If the service returns null, children stays null and is returned as null; the next call
        // queries again.
        if (null == children) {
            List<ChildAssociationRef> childrenRefs = nodeService
                    .getChildAssocs(nodeRef);
            if (null != childrenRefs) {
                children = new ArrayList<NodeContext>(childrenRefs.size());
                for (ChildAssociationRef car : childrenRefs) {
                    NodeContext nr = new NodeContext(nodeService);
                    nr.nodeRef = car.getChildRef();
                    nr.assocType = car.getTypeQName();
                    nr.assocName = car.getQName();

                    children.add(nr);
                }
            }
        }

        return children;
    }

    /**
     * Add nc to the children collection. To be used externally by actors who
     * manually add children nodes to their respective repo node parents. Note
     * that it will not persist to the repository, but will internally populate
     * the children() collection for future retrieval.
     * 
     * @param nc
     *            NodeContext node to add to the children.
     */
    public final void addChild(NodeContext nc) {
        // Called before children() has loaded, this starts a new list, so children() then returns
        // only the manually added nodes and never reads the repository.
        if (null == children) {
            children = new ArrayList<NodeContext>(1);
        }

        children.add(nc);
    }

    /**
     * Sets the collection returned by children(). To be used externally by
     * actors who manually build their respective repo node children
     * collection. Note that this will not actually update the repository on
     * its own!
     * 
     * @param children
     *            Collection(NodeContext) nodes to replace the children.
     */
    public final void setChildren(ArrayList<NodeContext> children) {
        // Passing null makes the next children() reread from the repository.
        this.children = children;
    }

    /**
     * Add nc to the parents collection. To be used externally by actors who
     * manually add parents nodes to their respective repo node parents. Note
     * that it will not persist to the repository, but will internally populate
     * the parents() collection for future retrieval.
     * 
     * @param nc
     *            NodeContext node to add to the parents.
     */
    public final void addParent(NodeContext nc) {
        // As with addChild, an early call stops parents() from ever reading the repository.
        if (null == parents) {
            parents = new ArrayList<NodeContext>(1);
        }

        parents.add(nc);
    }

    /**
     * Sets the collection returned by parents(). To be used externally by
     * actors who manually build their respective repo node parent collection.
     * Note that this will not actually update the repository on its own!
     * 
     * @param parents
     *            Collection(NodeContext) nodes to replace the parents.
     */
    public final void setParents(ArrayList<NodeContext> parents) {
        this.parents = parents;
    }

    /**
     * Gets or retrieves the NodeContext's parents. The following retrievals
     * will return this and not re-read from the repository.
     * 
     * @return Collection<NodeContext> of parents nodes. Each NodeContext in the
     *         collection has the following properties set: nodeRef, assocType,
     *         assocName
     */
    public final Collection<NodeContext> parents() {
        if (null == parents) {
            List<ChildAssociationRef> parentRefs = nodeService
                    .getParentAssocs(nodeRef);
            if (null != parentRefs) {
                parents = new ArrayList<NodeContext>(parentRefs.size());
                for (ChildAssociationRef car : parentRefs) {
                    NodeContext nr = new NodeContext(nodeService);
                    nr.nodeRef = car.getParentRef();
                    nr.assocType = car.getTypeQName();
                    nr.assocName = car.getQName();

                    parents.add(nr);
                }
            }
        }

        return parents;
    }

    /**
     * Gets or retrieves the NodeContext's targets. The following retrievals
     * will return this and not re-read from the repository.
     * 
     * @return Collection<NodeContext> of targets nodes. Each NodeContext in the
     *         collection has the following properties set: nodeRef, assocType
     */
    public final Collection<NodeContext> targets() {
        if (null == targets) {
            // Each entry gets the target nodeRef and assocType; assocName stays null.
            List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(
                    nodeRef, GETALL);
            if (null != targetAssocs) {
                targets = new ArrayList<NodeContext>(targetAssocs.size());
                for (AssociationRef assocRef : targetAssocs) {
                    NodeContext nr = new NodeContext(nodeService);
                    nr.nodeRef = assocRef.getTargetRef();
                    nr.assocType = assocRef.getTypeQName();
                    targets.add(nr);
                }
            }
        }

        return targets;
    }

    /**
     * Filters the targets based on assoc type.
     * 
     * @param qn
     *            QName Association type.
     * @return Collection<NodeContext> with the following properties set:
     *         nodeRef, assocType
     */
    public final Collection<NodeContext> targets(QName qn) {
        // Returns a new list each call; the cached targets collection is never changed.
        Collection<NodeContext> targets = targets();
        ArrayList<NodeContext> filtered = new ArrayList<NodeContext>(
                targets.size());

        for (NodeContext nc : targets) {
            // QName acts as its own pattern here, so this is an exact type match.
            if (nc.assocType.isMatch(qn)) {
                filtered.add(nc);
            }
        }

        return filtered;
    }

    /**
     * Gets or retrieves the NodeContext's sources. The following retrievals
     * will return this and not re-read from the repository.
     * 
     * @return Collection<NodeContext> of sources nodes. Each NodeContext in the
     *         collection has the following properties set: nodeRef, assocType
     */
    public final Collection<NodeContext> sources() {
        if (null == sources) {
            List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(
                    nodeRef, GETALL);
            if (null != sourceAssocs) {
                sources = new ArrayList<NodeContext>(sourceAssocs.size());
                for (AssociationRef assocRef : sourceAssocs) {
                    NodeContext nr = new NodeContext(nodeService);
                    nr.nodeRef = assocRef.getSourceRef();
                    nr.assocType = assocRef.getTypeQName();
                    sources.add(nr);
                }
            }
        }

        return sources;
    }

    /**
     * Filters the sources based on assoc type.
     * 
     * @param qn
     *            QName source association type.
     * @return Collection<NodeContext> with the following properties set:
     *         nodeRef, assocType
     */
    public final Collection<NodeContext> sources(QName qn) {
        Collection<NodeContext> sources = sources();
        ArrayList<NodeContext> filtered = new ArrayList<NodeContext>(
                sources.size());

        for (NodeContext nc : sources) {
            if (nc.assocType.isMatch(qn)) {
                filtered.add(nc);
            }
        }

        return filtered;
    }

    /**
     * Performs fast aspect existence checking prior to reading from server.
     * 
     * @param aspect
     *            QName aspect to be checked for
     * @return boolean if the node has the aspect
     */
    public final boolean hasAspect(QName aspect) {
        // The cache can only confirm an aspect. A miss, or an unloaded cache, always goes to the
        // service.
        if (null != aspects) {
            for (NodeContext nc : aspects) {
                if ((null != nc.aspectType) && (nc.aspectType.equals(aspect))) {
                    return true;
                }
            }
        }

        if (nodeService.hasAspect(nodeRef, aspect)) {
            return true;
        }

        return false;
    }

    /**
     * Enforces a particular aspect on the current node. Also sets to currently
     * cached aspects list, if present.
     * 
     * @param aspect
     *            QName aspect to be applied.
     */
    public final void enforceAspect(QName aspect) {
        if (hasAspect(aspect)) {
            return;
        }

        // The cache is nulled during addAspect so that, if it throws, the next aspects() rereads
        // instead of trusting a stale list.
        Collection<NodeContext> aspectsTemp = aspects;
        aspects = null;

        nodeService.addAspect(nodeRef, aspect, Collections.<QName, Serializable> emptyMap());

        /*
         * Checks if this has already been pulled by aspects()
         */ 
        if (null != aspectsTemp) {
            NodeContext nc = new NodeContext(nodeService, nodeRef);
            nc.aspectType = aspect;
            // Appended only when aspects were already loaded; otherwise a later aspects() reads
            // the new aspect from the repository.
            aspectsTemp.add(nc);

            aspects = aspectsTemp;
        }
    }

    /**
     * Gets a property. Performs check within cached properties before querying
     * service, if present.
     * 
     * @param property
     *            QName property
     * @return Serializable Pointer to cached property
     */
    public final Serializable getProperty(QName property) {
        Serializable s = null;
        // Once properties are loaded, this answers only from the cache. An absent key returns null
        // without asking the service.
        if (null != properties) {
            s = properties.get(property);
        } else {
            s = nodeService.getProperty(nodeRef, property);
        }

        return s;
    }

    /**
     * Sets a property. Updates cached properties, if present.
     * 
     * @param property
     *            QName property key
     * @param value
     *            Serializable property value
     */
    public final void setProperty(QName property, Serializable value) {
        // The repository is written first, so a failure leaves the cache unchanged.
        nodeService.setProperty(nodeRef, property, value);

        if (null != properties) {
            properties.put(property, value);
        }
    }

    /**
     * Enforces a particular property key and value on the current node. Also
     * sets to currently cached properties, if present. Checks only the cache
     * properties if present.
     * 
     * @param property
     *            QName property key
     * @param value
     *            Serializable value
     */
    public final void enforceProperty(QName property, Serializable value) {
        Serializable s = getProperty(property);
        // A null current value never counts as equal, so a null value is always written.
        if ((null != s) && (s.equals(value))) {
            return;
        }

        // The cache is nulled during the write so a failure forces the next properties() to
        // reread.
        Map<QName, Serializable> tempProps = properties;
        properties = null;

        nodeService.setProperty(nodeRef, property, value);

        /*
         * Check if this has already been pulled by properties()
         */
        if (null != tempProps) {
            tempProps.put(property, value);

            properties = tempProps;
        }
    }

    /**
     * Performs fast type checking prior to reading from server. General, first
     * check against internally cached nodeType. If NULL, pulls from nodeService
     * (caching it from SVC as well).
     * 
     * @param type
     *            QName node type
     * @return boolean if the node is the correct type
     */
    public final boolean hasType(QName type) {
        // A matching cached type answers without a service call.
        if ((null != nodeType) && (nodeType.equals(type))) {
            return true;
        }

        // type() returns the cached value if one is set, so a cached type that differs is never
        // refreshed here.
        if (type().equals(type)) {
            return true;
        }

        return false;
    }

    /**
     * Enforces and sets the type of this NodeContext. For cached checks see
     * hasType(QName).
     * 
     * @param type
     *            QName node type
     */
    public final void enforceType(QName type) {
        if (hasType(type)) {
            return;
        }

        // Cleared first so a failing setType leaves no cached type; it is set only after the write
        // succeeds.
        nodeType = null;
        nodeService.setType(nodeRef, type);
        nodeType = type;
    }
}
