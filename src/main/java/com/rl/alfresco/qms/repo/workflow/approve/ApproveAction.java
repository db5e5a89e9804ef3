/*
 * Approves the document in a workflow package when run as an Activiti service task. execute picks
 * the package's document, then finds or creates its approved-copy rendition (a PDF, or a
 * same-format copy) and records a major version on the original. It then refreshes the copy's
 * content and metadata through check-out and check-in, stamps both nodes as approved, copies the
 * version label and clears the notification aspect. The service fields are filled at the start of
 * execute and read by every helper, so the helpers rely on execute having set them first. The
 * quick-share step is optional and driven by global configuration.
 */
package com.rl.alfresco.qms.repo.workflow.approve;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.jscript.ScriptGlobalConfigService;
import com.rl.alfresco.qms.repo.utils.ApplicationContextHolder;
import com.rl.alfresco.qms.repo.workflow.ActivitiServiceRegistry;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.BaseJavaDelegate;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.quickshare.QuickShareDTO;
import org.alfresco.service.cmr.quickshare.QuickShareService;
import org.alfresco.service.cmr.rendition.RenditionDefinition;
import org.alfresco.service.cmr.rendition.RenditionService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class ApproveAction extends BaseJavaDelegate {
	/**
	 * Bean name looked up in the Spring application context; when no such bean exists, quick
	 * sharing is skipped.
	 */
	private static final String QUICK_SHARE_SERVICE = "QuickShareService";

	private static final Logger LOGGER = Logger.getLogger(ApproveAction.class);
	
	/**
	 * The rendition name is the same QName as the association from the original to its approved
	 * copy, so one name serves both the rendition lookup and the peer association.
	 */
	private static final QName RENDITION_NAME = QMSModel.ASSOC_APPROVED_COPY;
	
	/**
	 * The service fields are reassigned from the service registry on each execute call; the
	 * protected helpers read them and do not fetch services themselves.
	 */
	private NodeService nodeService;
	private RenditionService renditionService;
	private CheckOutCheckInService cociService;
	private VersionService versionService;
	private ContentService contentService;

	/**
	 * Stays null when quick share is disabled in configuration or the bean is absent;
	 * getOrCreateRenditionNode shares the rendition only when it is non-null.
	 */
	private QuickShareService quickShareService;
	
	@Override
	public void execute(DelegateExecution execution) throws Exception {
		final boolean debugging = LOGGER.isDebugEnabled();
		//Get Workflow Package
		final ScriptNode workflowNode = (ActivitiScriptNode) execution.getVariable("bpm_package");

		if (debugging)
			LOGGER.debug("Starting to execute ApproveAction#execute() : workflowNode ["+workflowNode.getId()+"]");


		nodeService = ActivitiServiceRegistry.getServiceRegistry().getNodeService();
		renditionService = ActivitiServiceRegistry.getServiceRegistry().getRenditionService();
		versionService = ActivitiServiceRegistry.getServiceRegistry().getVersionService();
		cociService = ActivitiServiceRegistry.getServiceRegistry().getCheckOutCheckInService();
		contentService = ActivitiServiceRegistry.getServiceRegistry().getContentService();
		ScriptGlobalConfigService globalConfig = (ScriptGlobalConfigService)ApplicationContextHolder.getApplicationContext().getBean("qms.globalConfigScript");
		String createQuickShareForApprovedCopy = globalConfig.getProperty("qms.approve.copy.quickshare.enable");
		// A missing or empty setting counts as enabled; otherwise only "true", in any letter case,
		// enables quick share. The field is cleared first, so a disabled setting keeps no earlier run's service.
		quickShareService = null;
		if(StringUtils.isEmpty(createQuickShareForApprovedCopy) || Boolean.TRUE.equals(Boolean.valueOf(createQuickShareForApprovedCopy))) {
			// Enabled in configuration but with no bean of that name, the service stays null and
			// no share is made.
			quickShareService = ApplicationContextHolder.getApplicationContext().containsBean(QUICK_SHARE_SERVICE) ? (QuickShareService)ApplicationContextHolder.getApplicationContext().getBean(QUICK_SHARE_SERVICE) : null;
		}
		
		// Document nodeRef is taken from the children of the workflow package
		List<ChildAssociationRef> childAssociationRefs = AuthenticationUtil.runAs(new RunAsWork<List<ChildAssociationRef>>() {
			@Override
			public List<ChildAssociationRef> doWork() throws Exception {
				// Listed as the system user so the package contents are read whatever the
				// permissions of the user running the task.
				return nodeService.getChildAssocs(workflowNode.getNodeRef(), WorkflowModel.ASSOC_PACKAGE_CONTAINS, RegexQNamePattern.MATCH_ALL);
			}
		}, AuthenticationUtil.getSystemUserName());
		// Only the last child association is kept, so a package with several documents approves
		// just the last one listed. An empty package leaves documentNodeRef null, and null is then
		// passed to every helper.
		NodeRef lastChild = null;
		for (ChildAssociationRef childAssociationRef : childAssociationRefs) {
			lastChild = childAssociationRef.getChildRef();
		}
		final NodeRef documentNodeRef = lastChild;

		// Get the approving user
		final String currentUser = AuthenticationUtil.getRunAsUser();
		// The approving user is captured before this block because inside it getRunAsUser returns
		// the system user. All repository changes below then run as system while the approval is
		// recorded under the real user. The steps run in order: the rendition must exist before
		// its content is refreshed, and the label sync follows createMajorVersion so the copy gets
		// the new major label.
		AuthenticationUtil.runAs(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// Approve the original document
				NodeRef rendition = getOrCreateRenditionNode(documentNodeRef);

				createMajorVersion(documentNodeRef);
				// Refreshes the copy from the original's content after the original's major
				// version has been made.
				updateRendition(rendition, documentNodeRef);

				approveDocument(documentNodeRef, currentUser);
				approveDocument(rendition, currentUser);

				// Copies the label the original holds after createMajorVersion, that is, the label
				// of the version just approved.
				syncApprovedVersionLabel(documentNodeRef, rendition);

				// Cleared on both nodes, so neither the copy nor the original keeps pending
				// notification state after approval.
				removeNotificationAccounting(rendition);
				removeNotificationAccounting(documentNodeRef);
				return null;

			}

		}, AuthenticationUtil.getSystemUserName());
	}
	
	/**
	 * Remove notification accounting.
	 */
	protected void removeNotificationAccounting(NodeRef nodeRef) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Starting to execute ApproveAction#removeNotificationAccounting");

		// Nodes without the aspect are left untouched, so calling this more than once is harmless.
		if(nodeService.hasAspect(nodeRef, QMSModel.ASPECT_NOTIFICATION))
			nodeService.removeAspect(nodeRef, QMSModel.ASPECT_NOTIFICATION);
	}
	
	/**
	 * Return the existing rendition or create new one
	 */
	protected NodeRef getOrCreateRenditionNode(NodeRef nodeRef) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Starting to execute ApproveAction#getOrCreateRenditionNode");

		// A null association means the document has no approved-copy rendition yet; otherwise the
		// existing rendition is reused and only its content and metadata are refreshed later.
		ChildAssociationRef renditionAssoc = renditionService.getRenditionByName(nodeRef, RENDITION_NAME);
		NodeRef rendition;
		if(renditionAssoc == null) {
			rendition = createRendition(nodeRef);
			
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Created rendition "+rendition+" for node "+nodeRef);
			
			// Put the QMS aspect on the rendition, and add the association to the original document.
			nodeService.addAspect(rendition, QMSModel.ASPECT_APPROVED_COPY, null);
			// Peer associations of this type can still point at older copies that the rendition
			// lookup did not find. They are unlinked and their targets deleted, so the original
			// ends up linked to exactly the new rendition.
			List<AssociationRef> assocs = nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_APPROVED_COPY);
			// Remove existing approved copy associations and their targets
			if(null != assocs && 0 < assocs.size()) {
				for(AssociationRef ar : assocs) {
					LOGGER.error("Found existing association for approvedCopy, deleting: " + ar.getTargetRef() + " for node " + nodeRef);
					// A failure on one stale target is logged and the loop moves on, so one bad
					// target does not stop the new copy being linked.
					try {
						nodeService.removeAssociation(nodeRef, ar.getTargetRef(), QMSModel.ASSOC_APPROVED_COPY);
						if(nodeService.exists(ar.getTargetRef())) {
							nodeService.deleteNode(ar.getTargetRef());
						}
					}catch(Exception e) {
						LOGGER.error("Could not delete existing association for approvedCopy, deleting: " + ar.getTargetRef() + " for node " + nodeRef);
					}
				}
			}
			nodeService.createAssociation(nodeRef, rendition, QMSModel.ASSOC_APPROVED_COPY);
		} else {
			rendition = renditionAssoc.getChildRef();
			
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Found existing rendition "+rendition+" for node "+nodeRef);
		}
		
		// actively create quick share
		if(null != quickShareService) {
			// Runs for both new and existing renditions, so each approval asks for a share of the
			// current copy; a null DTO or empty share id is logged but does not stop the approval.
			QuickShareDTO qsd = quickShareService.shareContent(rendition);
			if(null != qsd && !StringUtils.isEmpty(qsd.getId())) {
				if(LOGGER.isDebugEnabled())
					LOGGER.debug("Created QuickShare for ApprovedCopy/rendition: " + rendition + " - share id: " + qsd.getId());
			}else {
				LOGGER.error("Error creating Quick Sharef or ApprovedCopy/rendition: " + rendition + ", dto: " + qsd);
			}
		}
		
		return rendition;
	}
	
	/**
	 * Create PDF rendition of node, or an exact copy if it is not to be transformed to PDF
	 * 
	 * @param nodeRef The Node
	 * @return The rendition node reference
	 */
	protected NodeRef createRendition(NodeRef nodeRef) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Starting to execute ApproveAction#createRendition (transform to PDF: " + isPdfTransformable(nodeRef) +")");
		
        // The "reformat" engine converts to the mime type set as a parameter. Asking for
        // application/pdf gives a PDF rendition, while asking for the source's own type, as
        // createCopyRendition does, gives a same-format copy.
        RenditionDefinition renditionDef = renditionService.createRenditionDefinition(RENDITION_NAME, "reformat");
        if(isPdfTransformable(nodeRef)) {
	        renditionDef.setParameterValue("mime-type", "application/pdf");
	        try {
		        // Any exception from the PDF render falls back to a same-format copy, so a failed
		        // transformation still yields an approved copy.
		        ChildAssociationRef renditionAssoc = renditionService.render(nodeRef, renditionDef);
		        
		        return renditionAssoc.getChildRef();
	        }catch(Exception e) {
	        	LOGGER.error("Creating copy - Could not transform to PDF - nodeRef: " + nodeRef, e);
	        	// if creation of PDF fails create exact copy
	        	return createCopyRendition(nodeRef);
	        }
        }else {
        	// if no PDF transformation is wanted create exact copy 
        	return createCopyRendition(nodeRef);
        }
	}

	protected NodeRef createCopyRendition(NodeRef nodeRef) {
		//Create Rendition for nodeRef
        RenditionDefinition renditionDef = renditionService.createRenditionDefinition(RENDITION_NAME, "reformat");
        
        // The target mime type is the source content's own, so the reformat produces a copy in the
        // original format.
        ContentData contentData = (ContentData)nodeService.getProperty(nodeRef, ContentModel.PROP_CONTENT);
        //Explicit define mime-type
        renditionDef.setParameterValue("mime-type", contentData.getMimetype());
        //Render document
        ChildAssociationRef renditionAssoc = renditionService.render(nodeRef, renditionDef);
        
        return renditionAssoc.getChildRef();
	}

	/**
	 * Check if PDF transformation is possible. If the documents props transform setting is true and the file is not a source document.
	 * 
	 * @return true if pdf transformation is wanted
	 */
	private boolean isPdfTransformable(NodeRef nodeRef) {
        Boolean renderPDF = (Boolean)nodeService.getProperty(nodeRef, QMSModel.PROP_PDFTRANSFORM);
        // A missing property counts as true. So a node with no transform property and no source
        // aspect yields true, a node with the property false yields false, and any node with the
        // source aspect yields false whatever the property says.
        return ((renderPDF == null || renderPDF) && !nodeService.hasAspect(nodeRef, QMSModel.ASPECT_SOURCE)); 
	}
	
	
	protected void createMajorVersion(NodeRef nodeRef) {
		// The versionable aspect is added first so the version service can create a version of a
		// node that was not yet versioned.
		if (!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE)) {
			nodeService.addAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE, Collections.<QName, Serializable>emptyMap());
		}
		
		Map<String, Serializable> versionProperties = new HashMap<>();
		// Requests a major version, so the original's label moves to the next whole number rather
		// than a minor step.
		versionProperties.put("versionType", VersionType.MAJOR);
		versionService.createVersion(nodeRef, versionProperties);
	}
	
	/**
	 * If the target node has a different type than the master node, set the target's type to the master's type.
	 */
	private void ensureType(NodeRef master, NodeRef target) {
		QName masterType = nodeService.getType(master);
		QName targetType = nodeService.getType(target);
		
		// Only changes the copy's type when it differs, so an unchanged type causes no write.
		if(!masterType.equals(targetType)) {
			nodeService.setType(target, masterType);
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Changed type of "+target+" to "+masterType+" (was "+targetType+")");
		}
	}
	
	/**
	 * Copy metadata from one node to another.
	 * 
	 * @param fromNode The source node
	 * @param toNode The target node. Its existing properties are kept, except those taken over from the source node. 
	 */
	protected void copyMetadata(NodeRef fromNode, NodeRef toNode) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Starting to execute ApproveAction#copyMetadata");

		// The listed keys are removed from the target's properties, so after putAll they keep the
		// source's values. Every other key present on the target overrides the source. Example: a
		// topic set on the original replaces the copy's topic, but a property found only on the
		// copy survives.
		Map<QName, Serializable> props = this.nodeService.getProperties(fromNode);
		Map<QName, Serializable> targetProperties = this.nodeService.getProperties(toNode);
		// These properties are always taken from the source node
		targetProperties.remove(QMSModel.PROP_REMINDERDATE);
		targetProperties.remove(QMSModel.PROP_VALIDFROM);
		targetProperties.remove(QMSModel.PROP_VALIDUNTIL);
		targetProperties.remove(QMSModel.PROP_VALIDUNTILFURTHERNOTICE);
		targetProperties.remove(QMSModel.PROP_DOCUMENTTYPE);
		targetProperties.remove(QMSModel.PROP_OWNEDBYUNIT);
		targetProperties.remove(QMSModel.PROP_PDFTRANSFORM);
		targetProperties.remove(QMSModel.PROP_LOCKAFTERAPPROVAL);
		targetProperties.remove(QMSModel.PROP_STATE);
		targetProperties.remove(QMSModel.PROP_TYPE);
		targetProperties.remove(QMSModel.PROP_VERSIONINFO);
		targetProperties.remove(QMSModel.PROP_TOPIC);
		targetProperties.remove(QMSModel.PROP_SOURCEINFO);
		targetProperties.remove(ContentModel.PROP_CATEGORIES);
		targetProperties.remove(ContentModel.PROP_TAGS);
		targetProperties.remove(ContentModel.PROP_VERSION_LABEL);
		targetProperties.remove(ContentModel.PROP_VERSION_TYPE);
		targetProperties.remove(ContentModel.PROP_TITLE);
		targetProperties.remove(ContentModel.PROP_DESCRIPTION);
		//Replace remaining properties by targetProperties ...
		props.putAll(targetProperties);
		
        // The copy's name is derived from the original's current name, not from the copy's
        // existing name.
        String originalName = (String)nodeService.getProperty(fromNode, ContentModel.PROP_NAME);

        String newName = originalName;

        ContentData contentData = (ContentData)nodeService.getProperty(toNode, ContentModel.PROP_CONTENT);
        String toMimeType = null != contentData ? contentData.getMimetype() : "";

        // The extension becomes .pdf only when the original is PDF-transformable and the copy's
        // content is PDF, or the copy has no content or mime type. A fallback copy keeps the
        // original's extension. Example: Manual.docx rendered to PDF becomes Manual.pdf.
        if (isPdfTransformable(fromNode) && ("application/pdf".equalsIgnoreCase(toMimeType) || 0 == toMimeType.length())) {
        	newName = transformToPdfExtensionName(originalName);
        }
		
        // The name gets a localized prefix and a space, for example prefix plus " Manual.pdf"; the
        // plain original name is kept in its own property.
        props.put(ContentModel.PROP_NAME, I18NUtil.getMessage("qms.metadata-constant.approved-copy-by") + " " + newName);
        // Keeps the original's unprefixed name on the copy, since the name set just above carries
        // the prefix and may carry a changed extension.
        props.put(QMSModel.PROP_ORIGINAL_NAME, originalName);
        props.put(QMSModel.PROP_STATE, MetadataConstants.PROP_STATUS.APPROVED.name());
		
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Setting properties to "+props);
		
		//Overwrite properties
		this.nodeService.setProperties(toNode, props);

		// Owner user, owner group and authors on the copy are replaced to match the original, not
		// merged.
		copyAssociation(QMSModel.ASSOC_OWNEDBYUSER, fromNode, toNode);
		copyAssociation(QMSModel.ASSOC_OWNEDBYGROUP, fromNode, toNode);
		copyAssociation(QMSModel.ASSOC_AUTHORS, fromNode, toNode);
	}
	
	/**
	 * All of the target's existing associations of the given type are removed first, then each
	 * target of the source's associations is linked from toNode. An original with none of them
	 * leaves the copy with none.
	 */
	private void copyAssociation(QName assocQName, NodeRef fromNode, NodeRef toNode) {
     	List<AssociationRef> assocs = nodeService.getTargetAssocs(fromNode, assocQName);
     	List<AssociationRef> toAssocs = nodeService.getTargetAssocs(toNode, assocQName);
     	
     	for (AssociationRef associationRef : toAssocs) {
			nodeService.removeAssociation(associationRef.getSourceRef(), associationRef.getTargetRef(), assocQName);
		}
     	
		for (AssociationRef associationRef : assocs) {
			nodeService.createAssociation(toNode, associationRef.getTargetRef(), assocQName);
		}
	}

	protected void updateRendition(NodeRef rendition, NodeRef originalDoc) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Starting to execute ApproveAction#updateRendition");
		
		// Content is written to the working copy, and check-in applies it to the rendition. The
		// versionable aspect is tested on the rendition but added to the working copy with
		// auto-versioning of content on and of property changes off.
		NodeRef workingCopyRendition = this.cociService.checkout(rendition);
		if (!nodeService.hasAspect(rendition, ContentModel.ASPECT_VERSIONABLE)) {
			Map<QName, Serializable> props = new HashMap<>();
			props.put(ContentModel.PROP_AUTO_VERSION, true);
			props.put(ContentModel.PROP_AUTO_VERSION_PROPS, false);
			nodeService.addAspect(workingCopyRendition, ContentModel.ASPECT_VERSIONABLE, props);
		}
		
		ContentReader contentReader = this.contentService.getReader(originalDoc, ContentModel.PROP_CONTENT);
		// The writer is opened with update set to true, so the working copy's content property is
		// replaced on close.
		ContentWriter contentWriter = this.contentService.getWriter(workingCopyRendition, ContentModel.PROP_CONTENT, true);
		// The copy keeps the original's encoding in both the transformed and the copied path.
		contentWriter.setEncoding(contentReader.getEncoding());
		if (isPdfTransformable(originalDoc)) {
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Transforming "+originalDoc+" to PDF");
			contentWriter.setMimetype("application/pdf");
			// The content service converts the original's content into the writer's PDF mime type;
			// the rendition's earlier format does not matter here.
			this.contentService.transform(contentReader, contentWriter);
		} else {
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Node "+originalDoc+" should not be transformed to PDF, keeping current format");
			contentWriter.setMimetype(contentReader.getMimetype());
			// Without a PDF transform the original's bytes and mime type are copied unchanged.
			contentWriter.putContent(contentReader);
		}
		
		Map<String, Serializable> versionProperties = new HashMap<>();
		versionProperties.put("versionType", VersionType.MAJOR);
		// Check-in merges the working copy back into the rendition and records a major version of
		// the copy.
		cociService.checkin(workingCopyRendition, versionProperties);
		
		// Type and metadata are applied after check-in so they land on the rendition node itself,
		// not on the removed working copy.
		ensureType(originalDoc, rendition);
		copyMetadata(originalDoc, rendition);
	}
	
	protected void approveDocument(NodeRef nodeRef, String currentUser) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Starting to execute ApproveAction#approveDocument");

		Map<QName, Serializable> props = new HashMap<>();
		// currentUser is the user captured in execute before switching to the system user.
		props.put(QMSModel.PROP_APPROVEDBY, currentUser);
		props.put(QMSModel.PROP_APPROVEDDATE, new java.util.Date());
		
		// The aspect is added with both properties in one call; execute calls this for the
		// original and for its copy with the same user.
		nodeService.addAspect(nodeRef, QMSModel.ASPECT_APPROVED, props);
	}
	
	protected void syncApprovedVersionLabel(NodeRef fromNode, NodeRef toNode) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Starting to execute ApproveAction#syncApprovedVersionLabel");
		
		String versionLabel = (String)nodeService.getProperty(fromNode, ContentModel.PROP_VERSION_LABEL);
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Setting approved version label to "+versionLabel+" on approved copy "+toNode);
		// The original's label is stored in a separate property on the copy, because copyMetadata
		// drops the copy's own version label from the properties it keeps.
		nodeService.setProperty(toNode, QMSModel.PROP_APPROVEDVERSIONLABEL, versionLabel);
	}
	
	/**
	 * Replace original extension with .pdf extension
	 *
	 * @param original
	 * @return Original name with its last extension replaced by .pdf, or with .pdf appended if it has none
	 */
	public String transformToPdfExtensionName(String original)
	{
		// Only the text after the last dot is replaced. Examples: report.v2.docx becomes
		// report.v2.pdf, README becomes README.pdf, and .profile (dot at index 0) becomes .pdf.
		int dotIndex = original.lastIndexOf('.');
		StringBuilder sb = new StringBuilder(original.length());
		if(dotIndex > -1) {
			String nameBeforeDot = original.substring(0, dotIndex);
			sb.append(nameBeforeDot);
			sb.append(".pdf");
		} else {
			sb.append(original);
			sb.append(".pdf");
		}
		return sb.toString();
	}	
}
