/*
 * Carries one push notification from the push history: who sent it, its title and text, when it
 * changed, how it is laid out, and the URLs of its images and attachments. It is a plain bean.
 * Every field starts null, zero or false and changes only through its setter.
 */
package com.cyrotia.model;

import java.util.List;

/** A partner's push notification as kept in the push history. */
public class Notification {

    /**
     * viewType stays null until setViewType is called, so readers must handle null as well as
     * these three constants.
     */
    public enum PUSH_VIEW_TYPE {
        DEFAULT, GALLERY, ATTACH
    }

    private String id;
    private String ownerId;
    private String ownerInfo;
    private String title;
    private String description;
    /**
     * Starts at 0 until setUpdated is called.
     */
    private long updated;
    private PUSH_VIEW_TYPE viewType;
    /**
     * The three URL lists are stored as passed, not copied, so a caller that later changes a list
     * it set also changes the notification. Each getter returns null until its setter runs.
     */
    private List<String> imageUrls;
    private List<String> attachmentUrls;
    private List<String> attachmentThumbUrls;

    public List<String> getAttachmentThumbUrls() {
        return attachmentThumbUrls;
    }

    public List<String> getAttachmentUrls() {
        return attachmentUrls;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerInfo() {
        return ownerInfo;
    }

    public String getTitle() {
        return title;
    }

    public long getUpdated() {
        return updated;
    }

    public PUSH_VIEW_TYPE getViewType() {
        return viewType;
    }

    public void setAttachmentThumbUrls(List<String> attachmentThumbUrls) {
        this.attachmentThumbUrls = attachmentThumbUrls;
    }

    public void setAttachmentUrls(List<String> attachmentUrls) {
        this.attachmentUrls = attachmentUrls;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerInfo(String ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setViewType(PUSH_VIEW_TYPE viewType) {
        this.viewType = viewType;
    }
}
