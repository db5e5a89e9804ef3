package com.rl.alfresco.qms.model;

import org.alfresco.service.namespace.QName;

/**
 * QMS Content Model Constants
 */

public interface QMSModel
{


    /*
    * QMS Model Namespace Information
    */
    public static final String NS = "http://redpill-linpro.com/model/1.0";
    /**
     * Same string as NS, but every QName below is built from QMS_URI only, so changing NS alone
     * moves none of them. Local names are compared exactly and case matters, so renaming a string
     * makes the constant address a different type, aspect or property.
     */
    public static final String QMS_URI = "http://redpill-linpro.com/model/1.0";
    /**
     * Every constant here is created in QMS_URI, whatever prefix (qms: or oss:) the comments give.
     * The model's own QName uses the local name "content-model".
     */
    public static final QName QMS_MODEL = QName.createQName(QMSModel.QMS_URI, "content-model");
    
    /**
     * The constraint's local name is "documenttypes", plural, and distinct from the property
     * PROP_DOCUMENTTYPE ("documenttype"). The two QNames are never equal.
     */
    public static final QName CONSTRAINT_DOCUMENT_TYPES = QName.createQName(QMS_URI, "documenttypes");

    /**
     * QMS Share Site Preset ID
     */
    public static final String SITE_PRESET = "rplp-qms-preset";

    /**
     * Type: qms:document
     */
    public static final QName TYPE_DOCUMENT = QName.createQName(QMS_URI, "document");

    /**
     * Property: qms:template
     */
    public static final QName PROP_TEMPLATE = QName.createQName(QMS_URI, "template");


    /**
     * Property: qms:state
     */
    public static final QName PROP_STATE = QName.createQName(QMS_URI, "state");

    /*
     * qms:document subtypes
     */

    /**
     * Property: qms:type
     */
    public static final QName PROP_TYPE = QName.createQName(QMS_URI, "type");

    /**
     * Type: qms:memorandum
     */
    public static final QName TYPE_MEMORANDUM = QName.createQName(QMS_URI, "memorandum");

    /**
     * Type: qms:nonElectronicDocument
     */
    public static final QName TYPE_NONELECTRONICDOCUMENT = QName.createQName(QMS_URI, "nonElectronicDocument");

    /**
     * Property: qms:documenttype Define specific kinds of documents.
     * Values must be retrieved from Alfresco Values List
     * Examples: Invoice, Expense Claim, etc. depending on configuration.
     */
    public static final QName PROP_DOCUMENTTYPE = QName.createQName(QMS_URI, "documenttype");


    /*
     * Ownership
     */

    /**
     * Aspect: qms:ownership
     * The ownedByUser or ownedByGroup is saved on the transferred so that the
     * link is kept even if the original authority is deleted.
     */
    public static final QName ASPECT_OWNERSHIP = QName.createQName(QMS_URI, "ownership");

    /**
     * Association: qms:ownedbyuser
     * Points to a User and previously transferred to, forward association.
     */
    public static final QName ASSOC_OWNEDBYUSER = QName.createQName(QMS_URI, "ownedbyuser");

    /**
     * Association: qms:ownedbygroup
     * Points to a Group and previously transferred to. Only one reference can
     * exist, forward association.
     */
    public static final QName ASSOC_OWNEDBYGROUP = QName.createQName(QMS_URI, "ownedbygroup");

    /**
     * Property: qms:organizationalunit
     */
    public static final QName PROP_OWNEDBYUNIT	= QName.createQName(QMS_URI, "organizationalunit");


    /*
     * Lifecycle
     */

    /**
     * Aspect: qms:lifecycle
     * Lifecycle information for a document.
     */
    public static final QName ASPECT_LIFECYCLE = QName.createQName(QMS_URI, "lifecycle");


    /**
     * Property: qms:reminderdate
     * Will override parent document reminder date
     * if set.
     */
    public static final QName PROP_REMINDERDATE	= QName.createQName(QMS_URI, "reminderdate");

    /**
     * Property: qms:validuntil
     */
    public static final QName PROP_VALIDUNTIL = QName.createQName(QMS_URI, "validuntil");

    /**
     * Property: qms:validfrom
     */
    public static final QName PROP_VALIDFROM = QName.createQName(QMS_URI, "validfrom");

    /**
     * Property: qms:validuntilfurthernotice
     */
    public static final QName PROP_VALIDUNTILFURTHERNOTICE = QName.createQName(QMS_URI, "validuntilfurthernotice");


    /**
     * Aspect oss:qmstemplate
     */
    public static final QName ASPECT_QMSTEMPLATE = QName.createQName(QMS_URI,"qmstemplate");

    /**
     * Property oss:templateid
     */
    public static final QName PROP_TEMPLATEID = QName.createQName(QMS_URI,"templateid");

    /**
     * Property oss:applicabletypes
     */
    public static final QName PROP_APPLICABLE_TYPES = QName.createQName(QMS_URI,"applicabletypes");


    /*
     * Approved
     */

    /**
     * Aspect: qms:approved Added when a node is approved.
     * Associates an approvedcopy.
     */
    public static final QName ASPECT_APPROVED = QName.createQName(QMS_URI, "approved");

    /**
     * Property: qms:approvedBy  Reference to the approver of a node.
     */
    public static final QName PROP_APPROVEDBY = QName.createQName(QMS_URI, "approvedBy");

    /**
     * Property: qms:approvedDate  Time of approval
     */
    public static final QName PROP_APPROVEDDATE = QName.createQName(QMS_URI, "approvedDate");

    /**
     * The local name is "versionLabel", not "approvedVersionLabel", and it is camel-case while
     * most names here are lower-case. Code reading the approved version label must use this exact
     * QName.
     */
    public static final QName PROP_APPROVEDVERSIONLABEL = QName.createQName(QMS_URI, "versionLabel");

    /**
     * Association: qms:approvedCopy A frozen copy made from a document when its
     * approved
     */
    public static final QName ASSOC_APPROVED_COPY = QName.createQName(QMS_URI, "approvedCopy");

    /**
     * Aspect: qms:publishing
     * If present, indicates that the contents of the node should be published
     * to a web server.
     */
    public static final QName ASPECT_PUBLISHING	= QName.createQName(QMS_URI, "publishing");

    /**
     * Property: qms:pdftransform
     * Original aspect, is it still needed?
     */
    public static final QName PROP_PDFTRANSFORM = QName.createQName(QMS_URI, "pdftransform");

    /**
     * Property: qms:lockafterapproval Set to zero, false or null if upload of new content 
     * is allowed for an approved document.
     */
    public static final QName PROP_LOCKAFTERAPPROVAL = QName.createQName(QMS_URI, "lockafterapproval");

    /**
     * Aspect: oss:approvedCopy
     * Marks a frozen copy made from a document when its approved.
     */
    public static final QName ASPECT_APPROVED_COPY = QName.createQName(QMS_URI, "approvedCopy");

    /**
     * Property: oss:originalName
     * The original name of the document (only present in approved versions)
     */
    public static final QName PROP_ORIGINAL_NAME = QName.createQName(QMS_URI, "originalName");

    /*
     * Inactivate
     */

    /**
     * Aspect: qms:inactivate Added when a node is inactivated.
     */
    public static final QName ASPECT_INACTIVATE = QName.createQName(QMS_URI, "inactivate");

    /**
     * Property: qms:inactivated True id object was inactivared otherwise false
     */
    public static final QName PROP_INACTIVATED = QName.createQName(QMS_URI,	"inactivated");

    /**
     * Property: qms:inactivatedBy
     */
    public static final QName PROP_INACTIVATEDBY = QName.createQName(QMS_URI, "inactivatedBy");

    /**
     * Property: qms:inactivatedDate
     */
    public static final QName PROP_INACTIVATEDDATE = QName.createQName(QMS_URI, "inactivatedDate");


    /*
     * Versioninfoable
     */

    /**
     * Property: qms:versioninfo
     * Derived property
     */
    public static final QName PROP_VERSIONINFO = QName.createQName(QMS_URI, "versioninfo");

    /*
     * QMS Source Aspect
     */

    /**
     * Aspect: qms:source
     * Source information for a document.
     */
    public static final QName ASPECT_SOURCE = QName.createQName(QMS_URI, "source");

    /**
     * Property: qms:sourceinfo
     */
    public static final QName PROP_SOURCEINFO = QName.createQName(QMS_URI, "sourceinfo");


    /*
     * QMS Author Aspect - TODO Support multiple names VS single name
     */

    /**
     * Aspect: qms:author Defines an author. This aspect must be applied to a
     * document or an exceptional nonEleronicDocument
     */
    public static final QName ASPECT_AUTHOR = QName.createQName(QMS_URI,"author");

    /* Association: qms:authors */
    public static final QName ASSOC_AUTHORS = QName.createQName(QMS_URI, "authors");

    /*
     * Topic Classifiable,
     */
    public static final QName ASPECT_TOPICCLASSIFIABLE = QName.createQName(QMS_URI, "topicclassifiable");

    /**
     * Lives in QMS_URI next to ASPECT_TOPICCLASSIFIABLE. Only the grouping in this file ties it to
     * that aspect.
     */
    public static final QName PROP_TOPIC = QName.createQName(QMS_URI, "topic");

    /**
     *
     * ------------------------------------------------------------------------------------------------
     * Behaviour settings on nodes
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * aspect: oss:systemGenerated
     * some nodes are created by the system repository. Those nodes have this aspect
     * and must be ignored
     */
    public static final QName ASPECT_SYSTEMGENERATED = QName.createQName(QMS_URI, "systemGenerated");


    /**
     * Aspect: oss:notification
     * A optional aspect applied on a node before indexing it for the first time.
     * It allows the system admins to disable the default behaviour of notifying
     * on documents that are about to expire or expired.
     */
    public static final QName ASPECT_NOTIFICATION = QName.createQName(QMS_URI, "notification");


    /*derived*/
    /**
     * In inactivation scenario its a derived date.
     * As workflow can not set a date
     */
    public static final QName PROP_REMINDED_DATE = QName.createQName(QMS_URI, "reminderNotificationdate");
    /**
     * The local names mix case ("reminderNotificationdate", "invalidatedNotificationDate") and are
     * distinct from PROP_REMINDERDATE ("reminderdate"). Because QName local names are
     * case-sensitive, spelling must match exactly.
     */
    public static final QName PROP_INVALIDATED_DATE = QName.createQName(QMS_URI, "invalidatedNotificationDate");
    

 }
