/*
 * Decides whether the metadata writer should process a node. The node's content mimetype must
 * first be in a configured list, and only then is the default verifier bean asked. The list comes
 * from the qms.mdw.applicableDocumentMimetypes property, split on commas.
 */
package com.rl.alfresco.qms.repo.node.metadatawriter;

import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;
import org.redpill.alfresco.module.metadatawriter.services.NodeVerifierProcessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("qms.metadata-writer.verifierProcessor")
public class QmsVerifierProcessor implements NodeVerifierProcessor
{
	private static final Logger LOG = Logger.getLogger(QmsVerifierProcessor.class);

	@Autowired
	@Qualifier("NodeService")
	protected NodeService _nodeService;

	@Autowired
	@Qualifier("metadata-writer.verifierProcessor")
	private NodeVerifierProcessor defaultNodeVerifierProcessor;

	/**
	 * Entries are compared exactly as split, so spaces around the commas in the property become
	 * part of each entry and would then fail to match.
	 */
	@Value("#{'${qms.mdw.applicableDocumentMimetypes}'.split(',')}")
	private List<String> _applicableMimetypes;

	@Override
	public boolean verifyDocument(NodeRef nodeRef)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Starting to execute (QMS)VerifierProcessor#verifyDocument");
		}

		boolean verified = isApplicableMimetype(nodeRef);
		// The default verifier is consulted only for applicable mimetypes, so its checks never run
		// for other nodes.
		if (verified) verified = defaultNodeVerifierProcessor.verifyDocument(nodeRef);
		return verified;
	}

	private boolean isApplicableMimetype(NodeRef nodeRef)
	{
		ContentData contentData = (ContentData) _nodeService.getProperty(nodeRef, ContentModel.PROP_CONTENT);
		if (contentData != null)
		{
			String mimetype = contentData.getMimetype();
			return _applicableMimetypes.contains(mimetype);
		}
		// Nodes without a content property are never applicable.
		return false;
	}
}
