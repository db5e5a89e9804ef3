/*
 * Contract for placing a document node into a folder chosen from its metadata, and for creating
 * folders there.
 */
package com.rl.alfresco.qms.repo.document;

import org.alfresco.service.cmr.repository.NodeRef;

public interface DocumentPlacementStrategy {
	
	 void moveDocumentToPlacement(final NodeRef nodeRef, final boolean inactive, final boolean reactivate);

	NodeRef createFolder(final String folderName, final NodeRef folder);
	
}
