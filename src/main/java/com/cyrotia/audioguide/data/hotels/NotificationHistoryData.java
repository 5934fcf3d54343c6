/*
 * A mutable holder for one row: its owner, texts, two long timestamps and image URLs, plus two
 * fields that only steer the list, guiViewType choosing the row layout and expanded whether the
 * group is open.
 */
package com.cyrotia.audioguide.data.hotels;

import java.util.List;

/** A row of the legacy notification list, or a group header (guiViewType 2) above an owner's or a month's rows. */
public class NotificationHistoryData {

    private String id;
    private String ownerId;
    private String ownerInfo;
    private String title;
    private String description;
    private long updated;
    /**
     * Kept apart from updated and used to group rows by month; this class does not derive it.
     */
    private long month;
    private int guiViewType;
    private boolean expanded;
    /**
     * May be null, since nothing here defaults it to an empty list.
     */
    private List<String> imageUrls;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public String getOwnerInfo() { return ownerInfo; }
    public void setOwnerInfo(String ownerInfo) { this.ownerInfo = ownerInfo; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    /**
     * description has a setter but no getter in this class.
     */
    public void setDescription(String description) { this.description = description; }
    public long getUpdated() { return updated; }
    public void setUpdated(long updated) { this.updated = updated; }
    public long getMonth() { return month; }
    public void setMonth(long month) { this.month = month; }
    public int getGuiViewType() { return guiViewType; }
    public void setGuiViewType(int guiViewType) { this.guiViewType = guiViewType; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
    public List<String> getImageUrls() { return imageUrls; }
    public void setImageUrls(List<String> imageUrls) { this.imageUrls = imageUrls; }
}
