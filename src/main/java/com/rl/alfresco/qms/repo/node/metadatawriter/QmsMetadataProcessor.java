/*
 * Builds the map of values the metadata writer puts into a document, starting from the node's
 * stored properties and adding derived ones. Owner and author person associations become
 * space-joined first and last names, owner groups become space-joined display names, and the node
 * type becomes a document category through the injected typeMapping. Blank validity dates are
 * replaced by a single space. Each derived value goes into the same map under the QName of the
 * association or property it came from, and that map is returned. namespaceService and typeMapping
 * must be set before processNode runs, since addDocumentType uses both.
 */
package com.rl.alfresco.qms.repo.node.metadatawriter;

import com.rl.alfresco.qms.model.QMSModel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.redpill.alfresco.module.metadatawriter.services.NodeMetadataProcessor;
import org.springframework.extensions.surf.util.I18NUtil;

public class QmsMetadataProcessor implements NodeMetadataProcessor {

	private static final Logger LOG = Logger.getLogger(QmsMetadataProcessor.class);
	/**
	 * Value written for a missing or empty validity date; a single space keeps the key present
	 * with a non-empty value.
	 */
	private static final Serializable EMPTY_VALUE = " ";

	private NodeService nodeService;
	private NamespaceService namespaceService;

	private Properties typeMapping;

	public QmsMetadataProcessor(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	public void setTypeMapping(Properties typeMapping) {
		this.typeMapping = typeMapping;
	}

	@Override
	public Map<QName, Serializable> processNode(NodeRef nodeRef) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Starting to execute CstgMetadataProcessor#processNode");
		}
		// The later steps add entries to this map and overwrite some of them, so the result holds
		// the node's own properties plus the derived values under the same keys.
		Map<QName, Serializable> properties = nodeService.getProperties(nodeRef);

		addDocumentOwner(properties, nodeRef);
		addDocumentOwnerGroup(properties, nodeRef);
		addAuthor(properties, nodeRef);

		addDocumentType(properties, nodeRef);

		addLifecycleProperties(properties, nodeRef);

		return properties;
	}

	private void addDocumentOwner(Map<QName, Serializable> properties, NodeRef nodeRef) {
		addPersonTargetAssociation(QMSModel.ASSOC_OWNEDBYUSER, properties, nodeRef);
	}

	private void addDocumentOwnerGroup(Map<QName, Serializable> properties, NodeRef nodeRef) {
		List<AssociationRef> targets = nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_OWNEDBYGROUP);

		if (targets != null && !targets.isEmpty()) {
			StringBuilder groupNames = new StringBuilder();

			for (AssociationRef associationRef : targets) {
				NodeRef targetRef = associationRef.getTargetRef();
				appendName(groupNames, (String) nodeService.getProperty(targetRef, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Created value for " + QMSModel.ASSOC_OWNEDBYGROUP + " = " + groupNames.toString());
			}

			// Stored under the association QName itself as a StringBuilder, which is Serializable;
			// when there are no targets the key is not added at all.
			properties.put(QMSModel.ASSOC_OWNEDBYGROUP, groupNames);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Did not find any target assoc " + QMSModel.ASSOC_OWNEDBYGROUP + " for node " + nodeRef);
			}
		}
	}

	private void addAuthor(Map<QName, Serializable> properties, NodeRef nodeRef) {
		addPersonTargetAssociation(QMSModel.ASSOC_AUTHORS, properties, nodeRef);
	}
	private void addDocumentType(Map<QName, Serializable> properties, NodeRef nodeRef) {
		QName typeQname = nodeService.getType(nodeRef);

		// The lookup key is the type in prefix form, such as prefix:localName, so typeMapping keys
		// must use the prefixes known to namespaceService.
		String documentCategory = typeMapping.getProperty(typeQname.toPrefixString(namespaceService));

		if (documentCategory == null && LOG.isDebugEnabled()) {
			LOG.debug("Did not find any matching key for " + typeQname.toPrefixString() + " in " + typeMapping);
		}

		// An unmapped type yields an empty string, so documentcategory is always present in the
		// result.
		properties.put(QName.createQName(QMSModel.QMS_URI, "documentcategory"), documentCategory != null ? documentCategory : "");

	}

	private void addLifecycleProperties(Map<QName, Serializable> properties, NodeRef nodeRef) {

		Serializable validUntilFurtherNotice = properties.get(QMSModel.PROP_VALIDUNTILFURTHERNOTICE);
		Serializable validFrom = properties.get(QMSModel.PROP_VALIDFROM);
		Serializable validUntil = properties.get(QMSModel.PROP_VALIDUNTIL);

		// Null and the empty string are both treated as missing.
		if(validFrom == null || validFrom.toString().equals("")) {
			properties.put(QMSModel.PROP_VALIDFROM,EMPTY_VALUE);
		}

		// property "ValidUntilFurtherNotice"
		if (validUntilFurtherNotice != null && (Boolean)validUntilFurtherNotice) {
			properties.put(QMSModel.PROP_VALIDUNTIL, I18NUtil.getMessage("qms.metadata-constant.until-further-notice"));
		}
		else {
			if(validUntil == null || validUntil.toString().equals("")) {
				properties.put(QMSModel.PROP_VALIDUNTIL,EMPTY_VALUE);
			}
		}		

	}

	/**
	 * Each target adds its first name and then its last name, each followed by a space, so targets
	 * Ann Lee and Bo Kim give "Ann Lee Bo Kim " with a trailing space, and a target with no first
	 * name adds only "Lee ".
	 */
	private void addPersonTargetAssociation(QName assocQName, Map<QName, Serializable> properties, NodeRef nodeRef) {
		List<AssociationRef> targets = nodeService.getTargetAssocs(nodeRef, assocQName);

		if (targets != null && !targets.isEmpty()) {
			StringBuilder users = new StringBuilder();

			for (AssociationRef associationRef : targets) {
				NodeRef targetRef = associationRef.getTargetRef();

				appendName(users, (String) nodeService.getProperty(targetRef, ContentModel.PROP_FIRSTNAME));
				appendName(users, (String) nodeService.getProperty(targetRef, ContentModel.PROP_LASTNAME));
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Created value for " + assocQName + " = " + users);
			}

			properties.put(assocQName, users);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Did not find any target assoc " + assocQName + " for node " + nodeRef);
			}
		}
	}

	/**
	 * Null and empty values are skipped entirely, so they add neither text nor a separator.
	 */
	private static void appendName(StringBuilder sb, String value) {
		if (value != null && value.length() > 0) {
			sb.append(value);
			sb.append(" ");
		}
	}

}
