// Stand-in for the Alfresco host: the forum model's (fm:) QNames.
package org.alfresco.model;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public interface ForumModel {
    String FM = NamespaceService.FORUMS_MODEL_1_0_URI;

    QName TYPE_FORUM = QName.createQName(FM, "forum");
    QName TYPE_TOPIC = QName.createQName(FM, "topic");
    QName TYPE_POST = QName.createQName(FM, "post");
    QName ASPECT_DISCUSSABLE = QName.createQName(FM, "discussable");
    QName ASSOC_DISCUSSION = QName.createQName(FM, "discussion");
    QName PROP_COMMENT_COUNT = QName.createQName(FM, "commentCount");
}
