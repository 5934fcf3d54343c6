package com.cyrotia.audioguide.json;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.data.sqllite.HotelDAO;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.json.NodeIndexDoc;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.prefs.AppPreferences;
import logging.Logger;
import utils.NetworkUtils;

/**
 * Reads the content of the selected partner (hotel) and destination (city) from the backend
 * into the AppDataContainer. Each is one JSON document per language,
 * {@code /static/mtg/output/<id>/<language>.json}; their media files are under {@code /pub}, at
 * the prefixes that its {city|hotel}MediaUrls and {city|hotel}LangMediaUrls give for each file.
 */
public final class JsonRequestHelper {

    public static final String CONTENT_BASE = "https://content.example/static/mtg/output/";
    /** Broadcast (locally) each time the container was filled. */
    public static final String APP_DATA_CONTAINER = "APP_DATA_CONTAINER";

    /** Per partner: whether its lite database finished loading. */
    public static final Map<String, Boolean> isLoadLiteCompleted = new ConcurrentHashMap<>();

    private static final Gson GSON = new Gson();
    private static final Type STRING_MAP = new TypeToken<Map<String, String>>() { }.getType();
    private static final Object FILL_LOCK = new Object();

    private JsonRequestHelper() {
    }

    /**
     * Fills the container with the selected destination and (unless cityOnly) partner, in their
     * content languages. Unless force, content the container already holds for the same ids is
     * not asked for again. Ends by marking AppData's container updated and broadcasting
     * APP_DATA_CONTAINER; a failed request marks the update status ERROR and leaves the
     * container as it was.
     */
    public static void fillAppDataContainer(AppDataContainer container, boolean force, boolean cityOnly) {
        if (container == null) return;
        AppPreferences prefs = AppPreferences.instance;
        String destinationId = prefs.getDestinationIdOrNull();
        String hotelId = cityOnly || !prefs.hasHotelId() ? null : prefs.getHotelId();
        AppData appData = AppData.getInstance();
        synchronized (FILL_LOCK) {
            appData.setContainerUpdateStatus(AppData.ContainerUpdateStatus.UPDATING);
            try {
                // The partner's document is read first, so that its failure leaves the destination too.
                JsonObject hotelDoc = hotelId != null && (force || container.hotelDAO == null || !hotelId.equals(container.hotelDAO.getId()))
                        ? readDocument("hotel", hotelId, prefs.getHotelLanguage()) : null;
                if (destinationId != null && !destinationId.isEmpty()
                        && (force || container.destinationDAO == null || !destinationId.equals(container.destinationDAO.getId()))) {
                    fillDestination(container, destinationId, prefs.getDestinationLanguage());
                }
                if (hotelDoc != null) {
                    fillHotel(container, hotelDoc);
                }
                if (hotelId == null && !cityOnly) {
                    container.hotelDAO = null;
                    container.hotelInfoDoc = null;
                    container.hotelNodes = new HashMap<>();
                    container.hotelPois = new ArrayList<>();
                }
                container.isAlterModeForPartner = hotelId != null
                        && "state_2".equals(prefs.getStringMap("partnersInAlterMode").get(hotelId));
                appData.setContainerUpdateStatus(AppData.ContainerUpdateStatus.OK);
                appData.setWasContainerUpdated(true);
            } catch (Exception e) {
                Logger.error("JsonRequestHelper", "Exception!!!", e);
                appData.setContainerUpdateStatus(AppData.ContainerUpdateStatus.ERROR);
                return;
            }
        }
        LocalBroadcastManager.getInstance(AGApplication.appContext).sendBroadcast(new Intent(APP_DATA_CONTAINER));
    }

    private static void fillDestination(AppDataContainer container, String destinationId, String language) throws Exception {
        JsonObject doc = readDocument("city", destinationId, language);
        DestinationDAO destination = GSON.fromJson(doc.get("destinationDAO"), DestinationDAO.class);
        Map<String, Node> nodes = readNodes(doc, container.nodeJson);
        destination.setNodes(nodes);
        container.destinationDAO = destination;
        container.destinationNodes = nodes;
        container.destinationInfoDoc = GSON.fromJson(doc.get("destinationInfoDoc"), DestinationInfoDoc.class);
        container.nodeIndexDoc = GSON.fromJson(doc.get("nodeIndexDoc"), NodeIndexDoc.class);
        container.poiTagIndex = GSON.fromJson(doc.get("poiTagIndex"), PoiTagIndex.class);
        container.destinationPois = readPois(doc);
        container.cityMediaUrls = readMap(doc, "cityMediaUrls");
        container.cityLangMediaUrls = readMap(doc, "cityLangMediaUrls");
        container.mapArea = destination.getMaps() == null || destination.getMaps().isEmpty() ? null : destination.getMaps().get(0);
    }

    private static void fillHotel(AppDataContainer container, JsonObject doc) throws Exception {
        HotelDAO hotel = GSON.fromJson(doc.get("hotelDAO"), HotelDAO.class);
        hotel.setJsonDoc(container);
        container.hotelNodes = readNodes(doc, container.nodeJson);
        container.hotelInfoDoc = GSON.fromJson(doc.get("hotelInfoDoc"), HotelInfoDoc.class);
        container.hotelPois = readPois(doc);
        container.hotelMediaUrls = readMap(doc, "hotelMediaUrls");
        container.hotelLangMediaUrls = readMap(doc, "hotelLangMediaUrls");
        container.hotelDAO = hotel;
    }

    /** A content document from the backend; when it cannot be had, its downloaded base. */
    private static JsonObject readDocument(String kind, String id, String language) throws Exception {
        try {
            return getDocument(CONTENT_BASE + id + "/" + language + ".json");
        } catch (Exception e) {
            File local = getLocalDocument(kind, id, language);
            if (!local.exists()) throw e;
            return readLocal(local);
        }
    }

    private static JsonObject readLocal(File file) throws Exception {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * The base that the download of a partner ("hotel") or a city ("city") keeps in the app's
     * folder: the lite database of {@code <kind>_<id>_<language>}, which holds its content
     * document as the backend serves it. The offline checks look for these names.
     */
    public static File getLocalDocument(String kind, String id, String language) {
        return getLiteDb(kind + "_" + id + "_" + language);
    }

    private static File getLiteDb(String dbName) {
        return new File(NetworkUtils.getStoragePath(), dbName + "_lite.sqlite");
    }

    private static JsonObject getDocument(String url) throws Exception {
        ResponseData response = HttpRequestHelper.sendGetRequest(url);
        if (response == null || response.getCode() != 200 || response.getBody() == null) {
            throw new IllegalStateException("no content at " + url + (response == null ? "" : " (" + response.getCode() + ")"));
        }
        return GSON.toJsonTree(response.getBody()).getAsJsonObject();
    }

    private static Map<String, Node> readNodes(JsonObject doc, Map<String, String> nodeJson) {
        Map<String, Node> nodes = new HashMap<>();
        if (doc.get("nodes") == null) return nodes;
        for (JsonElement element : doc.getAsJsonArray("nodes")) {
            Node node = GSON.fromJson(element, NodeDocWrapper.class);
            nodes.put(node.getId(), node);
            nodeJson.put(node.getId(), GSON.toJson(element));
        }
        return nodes;
    }

    private static List<Poi> readPois(JsonObject doc) {
        List<Poi> pois = new ArrayList<>();
        if (doc.get("pois") == null) return pois;
        for (JsonElement element : doc.getAsJsonArray("pois")) pois.add(GSON.fromJson(element, PoiDocWrapper.class));
        return pois;
    }

    private static Map<String, String> readMap(JsonObject doc, String key) {
        Map<String, String> map = doc.get(key) == null ? null : GSON.fromJson(doc.get(key), STRING_MAP);
        return map == null ? new HashMap<>() : map;
    }

    /**
     * Downloads a destination for offline use: every media file its content document lists, each
     * to the path it is served under (below the app's folder), its map file (getlocalMapPath) and
     * last its base (getLocalDocument). The destination's entry of the prefs map citiesViewMode
     * follows the progress in percent and ends at "100".
     */
    public static void downloadCityBasesAndFiles(String cityId, String language) {
        downloadContent(cityId, language, "city", "citiesViewMode", AppData.getInstance().getCitiesTotalPercents());
    }

    /** As downloadCityBasesAndFiles, for a partner; its progress is in the prefs map hotelsLoad. */
    public static void downloadHotelBasesAndFiles(String hotelId, String language) {
        downloadContent(hotelId, language, "hotel", "hotelsLoad", AppData.getInstance().getHotelsPercents());
    }

    /** Stops early, keeping what was loaded, once isInterruptLoading is set for the id. */
    private static void downloadContent(String id, String language, String kind, String progressMap,
                                        Map<String, Integer> percents) {
        AppData appData = AppData.getInstance();
        try {
            String url = CONTENT_BASE + id + "/" + language + ".json";
            JsonObject doc = getDocument(url);
            List<Map.Entry<String, File>> files = new ArrayList<>(downloadFiles(doc, id, language).entrySet());
            for (int i = 0; i < files.size(); i++) {
                if (Boolean.TRUE.equals(appData.isInterruptLoading.remove(id))) return;
                if (!files.get(i).getValue().exists()) download(files.get(i).getKey(), files.get(i).getValue());
                setProgress(id, progressMap, percents, 100 * (i + 1) / (files.size() + 1));
            }
            store(new ByteArrayInputStream(GSON.toJson(doc).getBytes(StandardCharsets.UTF_8)), getLocalDocument(kind, id, language));
            setProgress(id, progressMap, percents, 100);
        } catch (Exception e) {
            Logger.error("JsonRequestHelper", "Exception!!!", e);
        }
    }

    /**
     * What a download fetches beside the base of its content document, by URL, to the file it is
     * kept in: the media files that the document lists, each in the folder of its media map
     * (getMediaFolder), and a city's map (the vector tiles of its map areas, as MBTiles) at
     * getlocalMapPath.
     */
    private static Map<String, File> downloadFiles(JsonObject doc, String id, String language) {
        Map<String, File> files = new LinkedHashMap<>();
        for (String key : new String[]{"hotelMediaUrls", "hotelLangMediaUrls", "cityMediaUrls", "cityLangMediaUrls"}) {
            for (Map.Entry<String, String> file : readMap(doc, key).entrySet()) {
                String path = (file.getValue().startsWith("/") ? "" : "/") + file.getValue() + file.getKey();
                files.put(AppData.MEDIA_BASE + path, new File(NetworkUtils.getStoragePath(), getMediaFolder(key, id, language) + File.separator + file.getKey()));
            }
        }
        JsonObject city = doc.getAsJsonObject("destinationDAO");
        if (city != null && city.has("maps") && city.getAsJsonArray("maps").size() > 0) {
            files.put(AppData.MEDIA_BASE + "/" + ResourceType.Tiles.getSubPath() + id + ".mbtiles", new File(ResourceProvider.getlocalMapPath(id)));
        }
        return files;
    }

    /**
     * The folder in the app's folder that keeps the downloaded files of a media map (as the
     * screens look for them): hotel_<id> for hotelMediaUrls, hotel_<id>_<language> for
     * hotelLangMediaUrls, and city_... for the city's maps.
     */
    public static String getMediaFolder(String mediaMap, String id, String language) {
        return (mediaMap.startsWith("hotel") ? "hotel_" : "city_") + id + (mediaMap.contains("Lang") ? "_" + language : "");
    }

    /** Deletes a downloaded base (<kind>_<id>_<language>_lite.sqlite) of the partner or city id, with what its download stored beside it, and the folders left empty. */
    public static void deleteDownload(File base, String id) {
        List<File> files = new ArrayList<>();
        String name = base.getName();
        try {
            files.addAll(downloadFiles(readLocal(base), id, name.substring(name.indexOf(id) + id.length() + 1, name.lastIndexOf("_lite"))).values());
        } catch (Exception e) {
            Logger.error("JsonRequestHelper", "Exception!!!", e);
        }
        files.add(base);
        for (File file : files) {
            for (File f = file; !f.getPath().equals(NetworkUtils.getStoragePath()) && f.delete(); f = f.getParentFile()) {
            }
        }
    }

    private static void setProgress(String id, String progressMap, Map<String, Integer> percents, int percent) {
        percents.put(id, percent);
        synchronized (JsonRequestHelper.class) {
            Map<String, String> map = AppPreferences.instance.getStringMap(progressMap);
            map.put(id, String.valueOf(percent));
            AppPreferences.instance.setMap(map, progressMap);
        }
    }

    private static void download(String url, File target) throws Exception {
        store(new URL(HttpRequestHelper.route(url)).openStream(), target);
    }

    /** Writes the stream to a partial file beside target, which takes target's name once complete. */
    private static void store(InputStream stream, File target) throws Exception {
        target.getParentFile().mkdirs();
        File partial = new File(target.getPath() + "_");
        try (InputStream in = stream; OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        if (!partial.renameTo(target)) throw new IllegalStateException("cannot store " + target);
    }

    /** The version stamp of a lite database ({@code <dbName>/timestamp.json}, field "timestamp"). */
    public static String getJsonDbTimestamp(String dbName, int timeoutSeconds) throws Exception {
        ResponseData response = HttpRequestHelper.sendGetRequest(CONTENT_BASE + dbName + "/timestamp.json");
        if (response == null || response.getCode() != 200 || response.getBody() == null) {
            throw new IllegalStateException("no timestamp for " + dbName);
        }
        return String.valueOf(response.getBody().get("timestamp"));
    }

    /** Downloads a lite database of the given version into the app's folder as {@code <dbName>_lite.sqlite}. */
    public static void loadDBFullLite(String dbName, String timestamp) throws Exception {
        File target = getLiteDb(dbName);
        download(CONTENT_BASE + dbName + "/" + dbName + "_lite.sqlite?ts=" + timestamp, target);
        isLoadLiteCompleted.put(dbName, true);
    }

    /** Deletes the lite databases of the selected destination and partner, with what their downloads stored beside them. */
    public static void removeAllLiteDbsForCityAndHotel() {
        AppPreferences prefs = AppPreferences.instance;
        List<String> ids = new ArrayList<>();
        for (String id : new String[]{prefs.getDestinationIdOrNull(), prefs.getHotelId()}) {
            if (id == null) continue;
            ids.add(id);
            isLoadLiteCompleted.remove(id);
        }
        DMDownloadManager.getInstance().cleanSystemDM(ids, "_lite.sqlite");
    }
}
