/*
 * Resets a checked-out document from approved to work in progress. init binds onCheckOut for the
 * document type, to run at transaction commit. Unlike the other handlers here, it requires the
 * node to be a working copy and only changes the copy's state property. Both the stored state and
 * the comparison use localized status labels, with the raw constant value used whenever the
 * message bundle gives no text.
 */
package com.rl.alfresco.qms.repo.node;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.coci.CheckOutCheckInServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class DocumentStatusPolicy implements CheckOutCheckInServicePolicies.OnCheckOut {
  private static final Logger LOGGER = Logger.getLogger(DocumentStatusPolicy.class);

  private final PolicyComponent policyComponent;
  private final NodeService nodeService;

  public DocumentStatusPolicy(PolicyComponent policyComponent, NodeService nodeService) {
    this.policyComponent = policyComponent;
    this.nodeService = nodeService;
  }

  public void init() {
    // Only checkouts of the document type or its subtypes reach onCheckOut.
    this.policyComponent.bindClassBehaviour(CheckOutCheckInServicePolicies.OnCheckOut.QNAME, QMSModel.TYPE_DOCUMENT, new JavaBehaviour(this, "onCheckOut", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
  }

  @Override
  public void onCheckOut(final NodeRef workingCopyNodeRef) {

    // Preliminary checks
    if (!this.nodeService.exists(workingCopyNodeRef)) {
      return;
    }

    if (!StoreRef.STORE_REF_WORKSPACE_SPACESSTORE.equals(workingCopyNodeRef.getStoreRef())) {
      return;
    }

    // The argument must carry the working-copy aspect; anything else is left untouched.
    if (!this.nodeService.hasAspect(workingCopyNodeRef, ContentModel.ASPECT_WORKING_COPY)) {
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing SetStatus <ON CHECKOUT> on node " + workingCopyNodeRef);
    }

    String currentStatus = (String) this.nodeService.getProperty(workingCopyNodeRef, QMSModel.PROP_STATE);
    String approved = I18NUtil.getMessage(MetadataConstants.PROP_STATUS.APPROVED.getValue());
    String workInProgress = I18NUtil.getMessage(MetadataConstants.PROP_STATUS.WORK_IN_PROGRESS.getValue());

    // Falls back to the constant's own value when the bundle has no text for it, so the comparison
    // below still has a non-empty label.
    if (approved == null || approved.isEmpty()) {
      approved = MetadataConstants.PROP_STATUS.APPROVED.getValue();
    }

    if (workInProgress == null || workInProgress.isEmpty()) {
      workInProgress = MetadataConstants.PROP_STATUS.WORK_IN_PROGRESS.getValue();
    }

    // The comparison is exact and against the localized label. For example, a state stored under a
    // different locale's wording does not match and stays unchanged. Any status other than
    // approved is also left as is.
    if (currentStatus != null && approved.equals(currentStatus)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Setting document state to [" + workInProgress + "] on node " + workingCopyNodeRef);
      }

      this.nodeService.setProperty(workingCopyNodeRef, QMSModel.PROP_STATE, workInProgress);
    }

  }

}
