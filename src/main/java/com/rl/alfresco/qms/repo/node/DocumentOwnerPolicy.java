/*
 * Keeps a document's folder placement in step with its owned-by-user association: init binds both
 * handlers to the document type and that association, and they run at transaction commit. Both
 * handlers ignore sources that no longer exist, are outside the workspace SpacesStore, or are
 * working copies. When an owner is linked, the document is moved to that owner unless it carries
 * the approved-copy aspect. When an owner is unlinked, the handler checks whether the same user is
 * still linked and otherwise only logs the removal.
 */
package com.rl.alfresco.qms.repo.node;

import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.document.DocumentService;

import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.apache.log4j.Logger;

public class DocumentOwnerPolicy implements NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.OnDeleteAssociationPolicy {
  private static final Logger LOG = Logger.getLogger(DocumentOwnerPolicy.class);

  private final PolicyComponent policyComponent;
  private final DocumentService documentService;
  private final NodeService nodeService;

  public DocumentOwnerPolicy(PolicyComponent policyComponent, DocumentService documentService, NodeService nodeService) {
    this.policyComponent = policyComponent;
    this.documentService = documentService;
    this.nodeService = nodeService;
  }

  public void init() {
    // Both bindings target the same document type and owned-by-user association, so a change to
    // any other association never reaches these handlers.
    this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, QMSModel.TYPE_DOCUMENT, QMSModel.ASSOC_OWNEDBYUSER, new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, QMSModel.TYPE_DOCUMENT, QMSModel.ASSOC_OWNEDBYUSER, new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
  }

  @Override
  public void onCreateAssociation(final AssociationRef createdAssocRef) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Created document owner association check first " + createdAssocRef);
    }

    // Events for sources deleted earlier in the same transaction are dropped here.
    if (!this.nodeService.exists(createdAssocRef.getSourceRef())) {
      return;
    }

    if (!StoreRef.STORE_REF_WORKSPACE_SPACESSTORE.equals(createdAssocRef.getSourceRef().getStoreRef())) {
      return;
    }

    // Working copies are skipped so that a checkout copy is not moved into an owner's folder.
    if (this.nodeService.hasAspect(createdAssocRef.getSourceRef(), ContentModel.ASPECT_WORKING_COPY)) {
      return;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Created document owner association ok, will create " + createdAssocRef);
    }

    final NodeRef nodeRef = createdAssocRef.getSourceRef();

    // Approved copies are never moved by an owner change; only other documents are relocated.
    if (!this.nodeService.hasAspect(nodeRef, QMSModel.ASPECT_APPROVED_COPY)) {
      this.documentService.moveDocumentToOwner(nodeRef, false, false);
    }
  }

  @Override
  public void onDeleteAssociation(final AssociationRef deletedAssocRef) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Deleted document owner association check first " + deletedAssocRef);
    }

    if (!this.nodeService.exists(deletedAssocRef.getSourceRef())) {
      return;
    }

    if (!StoreRef.STORE_REF_WORKSPACE_SPACESSTORE.equals(deletedAssocRef.getSourceRef().getStoreRef())) {
      return;
    }

    if (this.nodeService.hasAspect(deletedAssocRef.getSourceRef(), ContentModel.ASPECT_WORKING_COPY)) {
      return;
    }

    // At commit the same owner may have been unlinked and linked again in one transaction; when
    // the target is still among the current owners, the handler returns before logging.
    List<AssociationRef> assocs = this.nodeService.getTargetAssocs(deletedAssocRef.getSourceRef(), QMSModel.ASSOC_OWNEDBYUSER);

    for (AssociationRef assoc : assocs) {
      if (assoc.getTargetRef().equals(deletedAssocRef.getTargetRef())) {
        return;
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Deleted document owner association ok, will delete " + deletedAssocRef);
    }
  }
}
