// Stand-in for the Alfresco host: the content model's (cm:, sys:) QNames that the module and the host use.
package org.alfresco.model;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public interface ContentModel {
    String CM = NamespaceService.CONTENT_MODEL_1_0_URI;
    String SYS = NamespaceService.SYSTEM_MODEL_1_0_URI;

    QName TYPE_STOREROOT = QName.createQName(SYS, "store_root");
    QName ASSOC_CHILDREN = QName.createQName(SYS, "children");

    QName TYPE_CMOBJECT = QName.createQName(CM, "cmobject");
    QName TYPE_FOLDER = QName.createQName(CM, "folder");
    QName TYPE_CONTENT = QName.createQName(CM, "content");
    QName TYPE_PERSON = QName.createQName(CM, "person");
    QName TYPE_CATEGORY = QName.createQName(CM, "category");
    QName ASSOC_CONTAINS = QName.createQName(CM, "contains");

    QName PROP_NAME = QName.createQName(CM, "name");
    QName PROP_TITLE = QName.createQName(CM, "title");
    QName PROP_DESCRIPTION = QName.createQName(CM, "description");
    QName PROP_AUTHOR = QName.createQName(CM, "author");
    QName PROP_CONTENT = QName.createQName(CM, "content");
    QName PROP_CATEGORIES = QName.createQName(CM, "categories");
    QName PROP_TAGS = QName.createQName(CM, "taggable");

    QName ASPECT_AUDITABLE = QName.createQName(CM, "auditable");
    QName PROP_CREATED = QName.createQName(CM, "created");
    QName PROP_CREATOR = QName.createQName(CM, "creator");
    QName PROP_MODIFIED = QName.createQName(CM, "modified");
    QName PROP_MODIFIER = QName.createQName(CM, "modifier");

    QName ASPECT_VERSIONABLE = QName.createQName(CM, "versionable");
    QName PROP_VERSION_LABEL = QName.createQName(CM, "versionLabel");
    QName PROP_VERSION_TYPE = QName.createQName(CM, "versionType");
    QName PROP_AUTO_VERSION = QName.createQName(CM, "autoVersion");
    QName PROP_AUTO_VERSION_PROPS = QName.createQName(CM, "autoVersionOnUpdateProps");

    QName ASPECT_WORKING_COPY = QName.createQName(CM, "workingcopy");
    QName ASPECT_COPIEDFROM = QName.createQName(CM, "copiedfrom");
    QName ASSOC_ORIGINAL = QName.createQName(CM, "original");
    QName ASPECT_LOCKABLE = QName.createQName(CM, "lockable");

    QName PROP_USERNAME = QName.createQName(CM, "userName");
    QName PROP_FIRSTNAME = QName.createQName(CM, "firstName");
    QName PROP_LASTNAME = QName.createQName(CM, "lastName");
    QName PROP_EMAIL = QName.createQName(CM, "email");
    QName PROP_AUTHORITY_DISPLAY_NAME = QName.createQName(CM, "authorityDisplayName");
}
