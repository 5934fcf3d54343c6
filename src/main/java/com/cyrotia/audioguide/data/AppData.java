package com.cyrotia.audioguide.data;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.List;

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
    private AppDataContainer container = new AppDataContainer();

    public AppDataContainer getContainer() {
        return container;
    }

    /** A node of the partner or, failing that, of the destination. */
    public Node getNodeById(String nodeId) {
        if (nodeId == null) return null;
        Node node = container.hotelNodes.get(nodeId);
        return node != null ? node : container.destinationNodes.get(nodeId);
    }

    /** The partner's node whose slug is "offers", the root of its offers. */
    public String getOffersRootNodeId() {
        for (Node node : container.hotelNodes.values()) {
            if ("offers".equals(node.getSlug())) return node.getId();
        }
        return null;
    }

    /** A point of the partner or of the destination. */
    public PoiItem getPoiById(String poiId) {
        for (List<Poi> pois : List.of(container.hotelPois, container.destinationPois)) {
            for (Poi poi : pois) {
                if (poi.getId().equals(poiId)) return new PoiItem(poi);
            }
        }
        return null;
    }

    public DestinationDAO getDestination() {
        return container.destinationDAO;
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
