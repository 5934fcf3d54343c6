package com.cyrotia.audioguide.ui.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class KtTestTest {

    /** WEB-9: the Kotlin screen posts the scanned cities, caches the answer, then fills the URL field and sets the arrow. */
    @Test
    public void cachesCitiesAndFillsTheUrlField() throws Exception {
        String[] request = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/datapub/mobdestinations/", exchange -> {
            request[0] = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] answer = "[{\"id\":\"12\",\"name\":\"Riga\"}]".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        HttpRequestHelper.backend = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AppPreferences.instance.setMap(Collections.singletonMap("12", "Riga"), "scannedCities");
            KtTest activity = Robolectric.buildActivity(KtTest.class).setup().get();
            File cache = new File(NetworkUtils.getStoragePath(), "placesCache2.json");
            for (int i = 0; i < 300 && activity.webArrowGo.getDrawable() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String language = AppPreferences.instance.getCurrentLanguage();
            assertEquals("/rest/datapub/mobdestinations/" + language + " {\"withDestinationIds\": [\"12\"], \"getActive\":\"true\"}", request[0]);
            assertEquals("[{\"id\":\"12\",\"name\":\"Riga\"}]", new String(Files.readAllBytes(cache.toPath()), UTF_8));
            assertEquals("9999", ((android.widget.EditText) activity.findViewById(R.id.url)).getText().toString());
            assertEquals(R.drawable.arrow_left, shadowOf(activity.webArrowGo.getDrawable()).getCreatedFromResId());
        } finally {
            server.stop(0);
            HttpRequestHelper.backend = null;
        }
    }
}
