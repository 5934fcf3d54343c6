/*
 * Computes walking and public-transport routes for the current destination. It uses a GraphHopper
 * GTFS graph held in memory, or a remote route service when no graph is loaded and the network is
 * up. loadGraphStorage loads a graph on an IO background scheduler and stores it, with its router,
 * in maps keyed by the destination id read from AppPreferences; every routing call looks them up
 * by that same id, so loading must finish before local routing works. calcPath runs getPath in the
 * background and delivers points, distance and time on the main thread to a listener.
 * calculateTransportGraph runs on the caller's thread and converts each response path into Plan,
 * Itinerary and Leg objects.
 */
package com.cyrotia.audioguide.data.graphhopper;

import utils.NetworkUtils;

import observer.ResponseObserver;

import app.prefs.AppPreferences;

import app.ui.listeners.TransportStyles;

import disposable.DisposableSubscription;

import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopperConfig;
import com.graphhopper.ResponsePath;
import com.graphhopper.Trip;
import com.graphhopper.gtfs.GraphHopperGtfs;
import com.graphhopper.gtfs.PtRouter;
import com.graphhopper.gtfs.PtRouterImpl;
import com.graphhopper.gtfs.Request;
import com.graphhopper.util.Constants;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;
import com.graphhopper.util.TranslationMap;
import com.graphhopper.util.shapes.GHPoint;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.transport.From;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.data.transport.LegGeometry;
import com.cyrotia.audioguide.data.transport.Plan;
import com.cyrotia.audioguide.data.transport.To;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import observable.ActionSource;
import observable.CallableSource;

import schedulers.BackgroundSchedulers;

import mainthread.MainThreadSchedulers;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.locationtech.jts.geom.Coordinate;

public class GraphHopperHelper {

    private static final String TAG = "GraphHopperHelper";
    /**
     * Loaded graphs keyed by destination id; a concurrent map because loadGraph writes from a
     * background thread while lookups run on other threads.
     */
    private final ConcurrentMap<String, GraphHopperGtfs> hoppers = new ConcurrentHashMap<>();
    /**
     * Routers built from the graphs in hoppers, stored under the same key right after the graph,
     * so both maps hold entries for the same destinations.
     */
    private final ConcurrentMap<String, PtRouter> routers = new ConcurrentHashMap<>();
    /**
     * Registered listener. It is told when loading finishes and gets calcPath results when a call
     * has no listener of its own.
     */
    private GraphHoperEventListener graphHopperEventListener;

    public GraphHopperHelper() {
    }

    /**
     * Returns null when no router is loaded for the current destination. The request is a profile
     * query from the given earliest departure time, so the response may hold several alternative
     * paths.
     */
    private GHResponse getGraphHopperResponse(double startLat, double startLon, double endLat, double endLon, ZonedDateTime  dateTime, int blockedRouteTypes, boolean ignoreTypes, String locale) {
        PtRouter ptRouter = routers.get(AppPreferences.instance.getDestinationId());
        if (ptRouter == null) return null;
        Request rq = new Request(startLat, startLon, endLat, endLon);
        rq.setEarliestDepartureTime(dateTime.toInstant());
        rq.setProfileQuery(true);
        rq.setIgnoreTransfers(false);
        rq.setBlockedRouteTypes(TransportStyles.toBlockedRouteTypes(blockedRouteTypes));
        GHResponse res = ptRouter.route(rq);
        // Removes two kinds of paths in place: a path made only of one walk leg, and any path with
        // a leg whose mode is disabled in the app's transport flags. For example, a bus-then-walk
        // path with buses disabled is dropped at its bus leg; the break matters because
        // Iterator.remove may be called only once per next.
        Iterator<ResponsePath> it = res.getAll().iterator();
        // remove unwanted filtered routes
        while (it.hasNext()) {
            ResponsePath rp = it.next();
            if (rp.getLegs().size() == 1 && "walk".equals(rp.getLegs().get(0).type)) {
                it.remove();
                continue;
            }

            for (Trip.Leg leg : rp.getLegs()) {
                String mode = TransportStyles.getMode(leg);
                if (TransportStyles.isModeEnabled(AppData.getInstance().getTransportFlags(), mode) == false) {
                    it.remove();
                    break;
                }
            }

        }
        // Routes again with a different blocked-type value and returns that whole, unfiltered
        // response only if it holds at least one single-leg path; otherwise the caller gets null.
        if (res.getAll().isEmpty()) {
            // no route found with the selected transport modes
            // let's try to find a non-blocked route
            rq.setBlockedRouteTypes(255);
            res = ptRouter.route(rq);
            Iterator<ResponsePath> it2 = res.getAll().iterator();
            while (it2.hasNext()) {
                ResponsePath rp = it2.next();
                if (rp.getLegs().size() == 1) {
                    // we have a non transit only walking route
                    return res;
                }
            }
            return null;

        }
        return res;
    }

    /**
     * Any exception, from the server call, the casts or routing, makes this return null.
     */
    private ResponsePath getPath(double startLat, double startLon, double endLat, double endLon) {
        try {
            GraphHopperGtfs hopper = hoppers.get(AppPreferences.instance.getDestinationId());

            // With no local graph but a network, the server computes the route. With neither,
            // control falls through to local routing, which finds no router and returns null.
            if (hopper == null && NetworkUtils.isNetworkAvailable()) {
                // graphhopper storage not available in the device
                // pull from server
                Map<String, Object> query = new HashMap<>();
                query.put("destinationId", getSubdestinationIdByUserPosition());
                Map<String, Object> start = new HashMap<>();
                start.put("lat", startLat);
                start.put("lng", startLon);
                query.put("startPoint", start);
                Map<String, Object> end = new HashMap<>();
                end.put("lat", endLat);
                end.put("lng", endLon);
                query.put("endPoint", end);
                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                // The body must hold "time" as an Integer, "distance" as a Double and "wayPoints"
                // as a list of maps with Double "lat" and "lng"; other types throw
                // ClassCastException, caught below.
                Map<String, Object> response = HttpRequestHelper.sendPostRequest("https://service.example/rest/datapub/calculateRoute", query).getBody();
                int time = (int) response.get("time");
                double distance = (double) response.get("distance");
                java.util.ArrayList<Map<String, Object>> wayPoints = (java.util.ArrayList<Map<String, Object>>) response.get("wayPoints");
                // A two-dimensional point list, without elevation, sized to the number of
                // waypoints.
                PointList pointList = new PointList(wayPoints.size(), false);
                for (Map<String, Object> wayPoint : wayPoints) {
                    double lat = (double) wayPoint.get("lat");
                    double lng = (double) wayPoint.get("lng");
                    pointList.add(new GHPoint(lat, lng));
                }
                // The server-built path carries only time, distance and points, with no legs.
                ResponsePath responsePath = new ResponsePath();
                responsePath.setTime(time);
                responsePath.setDistance(distance);
                responsePath.setPoints(pointList);
                return responsePath;
            }

            StopWatch stopw = new StopWatch().start();
            // Departure is the device's current local time in its default zone.
            GHResponse response = getGraphHopperResponse(startLat, startLon, endLat, endLon, ZonedDateTime.of(LocalDateTime.now(), ZoneId.systemDefault()), 2, false, "en");
            if (response == null) {
                return null;
            }

            if (response.getAll().isEmpty()) return null;

            // Prefers the first single-leg path in response order and only otherwise takes the
            // response's best path.
            Iterator<ResponsePath> it = response.getAll().iterator();
            while (it.hasNext()) {
                ResponsePath rp = it.next();
                if (rp.getLegs().size() == 1) {
                    return rp;
                }
            }

            return response.getBest();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Builds a foot-profile graph with memory-mapped storage in localStorePath, creating the
     * directory when absent. An exception before the two puts leaves both maps without an entry,
     * so the destination stays unloaded.
     */
    private void loadGraph(String localStorePath) {
        try {
            GraphHopperConfig config = new GraphHopperConfig();
            config.putObject("graph.flag_encoders", "foot");
            config.putObject("graph.location", localStorePath);
            config.putObject("graph.dataaccess", "MMAP");
            File dir = new File(localStorePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            GraphHopperGtfs hopper3 = new GraphHopperGtfs(config);
            hopper3.init(config);
            hopper3.load(localStorePath);

            // The router reads from the loaded graph's location index and GTFS storage and has no
            // realtime feed.
            PtRouter ptRouter = PtRouterImpl.createFactory(new TranslationMap().doImport(), hopper3, hopper3.getLocationIndex(), hopper3.getGtfsStorage()).createWithoutRealtimeFeed();
            log("found graph " + hopper3.getGraphHopperStorage().toString() + ", nodes:" + hopper3.getGraphHopperStorage().getNodes());
            // The key is the destination id current at this moment, not one derived from
            // localStorePath.
            hoppers.put(AppPreferences.instance.getDestinationId(), hopper3);
            routers.put(AppPreferences.instance.getDestinationId(), ptRouter);
        } catch (Exception e) {

        }
    }

    public void calcPath(final double startLat, final double startLon, final double endLat, final double endLon) {
        calcPath(startLat, startLon, endLat, endLon, null);
    }

    /**
     * getPath runs on the IO scheduler and its result arrives on the main thread. Nothing is done
     * in onError, but getPath already turns failures into a null result.
     */
    public void calcPath(final double startLat, final double startLon, final double endLat, final double endLon, GraphHoperEventListener listener_) {
        log("calculating path ...");
        CallableSource<ResponsePath> subj = new CallableSource<>(() -> {
            return getPath(startLat, startLon, endLat, endLon);
        });

        final GraphHoperEventListener listener = listener_;
        subj.subscribeOn(BackgroundSchedulers.IO).observeOn(MainThreadSchedulers.mainThread()).subscribe(new ResponseObserver<ResponsePath>() {
            @Override
            public void onSubscribe(DisposableSubscription d) {
            }

            @Override
            public void onNext(ResponsePath s) {

                // A null path goes only to the registered listener, with zero distance and time,
                // even when a per-call listener was given.
                if (s == null) {
                    if (graphHopperEventListener != null) graphHopperEventListener.onPathCalculated(null, 0, 0);
                    return;
                }
                // A per-call listener takes precedence; the registered listener then gets nothing
                // for this result.
                if (listener != null) {
                    listener.onPathCalculated(createLatLngList(s), s.getDistance(), s.getTime());
                } else {
                    if (graphHopperEventListener != null) {
                        graphHopperEventListener.onPathCalculated(createLatLngList(s), s.getDistance(), s.getTime());
                    }
                }
                if (s.hasErrors()) {
                    logUser("calculating path errors:" + s.getErrors());
                } else {
                    logUser("calculating path OK");
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Returns null when no router is loaded or no acceptable route exists; otherwise every
     * response path becomes one itinerary.
     */
    public TransportGraph calculateTransportGraph(double startLat, double startLon, double endLat, double endLon, ZonedDateTime  dateTime, int blockedRouteTypes, boolean ignoreTypes, String locale) {
        GHResponse response = getGraphHopperResponse(startLat, startLon, endLat, endLon, dateTime, blockedRouteTypes, ignoreTypes, locale);
        if (response == null) return null;

        TransportGraph transportGraph = new TransportGraph();
        Plan plan = new Plan();
        List<ResponsePath> responsePathList = response.getAll();
        ArrayList<Itinerary> itineraries = new ArrayList<>();

        for (ResponsePath rp : responsePathList) {
            Itinerary itinerary = new Itinerary();

            // Times are epoch milliseconds from the first leg's departure and the last leg's
            // arrival. Duration is in seconds: 08:00:00 to 08:25:30 gives 1530.
            if (!rp.getLegs().isEmpty()) {
                itinerary.setStartTime(rp.getLegs().get(0).getDepartureTime().getTime());
                itinerary.setEndTime(rp.getLegs().get(rp.getLegs().size() -1 ).getArrivalTime().getTime());
            }

            itinerary.setDuration(TimeUnit.MILLISECONDS.toSeconds(itinerary.getEndTime() - itinerary.getStartTime()));
            List<Trip.Leg> legList = rp.getLegs();
            List<Leg> legListMap = new ArrayList<>();

            for (Trip.Leg l : legList) {
                Leg legElement = new Leg();
                legElement.setStartTime(l.getDepartureTime().getTime());
                legElement.setEndTime(l.getArrivalTime().getTime());
                legElement.setDistance(l.getDistance());
                legElement.setMode(TransportStyles.getMode(l));

                // Only transit legs carry a headsign, so walk legs get no route or headsign.
                if (l instanceof Trip.PtLeg) {
                    String trip_headsign = ((Trip.PtLeg) l).trip_headsign;
                    // The headsign is split at its first space, so "12 Central Station" becomes
                    // route "12" and headsign "Central Station"; with no space both are the whole
                    // headsign.
                    int spaceIndex = trip_headsign.indexOf(" ");
                    legElement.setRoute(spaceIndex < 0 ? trip_headsign : trip_headsign.substring(0, spaceIndex));
                    legElement.setHeadsign(trip_headsign.substring(spaceIndex + 1));

                }

                From fromElement = new From();

                if (l.geometry != null && l.geometry.getCoordinates().length > 0) {
                    // JTS coordinates hold longitude in x and latitude in y, so from and to points
                    // take y as lat and x as lon.
                    fromElement.setLat(l.geometry.getCoordinates()[0].y);
                    fromElement.setLon(l.geometry.getCoordinates()[0].x);
                }

                // The start stop sequence is 0 for every leg.
                fromElement.setStopSequence(0);

                if ((l instanceof Trip.PtLeg)) {
                    if (!((Trip.PtLeg) l).stops.isEmpty()) {
                        fromElement.setName(((Trip.PtLeg) l).stops.get(0).stop_name);
                    }
                }

                legElement.setFrom(fromElement);
                To toElement = new To();

                if (l.geometry != null && l.geometry.getCoordinates().length > 0) {
                    toElement.setLat(l.geometry.getCoordinates()[l.geometry.getCoordinates().length - 1].y);
                    toElement.setLon(l.geometry.getCoordinates()[l.geometry.getCoordinates().length - 1].x);
                }

                if (l instanceof Trip.PtLeg) {
                    // The end stop sequence is the index of the last stop, so five stops give 4.
                    toElement.setStopSequence(((Trip.PtLeg) l).stops.size() - 1);

                    if (!((Trip.PtLeg) l).stops.isEmpty()) {
                        toElement.setName(((Trip.PtLeg) l).stops.get(((Trip.PtLeg) l).stops.size() - 1).stop_name);
                    }
                }

                legElement.setTo(toElement);
                legElement.setDuration(TimeUnit.MILLISECONDS.toSeconds(l.getArrivalTime().getTime() - l.getDepartureTime().getTime()));
                LegGeometry geometry = new LegGeometry();

                // Pairs are appended straight after the prefix as "x y;" (longitude then
                // latitude), giving "POINTS13.4 52.5;13.41 52.51;" for two points. Transit legs
                // use stop positions, other legs their geometry.
                String points = "POINTS";
                if ((l instanceof Trip.PtLeg)) {
                    for (Trip.Stop s : ((Trip.PtLeg) l).stops) {
                        points = points + s.geometry.getCoordinate().x + " "+ s.geometry.getCoordinate().y+ ";";
                    }

                } else {
                    for (Coordinate c : l.geometry.getCoordinates()) {
                        points = points + c.x + " "+ c.y+ ";";
                    }
                }
                geometry.setPoints(points);
                // Length is the count of geometry coordinates, even for transit legs whose points
                // come from stops.
                geometry.setLength(l.geometry.getCoordinates().length);
                legElement.setLegGeometry(geometry);
                legListMap.add(legElement);
            }

            itinerary.setLegs(legListMap);
            itineraries.add(itinerary);
        }
        plan.setItineraries(itineraries);
        transportGraph.setPlan(plan);
        return transportGraph;
    }
    /**
     * Copies the path's points in order into LatLng objects for listeners.
     */
    private ArrayList<LatLng> createLatLngList(ResponsePath responsePath) {

        ArrayList<LatLng> pathPoints = new ArrayList<>();
        PointList pointList = responsePath.getPoints();
        for (int i = 0; i < pointList.getSize(); i++) {
            pathPoints.add(new LatLng(pointList.getLatitude(i), pointList.getLongitude(i)));
        }
        return pathPoints;
    }

    public GraphHopperGtfs getCurrentHopper() {
       return hoppers.get(AppPreferences.instance.getDestinationId());
    }

    /**
     * This is true while online even without a local graph, because getPath can fall back to the
     * server.
     */
    public boolean isReady() {
        return hoppers.get(AppPreferences.instance.getDestinationId()) != null || NetworkUtils.isNetworkAvailable();
    }

    /**
     * When a graph is already loaded for the current destination, both listeners are told at once
     * on the caller's thread; this check ignores the destinationId argument. Otherwise the load
     * runs on the IO scheduler and both listeners are told on completion on the main thread.
     */
    public void loadGraphStorage(GraphHoperDataLoadedListener listener, String destinationId) {
        String localStorePath = ResourceProvider.getLocalGraphHopperPath(destinationId != null ? destinationId : AppPreferences.instance.getDestinationId());
        if (getCurrentHopper() != null) {
            if (graphHopperEventListener != null) {
                graphHopperEventListener.onDataLoadingFinished();
            }
            if (listener != null) {
                listener.onDataLoaded();
            }
            return; // already loaded;
        }

        // Makes sure the network storage directory exists before loading starts.
        File f = new File(NetworkUtils.getStoragePath());
        if (!f.exists()) f.mkdirs();
        logUser("loading graph (" + Constants.VERSION + ") ... ");

        // loadGraph swallows its own exceptions, so onComplete fires even when loading failed;
        // listeners can check getCurrentHopper to see whether a graph is present.
        ActionSource<Void> observable = new ActionSource<>(() -> loadGraphFromPath(this, localStorePath));
        observable.subscribeOn(BackgroundSchedulers.IO).observeOn(MainThreadSchedulers.mainThread()).subscribe(new ResponseObserver<Void>() {
            @Override
            public void onNext(Void item) {

            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onSubscribe(DisposableSubscription d) {
            }

            @Override
            public void onComplete() {
                if (graphHopperEventListener != null) {
                    graphHopperEventListener.onDataLoadingFinished();
                }
                if (listener != null) {
                    listener.onDataLoaded();
                }
            }
        });
    }

    private void logUser(String str) {
        log(str);
    }

    private void log(String str) {
        log(str, null);
    }

    /**
     * The body is empty, so log and logUser produce no output.
     */
    private void log(String str, Throwable t) {
    }

    /**
     * Static entry point that the background action calls to load into the given instance.
     */
    public static void loadGraphFromPath(GraphHopperHelper graphHopperHelper, String localStorePath) {
        graphHopperHelper.loadGraph(localStorePath);
    }


    /**
     * The instance is created when this holder class is first initialised on getInstance; the JVM
     * makes class initialisation thread-safe.
     */
    public static class LazyHolder {
        private static final GraphHopperHelper INSTANCE = new GraphHopperHelper();

        private LazyHolder() {
        }
    }

    public static GraphHopperHelper getInstance() {
        return GraphHopperHelper.LazyHolder.INSTANCE;
    }

    public void calcPath(LatLng startPos, LatLng endPos) {
        calcPath(startPos.getLat(), startPos.getLng(), endPos.getLat(), endPos.getLng());

    }

    /**
     * Area keys are turned into ids by taking the text before "_10-gh", so "city_10-gh" gives
     * "city". A key without that text makes substring throw, and an empty area map makes the array
     * access throw. When no area contains the user's distance location, or it is null, the first
     * key in the key set's iteration order is used.
     */
    public String getSubdestinationIdByUserPosition() {

        for (String areaName : AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().keySet()) {
            BoundingBox bb = AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().get(areaName);
            com.cyrotia.audioguide.data.map.BoundingBox jbb = new com.cyrotia.audioguide.data.map.BoundingBox(bb);
            // take the first area containing the distanceLocation from user
            if (AppData.getInstance().getDistanceLocation() != null) {
                if (jbb.contains(AppData.getInstance().getDistanceLocation())) {
                    return areaName.substring(0, areaName.indexOf("_10-gh"));
                }
            }
        }
        // by default return the first subdestinationId in the route finding areas
        String firstAreaName = (String) AppData.getInstance().getContainer().mapArea.getRouteFindingAreas().keySet().toArray()[0];

        return firstAreaName.substring(0, firstAreaName.indexOf("_10-gh"));
    }

    /**
     * A new listener is told at once, on the caller's thread, when isReady holds. isReady is also
     * true when online without a graph.
     */
    public void setGraphHopperEventListener(GraphHoperEventListener listener) {

        this.graphHopperEventListener = listener;
        if (this.graphHopperEventListener != null) {
            if (isReady()) {
                this.graphHopperEventListener.onDataLoadingFinished();
            }
        }
    }
}
