/*
 * Runs a full-text search in the workspace SpacesStore for nodes that have the qms:template aspect
 * and whose qms:applicabletypes matches the given document type. Returns each hit's template id
 * property, in result order.
 */
package com.rl.alfresco.qms.repo.constraint;

import com.rl.alfresco.qms.model.QMSModel;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;

public class TemplatesConstraintBean {
    private final SearchService searchService;

    public TemplatesConstraintBean(SearchService searchService) {
        this.searchService = searchService;
    }

    public List<String> getAllowedValues(String documentType){
        final SearchParameters sp = new SearchParameters();

        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
        sp.setQuery("ASPECT:qms:template AND qms:applicabletypes:" + documentType);

        ResultSet results = null;

        try {
            results = searchService.query(sp);
            ArrayList<String> templates = new ArrayList<>(results.length());
            for (ResultSetRow resultSetRow : results) {
                templates.add((String) resultSetRow.getValue(QMSModel.PROP_TEMPLATEID));
            }

            return templates;

        } finally {
            if ( results != null )
                results.close();

        }
    }
}
