// Stand-in for the Alfresco host: what a search asks for: stores, language, query, sort order and limit.
package org.alfresco.service.cmr.search;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;

public class SearchParameters {
    private final List<StoreRef> stores = new ArrayList<>();
    private final List<SortDefinition> sortDefinitions = new ArrayList<>();
    private String language;
    private String query;
    private int maxItems = -1;

    public void addStore(StoreRef storeRef) {
        stores.add(storeRef);
    }

    public List<StoreRef> getStores() {
        return stores;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /** field is a property as "{uri}local" or "@{uri}local". */
    public void addSort(String field, boolean ascending) {
        sortDefinitions.add(new SortDefinition(field, ascending));
    }

    public List<SortDefinition> getSortDefinitions() {
        return sortDefinitions;
    }

    public static class SortDefinition {
        private final String field;
        private final boolean ascending;

        /**
         * Unlike Alfresco's SortDefinition, which also takes a SortType, this constructor takes
         * none, so no sort here has a type.
         */
        public SortDefinition(String field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }

        public String getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }
    }
}
