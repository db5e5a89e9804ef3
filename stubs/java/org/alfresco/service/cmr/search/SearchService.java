// Stand-in for the Alfresco host: the search service.
package org.alfresco.service.cmr.search;

import org.alfresco.service.cmr.repository.StoreRef;

public interface SearchService {
    String LANGUAGE_FTS_ALFRESCO = "fts-alfresco";

    ResultSet query(SearchParameters searchParameters);

    ResultSet query(StoreRef store, String language, String query);
}
