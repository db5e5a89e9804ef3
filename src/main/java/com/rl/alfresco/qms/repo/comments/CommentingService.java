/*
 * Attaches system-generated comments to repository nodes using the forum model. Each node gets a
 * discussable aspect, one forum child through the discussion association, one topic named Comments
 * under that forum, and a new post for each comment. Every addComment overload finds or creates
 * the forum and then the topic, in that order, before it creates the post, so callers supply only
 * the node and the text or a CommentType. The aspect, forum and topic are created as the admin
 * user, while the post itself is created and written as the current user. The nested CommentType
 * enum supplies each post's title and builds its body from a localized message and the current
 * user name.
 */
package com.rl.alfresco.qms.repo.comments;

import com.rl.alfresco.qms.model.QMSModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class CommentingService {

    private static final Logger LOGGER = Logger.getLogger(CommentingService.class);
    /**
     * Used both as the local name of the topic association QName and as the topic node's cm:name,
     * so the topics that are created and the ones that are looked up agree.
     */
    private static final String COMMENTS_TOPIC_NAME = "Comments";

    private final NodeService nodeService;
    private final ContentService contentService;
    /**
     * Built once in the constructor. getTopic matches children only by this QName, so if it
     * changed, existing Comments topics would no longer be found and a new topic would be created
     * beside them.
     */
    private final QName commentTopicAssocQName;

    public CommentingService(NodeService nodeService,
                             ContentService contentService) {
        this.nodeService = nodeService;
        this.contentService = contentService;
        this.commentTopicAssocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, COMMENTS_TOPIC_NAME);
    }

    /**
     * Creates one post whose title is the given title and whose HTML body is the given comment
     * exactly as passed, with no escaping here, and returns the new post node. Each call adds a
     * new post and leaves existing posts unchanged.
     */
    public NodeRef addComment(NodeRef nodeRefToComment, String title, String comment) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding comment title " + title + " to " + nodeRefToComment);
        }
        // The forum must be resolved first because the topic is looked up under it. On the first
        // comment for a node, this step also adds the discussable aspect and creates the forum.
        NodeRef forumRef = getOrCreateForum(nodeRefToComment);
        NodeRef topicRef = getOrCreateTopic(forumRef, commentTopicAssocQName);
        return createPost(topicRef, title, comment);

    }

    /**
     * Delegates with the Comment's title and message. A null comment throws NullPointerException
     * before any node is touched.
     */
    public NodeRef addComment(NodeRef nodeRefToComment, Comment comment) {
        return addComment(nodeRefToComment, comment.getTitle(), comment.getMessage());
    }

    /**
     * The title is the type's fixed title and the body comes from generateComment. For example,
     * VERSIONCREATED gives the title Ny version and a body made of the localized message, a space
     * and the current user name.
     */
    public NodeRef addComment(NodeRef nodeRefToComment, CommentType type) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding comment type " + type + " to " + nodeRefToComment);
        }

        NodeRef forumRef = getOrCreateForum(nodeRefToComment);
        NodeRef topicRef = getOrCreateTopic(forumRef, commentTopicAssocQName);
        return createPost(topicRef, type.title, type.generateComment(nodeRefToComment));
    }

    /**
     * Always posts as REVIEWCOMMENT. Unlike the other overloads, this one HTML-escapes the
     * caller's text before it is stored.
     */
    public NodeRef addComment(NodeRef nodeRefToComment, String comment) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding comment type " + CommentType.REVIEWCOMMENT + " to " + nodeRefToComment + " with comment " + comment);
        }

        NodeRef forumRef = getOrCreateForum(nodeRefToComment);
        NodeRef topicRef = getOrCreateTopic(forumRef, commentTopicAssocQName);
        // The body becomes the localized message, a space, the user name, then ": " and the
        // caller's text, HTML-escaped. For example "<message> jdoe: Looks fine".
        String extendedComment = CommentType.REVIEWCOMMENT.generateComment(nodeRefToComment) + ": " + StringEscapeUtils.escapeHtml(comment);

        return createPost(topicRef, CommentType.REVIEWCOMMENT.title, extendedComment );
    }

    /**
     * Returns the forum that getForum finds; otherwise createForum adds a new forum child. Runs
     * before every post.
     */
    private NodeRef getOrCreateForum(NodeRef nodeRef) {
        NodeRef forumRef = getForum(nodeRef);
        return forumRef != null ? forumRef : createForum(nodeRef);
    }

    /**
     * Returns the node's first discussion child, or null if it has none. A missing discussable
     * aspect is added here as the admin user, then the lookup runs again.
     */
    private NodeRef getForum(final NodeRef nodeRef) {
        //First check if the node is is discussable.
        if (nodeService.hasAspect(nodeRef, ForumModel.ASPECT_DISCUSSABLE)) {
            //Get a list of existing discussions.
            List discussions = nodeService.getChildAssocs(nodeRef,
                    ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL);

            //We are only assuming that there is one forum ever created
            //and therefore only get the one.
            if (discussions.size() < 1) {
                // A discussable node without a discussion child ends up here, and getOrCreateForum
                // then creates the forum.
                return null;
            } else {
                //We return the one child ref found, if exists.
                return ((ChildAssociationRef) discussions.get(0)).getChildRef();
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Node is not discussable, adding aspect and trying again... ");
            }
            // Adding the aspect as admin lets the recursive call below pass the hasAspect check,
            // so when addAspect succeeds the recursion goes only one level deeper. If addAspect
            // fails, the exception propagates out of addComment.
            AuthenticationUtil.runAs(new RunAsWork<Void>() {
                public Void doWork() throws Exception {
                    nodeService.addAspect(nodeRef, ForumModel.ASPECT_DISCUSSABLE, null);
                    return null;
                }
            }, AuthenticationUtil.getAdminUserName());
            return getForum(nodeRef);
        }
    }

    //runs as admin user.
    private NodeRef createForum(final NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating forum node for " + nodeRef);
        }

        // Runs as admin, so the aspect and the forum child are written without regard to the
        // current user's permissions on the node. The forum is named forum in the forums namespace
        // and is linked through the discussion association that getForum reads.
        return AuthenticationUtil.runAs(new RunAsWork<NodeRef>() {
            public NodeRef doWork() throws Exception {
                //Add forum specific aspect.
                nodeService.addAspect(nodeRef, ForumModel.ASPECT_DISCUSSABLE, null);

                //Create a forum node.
                ChildAssociationRef childAssociationRef = nodeService.createNode(
                        nodeRef,
                        ForumModel.ASSOC_DISCUSSION,
                        QName.createQName(NamespaceService.FORUMS_MODEL_1_0_URI, QName.createValidLocalName("forum")),
                        ForumModel.TYPE_FORUM);

                return childAssociationRef.getChildRef();
            }
        }, AuthenticationUtil.getAdminUserName());
    }

    /**
     * Uses the same find-or-create pattern as the forum, scoped to the association QName passed
     * in, which every caller here sets to the Comments QName.
     */
    private NodeRef getOrCreateTopic(NodeRef nodeRef, QName topicAssocQName) {
        NodeRef topicRef = getTopic(nodeRef, topicAssocQName);
        return topicRef != null ? topicRef : createTopic(nodeRef, topicAssocQName);
    }

    //gets the first topic child, if any
    private NodeRef getTopic(NodeRef nodeRef, QName topicAssocQName) {
        // Matches only cm:contains children whose association QName equals topicAssocQName. Other
        // topics in the same forum are ignored, and if several match, the first one returned is
        // used.
        List topics = nodeService.getChildAssocs(
                nodeRef,
                ContentModel.ASSOC_CONTAINS,
                topicAssocQName);
        if (topics.size() < 1) {
            return null;
        }
        return ((ChildAssociationRef) topics.get(0)).getChildRef();
    }

    //run as admin user.
    private NodeRef createTopic(final NodeRef nodeRef, final QName topicAssocQName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating topic node for " + nodeRef);
        }
        // Runs as admin, like createForum. The association QName and the cm:name are both
        // Comments, so the next getTopic call finds this node.
        return AuthenticationUtil.runAs(new RunAsWork<NodeRef>() {
            public NodeRef doWork() throws Exception {
                //Setup a property map with the topic name.
                Map<QName, Serializable> props = new HashMap<QName, Serializable>(1);
                props.put(ContentModel.PROP_NAME, COMMENTS_TOPIC_NAME);

                //Create a topic node.
                ChildAssociationRef newTopic =
                        nodeService.createNode(nodeRef, ContentModel.ASSOC_CONTAINS,
                                topicAssocQName,
                                ForumModel.TYPE_TOPIC, props);
                return newTopic.getChildRef();

            }
        }, AuthenticationUtil.getAdminUserName());
    }


    /**
     * Runs as the current user, not as admin, so that user needs the right to create children of
     * the topic. The post's cm:name comes from generateUniqueName, its cm:title is the plain
     * title, and its content is the comment.
     */
    private NodeRef createPost(NodeRef topicRef, String postTitle, String comment) {
        String name = generateUniqueName(postTitle);

        //Add the name to a property map.
        Map<QName, Serializable> props = new HashMap<QName, Serializable>(1);
        props.put(ContentModel.PROP_NAME, name);
        props.put(ContentModel.PROP_TITLE, postTitle);

        //Create a post node.
        ChildAssociationRef newPost =
                nodeService.createNode(topicRef, ContentModel.ASSOC_CONTAINS,
                        QName.createQName("http://vendor.example/model/1.0", QName.createValidLocalName(name)),
                        ForumModel.TYPE_POST, props);
        // The writer below is opened on this new node with update set to true, so putContent
        // commits the comment to the post's cm:content property.
        NodeRef postRef = newPost.getChildRef();

        //Write the comment as the post content.
        ContentWriter writer = contentService.
                getWriter(postRef, ContentModel.PROP_CONTENT, true);
        // The comment string is stored as given and read as HTML; user text in it was escaped.
        writer.setMimetype("text/html");
        writer.setEncoding("UTF-8");
        writer.putContent(comment);
        // Marks each post made by this class with the QMS system-generated aspect; this is set
        // only after the content has been written.
        nodeService.addAspect(postRef, QMSModel.ASPECT_SYSTEMGENERATED , null);

        return postRef;
    }


    /**
     * For the title Godkänt this gives a name like Godkänt_1234567890123_0.4271. The millisecond
     * clock plus a random fraction makes a clash between two posts with the same title unlikely,
     * even within the same millisecond.
     */
    private String generateUniqueName(String title) {
        return title + "_" + System.currentTimeMillis() + "_" + Math.random();
    }


    /**
     * Each constant holds the fixed post title given in its constructor argument, and
     * generateComment builds the matching localized body.
     */
    public enum CommentType {
        CREATION("Dokument skapat"),
        STARTREVIEW("Granskning påbörjad"),
        REVIEWCOMMENT("Kommentar från granskningsföde"),
        ENDREVIEW("Granskning avslutad"),
        APPROVAL("Godkänt"),
        VERSIONCREATED("Ny version"),
        AUTHOR_INVITED("Medförfattare inbjuden"),
        INACTIVATE("Inaktiv"),
        REACTIVATE("Återaktivera");

        final String title;


        CommentType (String title) {
            this.title = title;
        }

        /**
         * Reads the message text through I18NUtil and, for most types, appends a space and the
         * fully authenticated user. ENDREVIEW adds no user name, and AUTHOR_INVITED puts the user
         * name first, followed by a space and the coauthor message.
         */
        String generateComment(NodeRef nodeRefToComment){

            switch (this) {

                case CREATION: {
                    return I18NUtil.getMessage("comment.document.created.by") + " " + AuthenticationUtil.getFullyAuthenticatedUser();
                }
                case VERSIONCREATED: {
                    return I18NUtil.getMessage("comment.version.created.by") + " " + AuthenticationUtil.getFullyAuthenticatedUser();
                }
                case STARTREVIEW: {
                    return I18NUtil.getMessage("comment.review.started.by") + " " + AuthenticationUtil.getFullyAuthenticatedUser();
                }
                case REVIEWCOMMENT: {
                    return I18NUtil.getMessage("comment.review.wfcomment") + " " + AuthenticationUtil.getFullyAuthenticatedUser();
                }
                case ENDREVIEW: {
                    return I18NUtil.getMessage("comment.review.ended");
                }
                case APPROVAL: {
                    return I18NUtil.getMessage("comment.version.approved.by") + " " + AuthenticationUtil.getFullyAuthenticatedUser();
                }
                case INACTIVATE: {
                    return I18NUtil.getMessage("comment.inactivation.approved.by") + " " + AuthenticationUtil.getFullyAuthenticatedUser();
                }
                case REACTIVATE: {
                    return I18NUtil.getMessage("comment.reactivation.approved.by") + " " + AuthenticationUtil.getFullyAuthenticatedUser();
                }
                case AUTHOR_INVITED: {
                    return AuthenticationUtil.getFullyAuthenticatedUser() + " " + I18NUtil.getMessage("comment.is.coauthor");
                }
                // Every constant has its own case, so this branch is reached only if a constant is
                // added without one.
                default:
                    throw new AlfrescoRuntimeException("Unknown comment type: " + this);
            }

        }


    }

}
