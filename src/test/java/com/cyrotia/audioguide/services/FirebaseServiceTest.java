/*
 * Drives FirebaseService against a local HttpServer that records each request's path and body and
 * answers every request with 200 and "{}". Each test starts the service or calls one of its static
 * methods, which enqueue unique WorkManager work. awaitWork polls that work until it has finished.
 * The test then checks the recorded requests, the preferences the workers change and, for a push,
 * the stored history item and the shown notification. The server and HttpRequestHelper.backend are
 * set before each test and cleared after it.
 */
package com.cyrotia.audioguide.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.model.Notification;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.hotels.filter.HistoryNotificationItem;
import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    private HttpServer server;
    /**
     * Entries are "path body" in arrival order. The list is synchronized because the server's
     * handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // backend URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before the response is sent, so a request is recorded
            // before its caller sees the answer.
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // the device is online: the workers wait for a validated network
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Every backend call the workers make goes to this server.
        HttpRequestHelper.backend = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once. Clearing backend keeps later code from calling this closed port.
        server.stop(0);
        HttpRequestHelper.backend = null;
    }

    /** Waits until the unique work has run. */
    private static void awaitWork(String name) throws Exception {
        WorkManager manager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Up to 200 rounds of 50 ms, about 10 s. The main looper is idled each round so callbacks
        // the work posts there can run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = manager.getWorkInfosForUniqueWork(name).get();
            // An empty list counts as not done, so work not yet enqueued is still waited for.
            // Otherwise every entry must be in a finished state: succeeded, failed or cancelled.
            boolean done = !infos.isEmpty();
            for (WorkInfo info : infos) done &= info.getState().isFinished();
            if (done) return;
            Thread.sleep(50);
        }
        throw new AssertionError("work not finished: " + name);
    }

    @Test
    public void pushIsStoredAndShown() throws Exception {
        // The push arrives as JSON in the notification extra. startCommand hands it to the
        // service, and the checks that follow do not wait, so storing it in PushHistoryDB and in
        // the notification preferences happens within that call.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), FirebaseService.class)
                .putExtra("notification", "{\"id\":\"n1\",\"ownerId\":\"h1\",\"title\":\"Sale\",\"updated\":5,"
                        + "\"viewType\":\"GALLERY\",\"imageUrls\":[\"http://img/1\"]}");
        Robolectric.buildService(FirebaseService.class, push).create().startCommand(0, 1);

        HistoryNotificationItem item = PushHistoryDB.getInstance().getHistoryHotelNotificationItem("n1");
        assertEquals("Sale", item.notification.getTitle());
        assertEquals(Notification.PUSH_VIEW_TYPE.GALLERY, item.notification.getViewType());
        assertEquals("http://img/1", item.notification.getImageUrls().get(0));
        assertTrue(AppPreferences.instance.getNotifications().contains("n1"));

        // The notification is posted from NotificationsUpdateWorker, so it can be checked only
        // once that work has finished. Its tag is the push id.
        awaitWork("com.cyrotia.audioguide.workers.NotificationsUpdateWorker");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("n1", manager.getActiveNotifications()[0].getTag());
    }

    @Test
    public void tokenIsRegisteredAndWaitingOwnersAreSubscribed() throws Exception {
        AppPreferences prefs = AppPreferences.instance;
        // h2 waits in must_be_push_owners. Its partnersData value is "Hotel@@de", and the
        // subscribe request below sends language de, the part after @@.
        prefs.preferences.edit().putStringSet("must_be_push_owners", Collections.singleton("h2")).commit();
        Map<String, String> partners = new HashMap<>();
        partners.put("h2", "Hotel@@de");
        prefs.setMap(partners, "partnersData");

        // RegisterDeviceWorker both registers and subscribes the waiting owners, so the first
        // recorded request is the registration carrying the current token.
        FirebaseService.sendFirebaseToken();
        awaitWork("com.cyrotia.audioguide.workers.RegisterDeviceWorker");

        String token = prefs.getPreference("current_firebase_token");
        assertTrue(requests.get(0).startsWith("/rest/notifications/registerdevice ") && requests.get(0).contains(token));
        // After registration the flag reads 2, and h2 has moved from the waiting set into the
        // subscribed owners and into partnersSubscribedOnSystemMessages.
        assertEquals(2, prefs.preferences.getInt("phone_is_registered_for_messages", 0));
        assertTrue(requests.contains("/rest/notifications/subscribe {\"deviceToken\":\"" + token
                + "\",\"deviceOS\":\"Android\",\"ownerId\":\"h2\",\"language\":\"de\"}"));
        assertTrue(prefs.getEnPushOwners().contains("h2"));
        assertTrue(prefs.getMustBePushOwners().isEmpty());
        assertTrue(prefs.getStringMap("partnersSubscribedOnSystemMessages").containsKey("h2"));
    }

    @Test
    public void hotelIsSubscribedThenUnsubscribed() throws Exception {
        AppPreferences prefs = AppPreferences.instance;
        prefs.setHotelId("h1");
        // h1 is both the current hotel and waiting. After SubscribeWorker it is among the
        // subscribed owners, and the waiting set is empty.
        prefs.preferences.edit().putStringSet("must_be_push_owners", Collections.singleton("h1")).commit();
        FirebaseService.subscribe();
        awaitWork("com.cyrotia.audioguide.workers.SubscribeWorker");
        assertTrue(requests.get(0).startsWith("/rest/notifications/subscribe ") && requests.get(0).contains("\"ownerId\":\"h1\""));
        assertTrue(prefs.getEnPushOwners().contains("h1"));
        assertTrue(prefs.getMustBePushOwners().isEmpty());

        // Unsubscribe sends the owner stored by setOwnerIdToUnsubscribe, h7, which was never
        // subscribed here. The stored id is removed once the request is sent.
        prefs.setOwnerIdToUnsubscribe("h7");
        FirebaseService.unsubscribe();
        awaitWork("com.cyrotia.audioguide.workers.UnsubscribeWorker");
        assertTrue(requests.get(1).startsWith("/rest/notifications/unsubscribe ") && requests.get(1).contains("\"ownerId\":\"h7\""));
        assertEquals(null, prefs.preferences.getString("owner_id_to_unsubscribe", null));
    }
}
