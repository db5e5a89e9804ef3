/*
 * Places a QMS document into a per-person folder derived from the users linked to it through the
 * authors association. moveDocumentToPlacement reads each author's first, last and user names,
 * then picks the archive, memo or document root, which is found by its configured name through a
 * full-text search. It finds or creates the person folder, under a one-letter folder for the
 * archive and memo roots, and hands the node to moveDocument, which renames it on a name clash and
 * moves it as the system user. The three root NodeRef fields are shared state, refreshed by the
 * find methods before each use.
 */
package com.rl.alfresco.qms.repo.document.impl;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.document.DocumentPlacementStrategy;
import com.rl.alfresco.qms.repo.jscript.ScriptGlobalConfigService;

import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DocumentAuthorPlacementStrategy implements
		DocumentPlacementStrategy {
	
	private static final Logger LOGGER = Logger.getLogger(DocumentAuthorPlacementStrategy.class);
	private final NodeService nodeService;
	private final FileFolderService fileFolderService;
	private final SearchService searchService;
	private final ScriptGlobalConfigService globalProperties;
	/**
	 * Root folder references filled by the matching find method. Each stays null until its first
	 * exact-name hit and keeps its old value when a later search finds no exact match.
	 */
	private NodeRef documentRootNode;
	private NodeRef memoRootNode;
	private NodeRef inactiveRootNode;
	
	public DocumentAuthorPlacementStrategy(final NodeService nodeService, final FileFolderService fileFolderService, final SearchService searchService,
			final ScriptGlobalConfigService globalProperties) {
		this.nodeService = nodeService;
		this.fileFolderService = fileFolderService;
		this.searchService = searchService;
		this.globalProperties=globalProperties;
	}

	/**
	 * Moves the document into the folder as the system user, so the caller's own permissions on
	 * either folder do not decide whether the move works. If the target already holds a child of
	 * that name and it is the document itself, the work ends without a move; if it is a different
	 * node, a numbered name is used instead.
	 */
	public void moveDocument(final NodeRef document, final NodeRef folder) {
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<FileInfo>() {
			@Override
			public FileInfo doWork() throws Exception {
				// Resolve naming conflicts on target folder before Move/copy
				String name = (String) nodeService.getProperty(
						document, ContentModel.PROP_NAME);
				// Counter appended to the base name; it grows by one per clash, so the first free
				// numbered name is used.
				int addName = 0;

				NodeRef existing = fileFolderService.searchSimple(folder, name);
				String newName = null;
				while (null != existing) {
					if (existing.equals(document)) {
						LOGGER.warn("Same existing doc. found, not moving - name: " + name);
						return fileFolderService.getFileInfo(document);
					}
					
					LOGGER.error("Different existing doc. found, not moving - name: " + name);
					addName++;
					// Inserts the counter between base name and extension: report.pdf becomes
					// report1.pdf, then report2.pdf; notes, which has no extension, becomes
					// notes1; a.tar.gz becomes a.tar1.gz because only the last extension is split
					// off.
					newName = FilenameUtils.getBaseName(name) + addName + (FilenameUtils.getExtension(name).isEmpty() ? "" : FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(name));
					existing = fileFolderService.searchSimple(folder, newName);
				}
				// newName is still null when there was no clash, and the move then keeps the
				// document's current name.
				if (null != newName) {
					return fileFolderService.move(document, folder, newName);
				} else {
					return fileFolderService.move(document, folder, null);
				}
				
			}
		}, AuthenticationUtil.getSystemUserName());

	}
	/**
	 * Picks the target folder from the author associations and moves the document there. inactive
	 * sends it to the archive root. reactivate only disables the early return, so a document whose
	 * parent is already named after an author is still placed again, for example from an archive
	 * person folder back to the active roots.
	 */
	@Override
	public void moveDocumentToPlacement(final NodeRef nodeRef, final boolean inactive, final boolean reactivate) {
		ChildAssociationRef childAssociationRef = nodeService.getPrimaryParent(nodeRef);
		// Read once before the loop; every author's folder name is compared with this original
		// parent name.
		String folderName = (String) nodeService.getProperty(childAssociationRef.getParentRef(),ContentModel.PROP_NAME);
		List<AssociationRef> associationRefs = nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_AUTHORS);
		NodeRef targetFolder = null;
		
		// A document already in one of its authors' folders stays there. Otherwise it is moved once,
		// into the folder of the last author.
		for (AssociationRef assoc: associationRefs) {
		final NodeRef authorRef = assoc.getTargetRef();
		String ownerFirstName = (String) nodeService.getProperty(authorRef,ContentModel.PROP_FIRSTNAME);
		String ownerLastName = (String) nodeService.getProperty(authorRef,ContentModel.PROP_LASTNAME);
		String ownerUserName = (String) nodeService.getProperty(authorRef,ContentModel.PROP_USERNAME);
		
		// Person folder name: first name Anna, last name Berg and user name aberg give Anna Berg
		// (aberg). The lookups below find the folder only on an exact cm:name match.
		String ownerFolderName = ownerFirstName + " " + ownerLastName + " (" + ownerUserName + ")";
		Boolean memo = false;
		if (nodeService.getType(nodeRef).equals(QMSModel.TYPE_MEMORANDUM)) {
			memo =true;
		}
		// The return ends the whole method, so folders already found or created for earlier
		// authors stay as they are and nothing is moved.
		if(folderName.equals(ownerFolderName) && !inactive && !reactivate){
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("The document "+nodeRef+" is in the right ownerFolder");
			}
			return;
		}
		NodeRef ownerFolder;
		// Only the archive and memo branches use this letter; active non-memo person folders sit
		// directly under the document root.
		String intermediateFolderName = getIntermediateFolderName(ownerFirstName, ownerLastName, ownerUserName);
		
		// An inactive memo takes this branch like any other document, so it goes to the archive,
		// not the memo root.
		if(inactive){
			findInactiveRootFolder();
			NodeRef intermediateFolder = fileFolderService.searchSimple(inactiveRootNode, intermediateFolderName );
			if(intermediateFolder!=null)
				ownerFolder = getOwnerFolder(intermediateFolder,ownerFolderName);
			else
				ownerFolder = null;
		}
		else {
			if (memo) {
				// Memo owner folders sit under a letter folder, as they are created below.
				findMemoRootFolder();
				NodeRef intermediateFolder = fileFolderService.searchSimple(memoRootNode, intermediateFolderName);
				ownerFolder = intermediateFolder == null ? null : getOwnerFolder(intermediateFolder,ownerFolderName);
			} else {
				// Each branch reruns its root search before reading the field, so a root renamed
				// to the configured name is picked up on the next call.
				findRootFolder();
				ownerFolder = getOwnerFolder(documentRootNode,ownerFolderName);
			}
		}

		// Creation mirrors the lookup: archive and memo person folders get their letter folder
		// first if it is missing, while other active documents get the person folder straight
		// under the document root.
		if(ownerFolder==null && inactive){
			NodeRef intermediateFolder = fileFolderService.searchSimple(inactiveRootNode, intermediateFolderName);
			if(intermediateFolder==null)
			{
				NodeRef parentOwnerFolder = createFolder( intermediateFolderName,inactiveRootNode);
				ownerFolder = createFolder( ownerFolderName,parentOwnerFolder);
			}
			else	{
				ownerFolder = createFolder(ownerFolderName, intermediateFolder);
			}
		}
		else if(ownerFolder==null && !memo) {
			ownerFolder = createFolder(ownerFolderName, documentRootNode);
		} else if (ownerFolder==null && memo) {
			NodeRef intermediateFolder = fileFolderService.searchSimple(memoRootNode, intermediateFolderName);
			if(intermediateFolder==null)
			{
				NodeRef parentOwnerFolder = createFolder( intermediateFolderName,memoRootNode);
				ownerFolder = createFolder( ownerFolderName,parentOwnerFolder);
			} else {
				ownerFolder = createFolder(ownerFolderName, intermediateFolder);
			}
		}
		// Overwritten on each pass, so with several authors the last author's folder becomes the
		// target, even though a folder is found or created for every author visited.
		targetFolder = ownerFolder;
		}
		// targetFolder stays null only when the document has no author associations, and then
		// nothing is moved.
		if (targetFolder != null) {
		moveDocument(nodeRef,targetFolder);
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("The document "+nodeRef+" has been moved from "+childAssociationRef.getParentRef()+" to "+targetFolder);
		}
		}
	}
	
	/**
	 * Queries the workspace store for folders with the configured documents folder name. The
	 * full-text match on cm:name can also return folders whose names merely contain the term, so
	 * each hit is checked for an exact name; if several match exactly, the last row wins. The
	 * result set is closed in finally, so it is released even when iteration throws.
	 */
	private void findRootFolder(){
		final String rootFolderName = globalProperties.getProperty("qms.documents.folder.name");
		final SearchParameters sp = new SearchParameters();
		sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
		sp.setQuery("TYPE:\""+ContentModel.TYPE_FOLDER.toString()+"\" AND cm:name:\"" + rootFolderName+"\"");
		ResultSet results = null;
		try {
			results = searchService.query(sp);
			for (ResultSetRow resultSetRow : results) {
				NodeRef nodeRef = resultSetRow.getNodeRef();
				String documentFolderName = (String) nodeService.getProperty(nodeRef,ContentModel.PROP_NAME);
				if (rootFolderName.equals(documentFolderName))
				documentRootNode=resultSetRow.getNodeRef();
			}
		}finally {
			if (results != null) {
				results.close();
			}
		}
	
	}
	
	/**
	 * Same search as findRootFolder, keyed by the configured memo folder name and filling
	 * memoRootNode.
	 */
	private void findMemoRootFolder(){
		final String memoFolderName = globalProperties.getProperty("qms.memo.folder.name");
		final SearchParameters sp = new SearchParameters();
		sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
		sp.setQuery("TYPE:\""+ContentModel.TYPE_FOLDER.toString()+"\" AND cm:name:\"" + memoFolderName+"\"");
		ResultSet results = null;
		try {
			results = searchService.query(sp);
			for (ResultSetRow resultSetRow : results) {
				NodeRef nodeRef = resultSetRow.getNodeRef();
				String documentFolderName = (String) nodeService.getProperty(nodeRef,ContentModel.PROP_NAME);
				if (memoFolderName.equals(documentFolderName))
				memoRootNode=resultSetRow.getNodeRef();
			}
		}finally {
			if (results != null) {
				results.close();
			}
		}
	
	}
	
	/**
	 * Same search, keyed by the configured archive folder name and filling inactiveRootNode.
	 */
	private void findInactiveRootFolder(){
		final String inactiveFolderName = globalProperties.getProperty("qms.archive.folder.name");
		final SearchParameters sp = new SearchParameters();
		sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
		sp.setQuery("TYPE:\""+ContentModel.TYPE_FOLDER.toString()+"\" AND cm:name:\"" + inactiveFolderName+"\"");
		ResultSet results = null;
		try {
			results = searchService.query(sp);
			for (ResultSetRow resultSetRow : results) {
				NodeRef nodeRef = resultSetRow.getNodeRef();
				String documentFolderName = (String) nodeService.getProperty(nodeRef,ContentModel.PROP_NAME);
				if (inactiveFolderName.equals(documentFolderName))
					inactiveRootNode=resultSetRow.getNodeRef();
			}
		}finally {
			if (results != null) {
				results.close();
			}
		}

	}
	
	/**
	 * Looks for a direct child with exactly this name and returns null when there is none.
	 */
	private NodeRef getOwnerFolder(final NodeRef rootNode,final String ownerFolderName){
		
		return fileFolderService.searchSimple(rootNode, ownerFolderName);
	}

	/**
	 * Chooses the letter for the intermediate folder. An empty last name gives the first name;
	 * otherwise an empty first name gives the user name; otherwise the last name is used. Its
	 * first character is then upper-cased: Anna Berg gives B, anna with no last name gives A, and
	 * Berg with no first name and user name jdoe gives J.
	 */
	private String getIntermediateFolderName(String ownerFirstName,String ownerLastName,String ownerUserName){
		
		String intermediateFolderName = (StringUtils.isEmpty(ownerLastName) ? ownerFirstName :
			(StringUtils.isEmpty(ownerFirstName) ? ownerUserName : ownerLastName));
		intermediateFolderName = StringUtils.upperCase(StringUtils.substring(intermediateFolderName, 0,1 ));	
		return intermediateFolderName;
	}
	
	/**
	 * Creates a plain cm:folder as the system user, so the caller needs no create rights on the
	 * parent. FileFolderService.create throws if the parent already holds a child of that name,
	 * which is why every caller searches before creating.
	 */
	@Override
	public   NodeRef createFolder(final String folderName, final NodeRef folder){
		
		return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<NodeRef>() {
			public NodeRef doWork() throws Exception {
				          
                return fileFolderService.create(folder, folderName, ContentModel.TYPE_FOLDER).getNodeRef();
			}
			},AuthenticationUtil.getSystemUserName());
	}

}
