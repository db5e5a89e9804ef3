// Stand-in for the Alfresco host: the search service, an fts-alfresco query tested on every node reachable from the store root.
package org.alfresco.repo.search;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/** Hits come in creation order (cm:created, then tree order), or in the order of the parameters' sort fields. */
public class InMemorySearchService implements SearchService {
    private NodeService nodeService;
    private DictionaryService dictionaryService;
    private NamespaceService namespaceService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    @Override
    public ResultSet query(StoreRef store, String language, String query) {
        SearchParameters sp = new SearchParameters();
        sp.addStore(store);
        sp.setLanguage(language);
        sp.setQuery(query);
        return query(sp);
    }

    @Override
    public ResultSet query(SearchParameters sp) {
        // Any language other than fts-alfresco throws here, unlike Alfresco, which also accepts
        // other query languages such as CMIS.
        if (!LANGUAGE_FTS_ALFRESCO.equalsIgnoreCase(sp.getLanguage())) {
            throw new IllegalArgumentException("Unsupported query language: " + sp.getLanguage());
        }
        if (sp.getStores().isEmpty()) {
            throw new IllegalArgumentException("No store to search");
        }
        Predicate<NodeRef> predicate = FtsQuery.parse(sp.getQuery(), nodeService, dictionaryService, namespaceService);
        List<NodeRef> hits = new ArrayList<>();
        for (StoreRef store : sp.getStores()) {
            for (NodeRef node : allNodes(nodeService.getRootNode(store))) {
                // Every reachable node is tested with no read-permission check, unlike Alfresco,
                // which leaves out nodes that the current user cannot read.
                if (predicate.test(node)) {
                    hits.add(node);
                }
            }
        }
        // When there are no sort fields, hits stay in cm:created order, unlike Alfresco, which
        // orders unsorted results by relevance score.
        hits.sort(Comparator.comparing(node -> (Date) nodeService.getProperty(node, ContentModel.PROP_CREATED),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        for (int i = sp.getSortDefinitions().size() - 1; i >= 0; i--) {
            hits.sort(comparator(sp.getSortDefinitions().get(i)));
        }
        if (sp.getMaxItems() >= 0 && hits.size() > sp.getMaxItems()) {
            hits = new ArrayList<>(hits.subList(0, sp.getMaxItems()));
        }
        return new InMemoryResultSet(hits);
    }

    /** Depth first over child associations, each node once. */
    private List<NodeRef> allNodes(NodeRef root) {
        List<NodeRef> nodes = new ArrayList<>();
        Set<NodeRef> seen = new HashSet<>();
        Deque<NodeRef> todo = new ArrayDeque<>();
        todo.push(root);
        while (!todo.isEmpty()) {
            NodeRef node = todo.pop();
            if (!seen.add(node)) {
                continue;
            }
            nodes.add(node);
            List<ChildAssociationRef> children = nodeService.getChildAssocs(node);
            for (int i = children.size() - 1; i >= 0; i--) {
                todo.push(children.get(i).getChildRef());
            }
        }
        return nodes;
    }

    private Comparator<NodeRef> comparator(SearchParameters.SortDefinition sort) {
        String field = sort.getField().startsWith("@") ? sort.getField().substring(1) : sort.getField();
        QName property = field.startsWith("{") ? QName.createQName(field) : QName.createQName(field, namespaceService);
        Comparator<NodeRef> comparator = Comparator.comparing(node -> nodeService.getProperty(node, property),
                Comparator.nullsFirst(InMemorySearchService::compareValues));
        return sort.isAscending() ? comparator : comparator.reversed();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Serializable a, Serializable b) {
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        if (a instanceof Comparable && a.getClass().equals(b.getClass())) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private class InMemoryResultSet implements ResultSet {
        private final List<NodeRef> nodeRefs;

        InMemoryResultSet(List<NodeRef> nodeRefs) {
            this.nodeRefs = nodeRefs;
        }

        @Override
        public int length() {
            return nodeRefs.size();
        }

        @Override
        public ResultSetRow getRow(int i) {
            return new Row(nodeRefs.get(i));
        }

        @Override
        public List<NodeRef> getNodeRefs() {
            return new ArrayList<>(nodeRefs);
        }

        @Override
        public Iterator<ResultSetRow> iterator() {
            Iterator<NodeRef> refs = nodeRefs.iterator();
            return new Iterator<ResultSetRow>() {
                @Override
                public boolean hasNext() {
                    return refs.hasNext();
                }

                @Override
                public ResultSetRow next() {
                    return new Row(refs.next());
                }
            };
        }

        @Override
        public void close() {
        }
    }

    private class Row implements ResultSetRow {
        private final NodeRef nodeRef;

        Row(NodeRef nodeRef) {
            this.nodeRef = nodeRef;
        }

        @Override
        public NodeRef getNodeRef() {
            return nodeRef;
        }

        @Override
        public Serializable getValue(QName qname) {
            return nodeService.getProperty(nodeRef, qname);
        }
    }
}
