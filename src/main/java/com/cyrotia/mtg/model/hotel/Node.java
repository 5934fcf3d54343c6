/*
 * Holds one structure node as read from its JSON document. This covers its identity, its place in
 * the tree through parentId and childNodeIds, and its content: description, images, videos and
 * attachments. It also covers display settings for its child list and background, and the
 * conditions under which it shows or unlocks. It serves as both an IHotelNode and an
 * ILabelledImage, so lists show it through getId, getName and getImg. Most fields are only read
 * here, and a few setters let code build or adjust a node.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.mtg.model.misc.Location;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.List;
import java.util.Map;

/**
 * A node of a partner's or a city's service structure, as loaded from its JSON document. Types
 * and view subtypes are the names of IHotelNode.NODE_TYPE and StructureNode.LVIEW_SUBTYPE.
 */
public class Node implements IHotelNode, ILabelledImage {

    /** What opening the node does: the activity to open and its parameters. */
    public static class Link {

        private String activity;
        /**
         * Values are typed Object, so a reader casts each one. The map is null until filled.
         */
        private Map<String, Object> params;

        public String getActivity() {
            return activity;
        }

        public Map<String, Object> getParams() {
            return params;
        }
    }

    private String id;
    private String name;
    /**
     * Kept as a string. NODE_TYPE.valueOf turns it into the enum, but it throws
     * IllegalArgumentException for a name outside the enum and NullPointerException on null.
     */
    private String type;
    private String description;
    private String ownerType;
    private String slug;
    private String parentId;
    private String activityClassName;
    private Link link;
    /**
     * location and the separate lat and lng doubles are independent fields. Nothing here keeps
     * them in step, and lat and lng read 0 when never set.
     */
    private Location location;
    private double lat;
    private double lng;
    /**
     * Each entry is a String array rather than a single name. Both this list and mainImages may be
     * null.
     */
    private List<String[]> images;
    private String[] mainImages;
    private String[] videos;
    private List<NamedList> attachments;
    private List<String> mapObjects;
    private Map<String, String> internalRefs;
    private Map<String, Object> href;
    private int imageId;
    private Map<String, Object> params;
    /**
     * Holds child ids, not nodes, so walking the tree means looking up each child by id.
     */
    private List<String> childNodeIds;
    /**
     * Both conditions are kept as raw strings. Nothing in this class evaluates them.
     */
    private String visibleConditions;
    private String unlockConditions;
    /**
     * userProfile holds the questionnaire. userProfileCorrectAnswers is one separate string, while
     * each Question also carries its own correct answer ids.
     */
    private List<Question> userProfile;
    private String userProfileCorrectAnswers;
    private String lview;
    /**
     * StructureNode.LVIEW_SUBTYPE.valueOf converts this string, for example "GRID2" to GRID2, and
     * throws on any other text.
     */
    private String lviewSubType;
    private String galleryBGColor;
    private String galleryFontColor;
    private String galleryGradientBGColor;
    private String[] bgHorizontal;
    private String[] bgVertical;
    private boolean showBackground;
    private boolean textUnderChildren;
    private String moreInfoLink;
    private String moreInfoLinkTitle;
    private boolean fromAttachment;
    private boolean hasChildConditions;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getSlug() {
        return slug;
    }

    public String getParentId() {
        return parentId;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public Link getLink() {
        return link;
    }

    public Location getLocation() {
        return location;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * Array and collection getters return the stored object itself, so a caller who changes it
     * changes this node.
     */
    public List<String[]> getImages() {
        return images;
    }

    public String[] getMainImages() {
        return mainImages;
    }

    /** The node's picture: its first main image. */
    @Override
    public String getImg() {
        // Returns null for both a missing array and an empty one. For ["a.jpg", "b.jpg"] it
        // returns "a.jpg".
        return mainImages == null || mainImages.length == 0 ? null : mainImages[0];
    }

    public String[] getVideos() {
        return videos;
    }

    public List<NamedList> getAttachments() {
        return attachments;
    }

    public List<String> getMapObjects() {
        return mapObjects;
    }

    public Map<String, String> getInternalRefs() {
        return internalRefs;
    }

    public Map<String, Object> getHref() {
        return href;
    }

    public int getImageId() {
        return imageId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public List<String> getChildNodeIds() {
        return childNodeIds;
    }

    public String getVisibleConditions() {
        return visibleConditions;
    }

    public String getUnlockConditions() {
        return unlockConditions;
    }

    public List<Question> getUserProfile() {
        return userProfile;
    }

    public String getUserProfileCorrectAnswers() {
        return userProfileCorrectAnswers;
    }

    public String getLview() {
        return lview;
    }

    public String getLviewSubType() {
        return lviewSubType;
    }

    public String getGalleryBGColor() {
        return galleryBGColor;
    }

    public String getGalleryFontColor() {
        return galleryFontColor;
    }

    public String getGalleryGradientBGColor() {
        return galleryGradientBGColor;
    }

    public String[] getBgHorizontal() {
        return bgHorizontal;
    }

    public String[] getBgVertical() {
        return bgVertical;
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    public boolean isTextUnderChildren() {
        return textUnderChildren;
    }

    public String getMoreInfoLink() {
        return moreInfoLink;
    }

    public String getMoreInfoLinkTitle() {
        return moreInfoLinkTitle;
    }

    public boolean isFromAttachment() {
        return fromAttachment;
    }

    public boolean isHasChildConditions() {
        return hasChildConditions;
    }

    /**
     * These are the only setters. They store the given references, so lists, maps and arrays
     * passed in are shared with the caller.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setChildNodeIds(List<String> childNodeIds) {
        this.childNodeIds = childNodeIds;
    }

    public void setBgHorizontal(String[] bgHorizontal) {
        this.bgHorizontal = bgHorizontal;
    }

    public void setBgVertical(String[] bgVertical) {
        this.bgVertical = bgVertical;
    }
}
