/*
 * Completes a newly created document node at transaction commit: init binds onCreateNode to the
 * document type, and the handler checks again that the actual type is a subclass of it. Each
 * accepted node gets auto-versioning settings, then either a non-electronic setup (type change,
 * empty content) or an electronic setup (template copy). Next come the author association and
 * author string, memorandum ownership, inherited permissions, a creation comment, defaults for
 * status, PDF transform and version info, and a move to the owner's folder. Metadata is written
 * last through a service looked up by the configured name. Later steps read values that earlier
 * steps set, so the order matters.
 */
package com.rl.alfresco.qms.repo.node;

import com.rl.alfresco.qms.model.MetadataConstants;
import com.rl.alfresco.qms.model.QMSModel;
import com.rl.alfresco.qms.repo.comments.CommentingService;
import com.rl.alfresco.qms.repo.constraint.TemplateService;
import com.rl.alfresco.qms.repo.document.DocumentService;

import java.io.Serializable;
import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.redpill.alfresco.module.metadatawriter.factories.MetadataServiceRegistry;
import org.redpill.alfresco.module.metadatawriter.factories.UnknownServiceNameException;
import org.redpill.alfresco.module.metadatawriter.services.MetadataService;
import org.springframework.extensions.surf.util.I18NUtil;

public class CreateDocumentPolicy implements NodeServicePolicies.OnCreateNodePolicy {

  private static final Logger LOGGER = Logger.getLogger(CreateDocumentPolicy.class);

  private final PolicyComponent policyComponent;
  private final ContentService contentService;
  private final NodeService nodeService;
  private final PersonService personService;
  private final DocumentService documentService;
  private final TemplateService templateService;
  private final CommentingService commentingService;
  private final MetadataServiceRegistry metadataServiceRegistry;
  private final DictionaryService dictionaryService;
  /**
   * Name under which the metadata service is looked up in the registry on every node creation.
   */
  private final String serviceName;

  public CreateDocumentPolicy(PolicyComponent policyComponent, NodeService nodeService, ContentService contentService, PersonService personService,
          DocumentService documentService, TemplateService templateService, CommentingService commentingService,
          MetadataServiceRegistry metadataServiceRegistry, DictionaryService dictionaryService, String serviceName) {
    this.policyComponent = policyComponent;
    this.nodeService = nodeService;
    this.contentService = contentService;
    this.personService = personService;
    this.documentService = documentService;
    this.templateService = templateService;
    this.commentingService = commentingService;
    this.metadataServiceRegistry = metadataServiceRegistry;
    this.dictionaryService = dictionaryService;
    this.serviceName = serviceName;
  }

  public void init() {

    this.policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME, QMSModel.TYPE_DOCUMENT,
            new JavaBehaviour(this, NodeServicePolicies.OnCreateNodePolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Bound policy [" + NodeServicePolicies.OnCreateNodePolicy.QNAME.getLocalName() + "] to content type [" + ContentModel.TYPE_CONTENT
              + "] frequency [" + Behaviour.NotificationFrequency.TRANSACTION_COMMIT + "]");
    }

  }

  @Override
  public void onCreateNode(ChildAssociationRef childAssocRef) {

    NodeRef nodeRef = childAssocRef.getChildRef();

    // The node may already be gone by commit time; such events are dropped.
    if (!this.nodeService.exists(nodeRef)) {
      return;
    }

    if (!StoreRef.STORE_REF_WORKSPACE_SPACESSTORE.equals(nodeRef.getStoreRef())) {
      return;
    }

    // Working copies are excluded so that a checkout copy is not given templates, authors or a
    // second creation comment.
    if (this.nodeService.hasAspect(nodeRef, ContentModel.ASPECT_WORKING_COPY)) {
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing CreateDocument policy for " + nodeRef);
    }

    QName nodeTypeQName = this.nodeService.getType(nodeRef);
    // The binding alone is not relied on; only nodes whose actual type is the document type or a
    // subtype are processed.
    boolean isQmsDocument = this.dictionaryService.isSubClass(nodeTypeQName, QMSModel.TYPE_DOCUMENT);

    if (isQmsDocument) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Executing " + NodeServicePolicies.OnCreateNodePolicy.QNAME.getLocalName() + " policy for " + nodeRef + ", type " + nodeTypeQName);
      }

      // This shall always be set to true
      this.nodeService.setProperty(nodeRef, ContentModel.PROP_AUTO_VERSION, true);
      // Content changes create versions, but property-only updates do not.
      this.nodeService.setProperty(nodeRef, ContentModel.PROP_AUTO_VERSION_PROPS, false);

      // The type is read again here. A node created as the non-electronic type has its type
      // replaced inside setupNonElectronicDocument.
      if (this.nodeService.getType(nodeRef).equals(QMSModel.TYPE_NONELECTRONICDOCUMENT)) {
        setupNonElectronicDocument(nodeRef);
      } else {
        setupElectronicDocument(nodeRef);
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("New type for node is " + this.nodeService.getType(nodeRef));
      }

      NodeRef authorRef = updateAuthor(nodeRef);

      // The type is read again after the setup step, so a non-electronic document whose document
      // type maps to the memorandum type also gets its owners replaced.
      if (QMSModel.TYPE_MEMORANDUM.equals(this.nodeService.getType(nodeRef))) {
        List<AssociationRef> documentOwners = this.nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_OWNEDBYUSER);
        for (AssociationRef associationRef : documentOwners) {
          this.nodeService.removeAssociation(nodeRef, associationRef.getTargetRef(), QMSModel.ASSOC_OWNEDBYUSER);
        }

        // All existing owners are removed first, so a memorandum ends with exactly one owner: the
        // first author returned by updateAuthor.
        this.nodeService.createAssociation(nodeRef, authorRef, QMSModel.ASSOC_OWNEDBYUSER);
      }
      
      /**
       * Set up permissions
       */
      this.documentService.inheritPermissions(nodeRef);

      /**
       * Create comment
       */
      this.commentingService.addComment(nodeRef, CommentingService.CommentType.CREATION);

      /**
       * Lastly. Update the metadata
       */
      Serializable status = this.nodeService.getProperty(nodeRef, QMSModel.PROP_STATE);

      // Status is only defaulted, never overwritten. A null or empty state becomes work in
      // progress, while any value supplied at creation is kept.
      if (status == null || status.toString().isEmpty()) {
        this.documentService.setStatus(MetadataConstants.PROP_STATUS.WORK_IN_PROGRESS, nodeRef);
      }

      Serializable pdfTransform = this.nodeService.getProperty(nodeRef, QMSModel.PROP_PDFTRANSFORM);

      // Only a null value is replaced. A non-electronic document already has false from its setup
      // step, so it stays false; other documents default to true.
      if (pdfTransform == null) {
        this.nodeService.setProperty(nodeRef, QMSModel.PROP_PDFTRANSFORM, true);
      }

      Serializable versionInfo = this.nodeService.getProperty(nodeRef, QMSModel.PROP_VERSIONINFO);

      if (versionInfo == null || versionInfo.toString().isEmpty()) {
        this.nodeService.setProperty(nodeRef, QMSModel.PROP_VERSIONINFO, MetadataConstants.PROP_VERSIONINFO.NEW.getValue());
      }

      /**
       * Finally. Update folder
       */
      this.documentService.moveDocumentToOwner(nodeRef, false, false);

      try {
        MetadataService metadataService = this.metadataServiceRegistry.findService(this.serviceName);

        // Finally update the metadata
        metadataService.write(nodeRef);
      } catch (UnknownServiceNameException e) {
        // A missing metadata service is only logged, so the document is still created without
        // written metadata.
        LOGGER.warn("Could not find Metadata service named " + serviceName, e);
      } catch (MetadataService.UpdateMetadataException ume) {
        // A failure while writing metadata is rethrown as a runtime exception, so it propagates
        // out of the commit-time handler instead of being swallowed.
        throw new AlfrescoRuntimeException("Could not write properties to node " + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME), ume);
      } catch (Throwable t) {
        // This catch comes after the two specific ones. Any other problem, including runtime
        // errors from the writer, is only logged.
        LOGGER.warn("Problem writing metadata: " + t, t);
      }
    }

  }

  /**
   * Ensures the node has at least one author and writes them all to the author property as "first
   * last (username)" entries joined by ", ". For example, two authors give "first1 last1 (user1),
   * first2 last2 (user2)". With no author association, the fully authenticated user becomes the
   * sole author. Returns the target of the first association.
   */
  private NodeRef updateAuthor(NodeRef nodeRef) {
    List<AssociationRef> authors = this.nodeService.getTargetAssocs(nodeRef, QMSModel.ASSOC_AUTHORS);

    if (authors.size() == 0) {
      String userName = AuthenticationUtil.getFullyAuthenticatedUser();
      NodeRef currentUserRef = this.personService.getPerson(userName);

      // The new association is appended to the fetched list so the loop below and the return value
      // include it without querying again.
      authors.add(this.nodeService.createAssociation(nodeRef, currentUserRef, QMSModel.ASSOC_AUTHORS));
    }

    StringBuilder authorsStr = new StringBuilder();
    int size = authors.size();

    for (int i = 0; i < size; i++) {
      NodeRef author = authors.get(i).getTargetRef();

      authorsStr.append(nodeService.getProperty(author, ContentModel.PROP_FIRSTNAME)).append(" ").append(nodeService.getProperty(author, ContentModel.PROP_LASTNAME))
              .append(" (").append(nodeService.getProperty(author, ContentModel.PROP_USERNAME)).append(")");

      // The separator is appended only between entries. With one author there is none, and with
      // three there are two.
      if (i < size - 1) {
        authorsStr.append(", ");
      }

    }

    nodeService.setProperty(nodeRef, ContentModel.PROP_AUTHOR, authorsStr.toString());

    // fail safe return
    return authors.get(0).getTargetRef();
  }

  /**
   * Sets up the electronic document from the template id held in the template property. With no
   * id, the property is set to "-" and no template is copied. Otherwise the template node is
   * looked up by that id and copied onto the new document.
   */
  private void setupElectronicDocument(NodeRef nodeRef) {

    String template = (String) this.nodeService.getProperty(nodeRef, QMSModel.PROP_TEMPLATE);

    if (template == null) {
      LOGGER.warn("Creating document (noderef=" + nodeRef + ") without template");

      this.nodeService.setProperty(nodeRef, QMSModel.PROP_TEMPLATE, "-");
      return;
    }

    NodeRef templateNodeRef = templateService.findTemplateById(template);

    templateService.copyTemplateTo(templateNodeRef, nodeRef);
  }

  /**
   * Turns the node into the concrete type derived from its document type property and ensures the
   * source aspect is present. It writes empty UTF-8 content, disables PDF transform, and sets the
   * title to the localized non-electronic label.
   */
  private void setupNonElectronicDocument(NodeRef nodeRef) {

    // Throws before any other change if the document type property is missing; the exception
    // propagates out of onCreateNode.
    this.nodeService.setType(nodeRef, getTypeForNonElectronicDocument(nodeRef));

    if (!this.nodeService.hasAspect(nodeRef, QMSModel.ASPECT_SOURCE)) {
      this.nodeService.addAspect(nodeRef, QMSModel.ASPECT_SOURCE, null);
    }

    ContentWriter writer = contentService.getWriter(nodeRef, ContentModel.PROP_CONTENT, true);

    writer.setMimetype("unknown/fixme+CreateDocumentPolicy"); // set a non-existing mimetype.
    writer.setEncoding("UTF-8");
    writer.putContent("");

    this.nodeService.setProperty(nodeRef, QMSModel.PROP_PDFTRANSFORM, false);
    this.nodeService.setProperty(nodeRef, ContentModel.PROP_TITLE, I18NUtil.getMessage("qms.metadata-constant.non-electronic-document"));
  }

  /**
   * The document type string is mapped to a content type QName by the document service. A missing
   * value raises an error instead of leaving the type unchanged.
   */
  private QName getTypeForNonElectronicDocument(NodeRef nodeRef) {
    String documentType = (String) this.nodeService.getProperty(nodeRef, QMSModel.PROP_DOCUMENTTYPE);
    if (documentType == null) {
      throw new AlfrescoRuntimeException("Property " + QMSModel.PROP_DOCUMENTTYPE + " not set on node " + nodeRef);
    }

    return documentService.getQNameForDocumentType(documentType);
  }

}
