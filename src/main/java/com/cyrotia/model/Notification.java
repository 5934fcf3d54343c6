package com.cyrotia.model;

import java.util.List;

/** A partner's push notification: its owner, text, time and the URLs of its images and attachments. */
public class Notification {

    /** How the notification screen shows it: text, an image gallery or an attachment. */
    public enum PUSH_VIEW_TYPE { DEFAULT, GALLERY, ATTACH }

    private String id;
    private String ownerId;
    private String ownerInfo;
    private String title;
    private String description;
    private long updated;
    private List<String> imageUrls;
    private List<String> attachmentUrls;
    private List<String> attachmentThumbUrls;
    private PUSH_VIEW_TYPE viewType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public String getOwnerInfo() { return ownerInfo; }
    public void setOwnerInfo(String ownerInfo) { this.ownerInfo = ownerInfo; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getUpdated() { return updated; }
    public void setUpdated(long updated) { this.updated = updated; }
    public List<String> getImageUrls() { return imageUrls; }
    public void setImageUrls(List<String> imageUrls) { this.imageUrls = imageUrls; }
    public List<String> getAttachmentUrls() { return attachmentUrls; }
    public void setAttachmentUrls(List<String> attachmentUrls) { this.attachmentUrls = attachmentUrls; }
    public List<String> getAttachmentThumbUrls() { return attachmentThumbUrls; }
    public void setAttachmentThumbUrls(List<String> attachmentThumbUrls) { this.attachmentThumbUrls = attachmentThumbUrls; }
    public PUSH_VIEW_TYPE getViewType() { return viewType; }
    public void setViewType(PUSH_VIEW_TYPE viewType) { this.viewType = viewType; }
}
