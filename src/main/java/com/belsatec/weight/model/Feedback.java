/*
 * A plain holder filled through its setters, one per line of the feedback list; admin picks the
 * side a line belongs to, and content is its text.
 */
package com.belsatec.weight.model;

/**
 * One line of the feedback conversation: admin is true for a reply of the service, false for the
 * user's own message.
 */
public class Feedback {

    private int id;
    private boolean admin;
    private String content;
    private String formatDate;

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFormatDate(String formatDate) {
        this.formatDate = formatDate;
    }
}
