// Stand-in for the Alfresco host: what a quick share hands back.
package org.alfresco.service.cmr.quickshare;

import java.io.Serializable;

public class QuickShareDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;

    public QuickShareDTO(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
