/*
 * Robolectric tests of WebActivityForHtmlCustomNode, the screen that shows a partner's custom HTML
 * node in a WebView. Before each test, a fake browser offering the Custom Tabs service is
 * registered and preferences select the Isar partner in Munich. FillAppDataRunnable then loads
 * that partner's content from the StandInBackend, and the screen is opened on the root page's
 * custom node id. After each test the activity is driven to destroy. The tests check the loaded
 * HTML and title, the reload on refilled content, how link taps are routed through the
 * WebViewClient, and the custom tab launch.
 */
package com.cyrotia.audioguide.ui.activities;

import static com.cyrotia.audioguide.testing.StandInBackend.ISAR;
import static com.cyrotia.audioguide.testing.StandInBackend.MUNICH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.LinkTap;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.FillAppDataRunnable;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPdfViewActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowVideoHelpActivity;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class WebActivityForHtmlCustomNodeTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    private ActivityController<WebActivityForHtmlCustomNode> controller;
    private WebActivityForHtmlCustomNode page;
    /**
     * The first child of the web container; tests that expect a reload read the child again.
     */
    private WebView web;

    /** The partner Isar Apartments is loaded; its root page is a custom HTML node, opened as its openers do. */
    @Before
    public void openThePartnersPage() {
        // Must run before the screen is built, so that a Custom Tabs browser is already installed
        // when the screen looks for one.
        installBrowser();
        AppPreferences.instance.setDestinationId(MUNICH);
        AppPreferences.instance.setDestinationLanguage("en");
        AppPreferences.instance.setHotelId(ISAR);
        AppPreferences.instance.setHotelLanguage("en");
        // AppData is a static singleton, so the container is cleared before the fill below rather
        // than left as an earlier test left it.
        AppData.getInstance().setContainer(null);
        new FillAppDataRunnable().run();
        // Runs the work the fill posted to the main looper before the node id is read.
        shadowOf(Looper.getMainLooper()).idle();
        String nodeId = AppData.getInstance().getHotelDAO().getRootPageCustomNodeId();
        // The node id goes in as the "nodeId" extra, as the screen's openers pass it.
        controller = Robolectric.buildActivity(WebActivityForHtmlCustomNode.class, new Intent().putExtra("nodeId", nodeId)).setup();
        page = controller.get();
        web = (WebView) page.webContainer.getChildAt(0);
    }

    /** The page stops listening for content updates, which later tests send. */
    @After
    public void closeThePage() {
        // Pause, stop and destroy in the order Android uses, so the page stops listening before
        // the next test sends updates.
        controller.pause().stop().destroy();
    }

    /** When the partner's content is filled anew (here in German), the open root page shows it. */
    @Test
    public void reloadsWithTheRefilledContent() {
        // Switches the partner language to German, so the refill returns different content.
        AppPreferences.instance.setHotelLanguage("de");
        // Refills the existing container, which the open page is listening to.
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is read again instead of reusing web, since the container's WebView can be
        // replaced on reload.
        WebView reloaded = (WebView) page.webContainer.getChildAt(0);
        // The HTML reaches the WebView as data with a base URL, not as a URL to fetch.
        assertTrue(shadowOf(reloaded).getLastLoadDataWithBaseURL().data.contains("<h1>Willkommen an der Isar</h1>"));
    }

    /** The node's HTML is shown under its name. */
    @Test
    public void showsTheNodesHtml() {
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Welcome by the Isar</h1>"));
        // The node's name becomes the action bar title.
        assertEquals("Welcome", page.getSupportActionBar().getTitle());
    }

    /** Taps go to the dialer, the app's node screen, the PDF viewer and the video player; a second tap within a second is dropped. */
    @Test
    public void linksOpenTheirScreens() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Moves the clock 2 s forward, so the first tap is not dropped by the one-second rule.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A tel: link is consumed and starts the dial action.
        assertTrue(client.shouldOverrideUrlLoading(web, new LinkTap("tel:+49891234")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
        // Comes within a second of the tel tap, so it is still consumed but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, new LinkTap("https://isar.example/_node_n-isar-root")));
        assertNull(shadowOf(page).getNextStartedActivity());

        // After another 2 s the same node link goes through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        client.shouldOverrideUrlLoading(web, new LinkTap("https://isar.example/_node_n-isar-root"));
        Intent node = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoInformationActivity.class.getName(), node.getComponent().getClassName());
        // The node id is the part of the URL after "_node_".
        assertEquals("n-isar-root", node.getStringExtra("nodeId"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A PDF under the hotel media path opens the in-app viewer, flagged as a hotel item.
        String pdf = "https://media.example/pub/hotel/1/64a1c0de0c0a1b2c3d4e5f03/house-rules.pdf";
        client.shouldOverrideUrlLoading(web, new LinkTap(pdf));
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(HotelInfoPdfViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pdf, viewer.getStringExtra("urlForPdf"));
        assertTrue(viewer.getBooleanExtra("isHotelItem", false));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        String video = "https://media.example/pub/hotel/1/64a1c0de0c0a1b2c3d4e5f03/welcome.mp4";
        client.shouldOverrideUrlLoading(web, new LinkTap(video));
        Intent player = shadowOf(page).getNextStartedActivity();
        // Starts the video screen with the captured intent to see which URI it ends up playing.
        VideoView shown = Robolectric.buildActivity(SlideShowVideoHelpActivity.class, player).setup().get().findViewById(R.id.videoView);
        // The player gets the link as passed through HttpRequestHelper.route, not the raw link.
        assertEquals(HttpRequestHelper.route(video), shadowOf(shown).getVideoURIString());
    }

    /** A link that the embedded browser leaves out opens as a custom tab with the app's bottom bar. */
    @Test
    public void outsideLinkOpensInACustomTab() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A maps link is one the embedded browser does not load itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new LinkTap("https://maps.google.com/?q=Isar"));
        Intent tab = shadowOf(page).getNextStartedActivity();
        // The launch is aimed at the fake browser's package.
        assertEquals(BROWSER, tab.getPackage());
        assertEquals("https://maps.google.com/?q=Isar", tab.getDataString());
        // The session extra marks the intent as a Custom Tabs launch.
        assertTrue(tab.getExtras().containsKey(CustomTabsIntent.EXTRA_SESSION));
        RemoteViews bar = tab.getParcelableExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS);
        // Inflates the bottom bar against the application to check that its services row is
        // visible.
        View items = bar.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals(View.VISIBLE, items.findViewById(R.id.bottom_services_rv_LL).getVisibility());
    }

    /**
     * Package of the fake browser, used both to register it and to check the launch target.
     */
    private static final String BROWSER = "org.example.browser";

    /** A browser that offers the Custom Tabs service, as the device's default one. */
    private static void installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(BROWSER, BROWSER + ".Main");
        pm.addActivityIfNotPresent(activity);
        // A VIEW filter with the DEFAULT category and the http scheme lets the activity resolve as
        // a browser.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName(BROWSER, BROWSER + ".Tabs");
        pm.addServiceIfNotPresent(service);
        // A service with the Custom Tabs connection action marks the package as one that supports
        // Custom Tabs.
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Binding to that service component returns the Tabs binder, so the screen's connection
        // succeeds without a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Tabs().onBind(null));
    }

    /**
     * A minimal Custom Tabs service: it accepts warmup, new sessions and prefetch hints, and
     * refuses or ignores every other request.
     */
    public static class Tabs extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
    }
}
