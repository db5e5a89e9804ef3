/*
 * Reacts to authors associations being added to or removed from document nodes: init binds both
 * handlers to the document type and that association, and each handler runs at transaction commit
 * rather than inline. Both handlers first drop events whose source node is gone, lives outside the
 * workspace SpacesStore, or is a working copy. A created association grants the target author
 * permission on the document and then refreshes its author value. A deleted one removes that
 * permission and refreshes the value, but only when the same target is no longer linked as an
 * author.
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
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.apache.log4j.Logger;

public class AuthorPolicy implements NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.OnDeleteAssociationPolicy {
  private static final Logger LOG = Logger.getLogger(AuthorPolicy.class);

  private final PolicyComponent policyComponent;
  private final DocumentService documentService;
  private final NodeService nodeService;

  public AuthorPolicy(PolicyComponent policyComponent, DocumentService documentService, NodeService nodeService) {
    this.policyComponent = policyComponent;
    this.documentService = documentService;
    this.nodeService = nodeService;
  }

  public void init() {
    // Nothing is handled until init has run; both handlers are bound to the same document type and
    // authors association.
    this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, QMSModel.TYPE_DOCUMENT, QMSModel.ASSOC_AUTHORS, new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, QMSModel.TYPE_DOCUMENT, QMSModel.ASSOC_AUTHORS, new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
  }

  @Override
  public void onCreateAssociation(final AssociationRef createdAssocRef) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Created author association check first " + createdAssocRef);
    }

    // At commit time the source may already have been deleted in the same transaction, so such
    // events are dropped instead of failing on a missing node.
    if (!this.nodeService.exists(createdAssocRef.getSourceRef())) {
      return;
    }

    if (!StoreRef.STORE_REF_WORKSPACE_SPACESSTORE.equals(createdAssocRef.getSourceRef().getStoreRef())) {
      return;
    }

    // Working copies are skipped so that author permissions change only on the document itself,
    // not on its checked-out copy.
    if (this.nodeService.hasAspect(createdAssocRef.getSourceRef(), ContentModel.ASPECT_WORKING_COPY)) {
      return;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Created author association ok, will create " + createdAssocRef);
    }
    
    // Runs as the system user, so granting the permission and writing the author value do not
    // depend on the rights of the user who linked the author. The permission is granted before the
    // author value is refreshed.
    AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
      @Override
      public Object doWork() throws Exception {
         AuthorPolicy.this.documentService.grantAuthorPermission(createdAssocRef.getSourceRef(), createdAssocRef.getTargetRef());
         AuthorPolicy.this.documentService.updateAuthorValue(createdAssocRef.getSourceRef());
         return null;
      }
    }, AuthenticationUtil.getSystemUserName());
  }

  @Override
  public void onDeleteAssociation(final AssociationRef deletedAssocRef) {

    if (LOG.isDebugEnabled()) {
      LOG.info("Deleted author association check first " + deletedAssocRef);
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

    // Because the handler runs at commit, the same author may have been removed and linked again
    // in one transaction; if the target is still among the current authors, the permission is kept
    // and nothing else happens.
    List<AssociationRef> assocs = this.nodeService.getTargetAssocs(deletedAssocRef.getSourceRef(), QMSModel.ASSOC_AUTHORS);

    for (AssociationRef assoc : assocs) {
      if (assoc.getTargetRef().equals(deletedAssocRef.getTargetRef())) {
        return;
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Deleted author association ok, will delete " + deletedAssocRef);
    }
    
    // Same system-user pattern as the create path: the permission is removed first, then the
    // author value is refreshed from the document.
    AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
      @Override
      public Object doWork() throws Exception {
        AuthorPolicy.this.documentService.removeAuthorPermission(deletedAssocRef.getSourceRef(), deletedAssocRef.getTargetRef());
        AuthorPolicy.this.documentService.updateAuthorValue(deletedAssocRef.getSourceRef());
        return null;
      }
    }, AuthenticationUtil.getSystemUserName());
  }
}
