/*
 * Contract for finding expiring and expired documents as node lists, then acting on those lists.
 */
package com.rl.alfresco.qms.repo.notify;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public interface QmsNotifier {
    List<NodeRef> findExpiringDocuments();  
    List<NodeRef> findExpiredDocuments();
    void handleExpiring(List<NodeRef> docs);
    void handleExpired(List<NodeRef> docs);
}
