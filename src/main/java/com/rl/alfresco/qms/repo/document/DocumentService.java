/*
 * Declares the document operations the rest of the program calls: mapping a document type string
 * to a QName, setting permissions and status, granting and removing author and owner rights for a
 * given user node, moving a document into a folder or its owner's folder, and creating a folder
 * under a parent. The declarations fix only the signatures; the order of calls and the handling of
 * missing nodes are decided by the implementations.
 */
package com.rl.alfresco.qms.repo.document;

import com.rl.alfresco.qms.model.MetadataConstants;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface DocumentService {
	
	public QName getQNameForDocumentType(String documentType);
	
	void inheritPermissions(NodeRef nodeRef);
	
	boolean copyReaderPermissions(NodeRef fromRef, NodeRef toRef);
	
	void assignEveryoneConsumer(NodeRef nodeRef);
	
	void setStatus(MetadataConstants.PROP_STATUS status, NodeRef nodeRef);
	
	public void grantAuthorPermission(NodeRef document, NodeRef user);
	
	public void removeAuthorPermission(NodeRef document, NodeRef user);
	
	public void updateAuthorValue(NodeRef document);
	
	public void grantDocumentOwnerPermission(NodeRef document, NodeRef owner);
	
	public void removeDocumentOwnerPermission(NodeRef document, NodeRef owner);
	
	public void moveDocument(NodeRef document, NodeRef folder);
	
	public NodeRef createFolder(final String folderName, final NodeRef folder);
	
	/**
	 * Moves the document into the folder of its owner.
	 */
	void moveDocumentToOwner(final NodeRef nodeRef, final boolean inactive, final boolean reactivate);

}
