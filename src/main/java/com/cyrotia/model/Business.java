/*
 * Carries the settings of one business: its type, permission flags, linked ids, gallery colours
 * and list view, start-page layout, languages, media sizes, price category, and sync and publish
 * status. Most members are plain accessors. getLangMediaSizes, getLanguages and getLviewSubType
 * replace a null field with a default on read, so those three never return null. Several fields
 * start with defaults, such as file server 1, image interval 5, status SyncStatus.New, and a
 * full-page cover start page. startPageCustomNodeId and params are public, so code can change them
 * without the setters.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.hotel.HasMedia;
import com.cyrotia.mtg.model.hotel.HasUITheme;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.misc.RegionLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Business implements PStatus, HasMedia, HasUITheme {

    /**
     * The only value, prtn, is what the distr field can hold; distr stays null until setDistr is
     * called.
     */
    public enum DSTR_TYPE{
        prtn
    }



    /**
     * The type field holds one of these and is null until setType is called.
     */
    public enum BUZ_TYPE{
        @SuppressWarnings("SpellCheckingInspection") htl,
        buz,
        sales,
        info
    }

    /**
     * These are mutable statics, not constants; priceCategory starts at 0, which matches none of
     * PRCAT_1 to PRCAT_5.
     */
    public static int PRCAT_1 = 1;
    public static int PRCAT_2 = 2;
    public static int PRCAT_3 = 3;
    public static int PRCAT_4 = 4;
    public static int PRCAT_5 = 5;

    /**
     * startpageViewType defaults to fullpage.
     */
    public enum STARTPAGE_VIEW_TYPE {
        locked,
        fullpage,
        halfpage,
        custom
    }

    /**
     * startpageImageSize defaults to cover.
     */
    public enum STARTPAGE_IMAGE_SIZE {
        cover,
        contain
    }

    /**
     * Null until setId is called.
     */
    private String id;
    private boolean pushEnabled;
    //BUZ_TYPE
    private BUZ_TYPE type;
    private boolean chatAllowed;
    private boolean callAllowed;

    /**
     * enableVideos and enableFiles default to false and are separate from the public
     * videoContentEnabled and fileLinksEnabled fields, which have no accessors here.
     */
    private boolean enableVideos;
    private boolean enableFiles;


    /**
     * noCityGuide and noMmgBanner both default to false.
     */
    private boolean noCityGuide;
    private boolean noMmgBanner;

    //Legacy
    @Deprecated
    private String password;
    private String destinationId;
    private String partnerId;
    private String contactId;
    private String useOtherHotelId;
    //qrcode file
    private String qrUrl;
    private String poiId;
    private String mapNodeImageUrl;
    private ImageFile logo;
    private ImageFile background;
    /**
     * Starts at 1 rather than 0, so a Business built without calling the setter still has a server
     * id.
     */
    private int fileServerId = 1;
    /**
     * lview and lviewSubType start at GALLERY and GRID0; only lviewSubType is restored on read if
     * it is later set to null.
     */
    private StructureNode.LVIEW_TYPE lview = StructureNode.LVIEW_TYPE.GALLERY;
    private StructureNode.LVIEW_SUBTYPE lviewSubType = StructureNode.LVIEW_SUBTYPE.GRID0;
    /**
     * The colours are hex strings: by default, white text on a light grey background with a
     * mid-grey gradient.
     */
    private String galleryFontColor = "#FFFFFF";
    private String galleryBGColor = "#CECECE";
    private String galleryGradientBGColor = "#808080";
    //ImageInterval
    private int imageInterval = 5;
    /**
     * Defaults to 0, and setPriceCategory stores any int without a range check.
     */
    private int priceCategory=0;
    private RegionLocation region;
    /**
     * New objects start as SyncStatus.New.
     */
    private SyncStatus status= SyncStatus.New;
    /**
     * Starts as a TreeMap sorted by key, but getLangMediaSizes replaces null with a HashMap, which
     * has no sorted iteration order.
     */
    private Map<Language, Long> langMediaSizes = new TreeMap<>();
    /**
     * Holds whatever setMediaSize stores; nothing here derives it from langMediaSizes.
     */
    private long mediaSize;
    private STARTPAGE_VIEW_TYPE startpageViewType = STARTPAGE_VIEW_TYPE.fullpage;
    private STARTPAGE_IMAGE_SIZE startpageImageSize = STARTPAGE_IMAGE_SIZE.cover;
    /**
     * Unlike languages, userProfile is not created on read and may be null.
     */
    private List<Question> userProfile;
    //Language
    private List<Language> languages;
    //WorkingMode
    private WorkingMode workingMode;
    //distributor
    private DSTR_TYPE distr;
    /**
     * False until setReleased(true) is called.
     */
    private boolean released;
    /**
     * Starts null, so getPStatus returns null until setPStatus is called.
     */
    private PStatus.STATUS pstatus;
    private String rootPageCustomNodeId;
    /**
     * Public, so direct writes and setStartPageCustomNodeId change the same value.
     */
    public String startPageCustomNodeId;
    /**
     * Public and not created on read, so getParams may return null.
     */
    public Map<String, Object> params;

    // File links
    public boolean fileLinksEnabled;

    // VideoContent
    public boolean videoContentEnabled;
    private boolean initialPassed;

    public ImageFile getBackground() {
        return background;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public DSTR_TYPE getDistr() {
        return distr;
    }

    public int getFileServerId() {
        return fileServerId;
    }

    @Override
    public String getGalleryBGColor() {
        return galleryBGColor;
    }

    @Override
    public String getGalleryFontColor() {
        return galleryFontColor;
    }

    @Override
    public String getGalleryGradientBGColor() {
        return galleryGradientBGColor;
    }

    @Override
    public String getId() {
        return id;
    }

    public int getImageInterval() {
        return imageInterval;
    }

    @Override
    public Map<Language, Long> getLangMediaSizes() {
        // A HashMap replaces null, for example after setLangMediaSizes(null), so callers always
        // get a map they can write to.
        if (langMediaSizes == null) {
            langMediaSizes = new HashMap<>();
        }
        return langMediaSizes;
    }

    public List<Language> getLanguages() {
        // The list is created and kept on first read, so additions through the returned list are
        // stored in this object.
        if (languages == null) {
            languages = new ArrayList<>();
        }
        return languages;
    }

    public ImageFile getLogo() {
        return logo;
    }

    public StructureNode.LVIEW_TYPE getLview() {
        // Returns null after setLview(null); unlike getLviewSubType, it restores no default.
        return lview;
    }

    @Override
    public StructureNode.LVIEW_SUBTYPE getLviewSubType() {
        // A null subtype, for example after setLviewSubType(null), is reset to GRID0 and stored.
        if (lviewSubType == null) {
            lviewSubType = StructureNode.LVIEW_SUBTYPE.GRID0;
        }
        return lviewSubType;
    }

    public String getMapNodeImageUrl() {
        return mapNodeImageUrl;
    }

    @Override
    public long getMediaSize() {
        // Returns the stored total only; per-language sizes are kept separately in langMediaSizes.
        return mediaSize;
    }

    @Override
    public STATUS getPStatus() {
        return pstatus;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getPartnerId() {
        return partnerId;
    }

    @Deprecated
    public String getPassword() {
        return password;
    }

    public String getPoiId() {
        return poiId;
    }

    public int getPriceCategory() {
        return priceCategory;
    }

    public String getQrUrl() {
        return qrUrl;
    }

    public RegionLocation getRegion() {
        return region;
    }

    public String getRootPageCustomNodeId() {
        return rootPageCustomNodeId;
    }

    public String getStartPageCustomNodeId() {
        return startPageCustomNodeId;
    }

    public STARTPAGE_IMAGE_SIZE getStartpageImageSize() {
        return startpageImageSize;
    }

    public STARTPAGE_VIEW_TYPE getStartpageViewType() {
        return startpageViewType;
    }

    public SyncStatus getStatus() {
        return status;
    }

    public BUZ_TYPE getType() {
        return type;
    }

    public String getUseOtherHotelId() {
        return useOtherHotelId;
    }

    public List<Question> getUserProfile() {
        return userProfile;
    }

    public WorkingMode getWorkingMode() {
        return workingMode;
    }

    public boolean isCallAllowed() {
        return callAllowed;
    }

    public boolean isChatAllowed() {
        return chatAllowed;
    }

    public boolean isEnableFiles() {
        return enableFiles;
    }

    public boolean isEnableVideos() {
        return enableVideos;
    }

    @Override
    public boolean isHotel() {
        // Only htl counts as a hotel; a null type returns false.
        return type == BUZ_TYPE.htl;
    }

    public boolean isInitialPassed() {
        return initialPassed;
    }

    public boolean isNoCityGuide() {
        return noCityGuide;
    }

    public boolean isNoMmgBanner() {
        return noMmgBanner;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isReleased() {
        return released;
    }

    public void setBackground(ImageFile background) {
        this.background = background;
    }

    public void setCallAllowed(boolean callAllowed) {
        this.callAllowed = callAllowed;
    }

    public void setChatAllowed(boolean chatAllowed) {
        this.chatAllowed = chatAllowed;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public void setDistr(DSTR_TYPE distr) {
        this.distr = distr;
    }

    public void setEnableFiles(boolean enableFiles) {
        this.enableFiles = enableFiles;
    }

    public void setEnableVideos(boolean enableVideos) {
        this.enableVideos = enableVideos;
    }

    public void setFileServerId(int fileServerId) {
        this.fileServerId = fileServerId;
    }

    public void setGalleryBGColor(String galleryBGColor) {
        this.galleryBGColor = galleryBGColor;
    }

    public void setGalleryFontColor(String galleryFontColor) {
        this.galleryFontColor = galleryFontColor;
    }

    public void setGalleryGradientBGColor(String galleryGradientBGColor) {
        this.galleryGradientBGColor = galleryGradientBGColor;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageInterval(int imageInterval) {
        this.imageInterval = imageInterval;
    }

    public void setInitialPassed(boolean initialPassed) {
        this.initialPassed = initialPassed;
    }

    @Override
    public void setLangMediaSizes(Map<Language, Long> langMediaSizes) {
        // Stores the map as given, including null; the getter then substitutes an empty HashMap.
        this.langMediaSizes = langMediaSizes;
    }

    public void setLanguages(List<Language> languages) {
        // Null is stored as given; getLanguages then creates a fresh empty list.
        this.languages = languages;
    }

    public void setLogo(ImageFile logo) {
        this.logo = logo;
    }

    public void setLview(StructureNode.LVIEW_TYPE lview) {
        this.lview = lview;
    }

    public void setLviewSubType(StructureNode.LVIEW_SUBTYPE lviewSubType) {
        // Null is accepted here and turned into GRID0 by the getter.
        this.lviewSubType = lviewSubType;
    }

    public void setMapNodeImageUrl(String mapNodeImageUrl) {
        this.mapNodeImageUrl = mapNodeImageUrl;
    }

    @Override
    public void setMediaSize(long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public void setNoCityGuide(boolean noCityGuide) {
        this.noCityGuide = noCityGuide;
    }

    public void setNoMmgBanner(boolean noMmgBanner) {
        this.noMmgBanner = noMmgBanner;
    }

    @Override
    public void setPStatus(STATUS pstatus) {
        this.pstatus = pstatus;
    }

    public void setParams(Map<String, Object> params) {
        // Stores the caller's map by reference, so later changes to it show through getParams.
        this.params = params;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    @Deprecated
    public void setPassword(String password) {
        this.password = password;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public void setPriceCategory(int priceCategory) {
        // No range check is made, so values outside PRCAT_1 to PRCAT_5 are kept.
        this.priceCategory = priceCategory;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setQrUrl(String qrUrl) {
        this.qrUrl = qrUrl;
    }

    public void setRegion(RegionLocation region) {
        this.region = region;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public void setRootPageCustomNodeId(String rootPageCustomNodeId) {
        this.rootPageCustomNodeId = rootPageCustomNodeId;
    }

    public void setStartPageCustomNodeId(String startPageCustomNodeId) {
        this.startPageCustomNodeId = startPageCustomNodeId;
    }

    public void setStartpageImageSize(STARTPAGE_IMAGE_SIZE startpageImageSize) {
        this.startpageImageSize = startpageImageSize;
    }

    public void setStartpageViewType(STARTPAGE_VIEW_TYPE startpageViewType) {
        this.startpageViewType = startpageViewType;
    }

    public void setStatus(SyncStatus status) {
        this.status = status;
    }

    public void setType(BUZ_TYPE type) {
        this.type = type;
    }

    public void setUseOtherHotelId(String useOtherHotelId) {
        this.useOtherHotelId = useOtherHotelId;
    }

    public void setUserProfile(List<Question> userProfile) {
        this.userProfile = userProfile;
    }

    public void setWorkingMode(WorkingMode workingMode) {
        this.workingMode = workingMode;
    }
}
