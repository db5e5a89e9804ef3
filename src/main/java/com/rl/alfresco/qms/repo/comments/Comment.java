package com.rl.alfresco.qms.repo.comments;

/**
 * A comment to add to a document: a title and a message.
 */
public class Comment {

    private final String title;
    private final String message;

    public Comment(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

}
