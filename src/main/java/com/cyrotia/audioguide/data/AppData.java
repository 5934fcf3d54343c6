package com.cyrotia.audioguide.data;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.HashMap;
import java.util.Map;

import imageloader.ImageLoader;
import poi.PoiItem;
import promotions.ContentItem;
import repository.ItemRepository;

/** The app's shared state in memory. */
public final class AppData {

    private static final AppData INSTANCE = new AppData();

    private AppData() {
    }

    public static AppData getInstance() {
        return INSTANCE;
    }

    /** Held while the cities cache is written. */
    public static final Object CITIES_MONITOR = new Object();

    // Members the offers screens call (branch offers); plain forms for the appdata branch to join.
    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, PoiItem> pois = new HashMap<>();
    private DestinationDAO destination;

    public Node getNodeById(String nodeId) {
        return nodeId == null ? null : nodes.get(nodeId);
    }

    public PoiItem getPoiById(String poiId) {
        return poiId == null ? null : pois.get(poiId);
    }

    public DestinationDAO getDestination() {
        return destination;
    }

    public Drawable getImageByName(String name) {
        return getImageByName(name, null);
    }

    /** The image from the media server (routed to the backend); null without a name. */
    public Drawable getImageByName(String name, ImageView imageView) {
        if (name == null || name.isEmpty() || imageView == null) return null;
        ImageLoader.with(AGApplication.appContext).load(MEDIA_BASE + (name.startsWith("/") ? name : "/" + name)).into(imageView);
        return imageView.getDrawable();
    }

    public Drawable getBackgroundImageByName(String name, View backgroundView, ImageView imageView,
                                             boolean keepInCache, boolean loadIfMissing, boolean showWhenLoaded,
                                             boolean tabletFirst) {
        return getImageByName(name, imageView);
    }

    public boolean checkNodeImage(Node node) {
        return node != null && node.getImages() != null && !node.getImages().isEmpty();
    }

    /** The picture of the offer with this id. */
    public Drawable getBannerAdById(String adId) {
        ContentItem item = ItemRepository.getInstance().getItem(adId);
        return item == null ? null : item.getDrawable();
    }

    public boolean checkSpecialOfferImage(SpecialOffer offer) {
        return offer != null && offer.getImage() != null && !offer.getImage().isEmpty();
    }

    /** Web links open in the app's browser; phone and mail links do not. */
    public static boolean useEmbededBrowser(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static final String MEDIA_BASE = "https://media.example/pub";
}
