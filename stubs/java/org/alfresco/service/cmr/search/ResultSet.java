// Stand-in for the Alfresco host: the result of a search.
package org.alfresco.service.cmr.search;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public interface ResultSet extends Iterable<ResultSetRow> {
    int length();

    ResultSetRow getRow(int i);

    List<NodeRef> getNodeRefs();

    void close();
}
