/*
 * Opens pushes the way a notification tap does and checks the notification view. openPush hands a
 * JSON payload to FirebaseService, then builds NotificationActivity and follows the intent it
 * starts into the view activity, so each test covers storage, routing and display together. The
 * tests check text rendering and read state, the image gallery, unsubscribing, attachment
 * thumbnails, downloading an attachment into RESTImageCache, and removing cached PDFs against the
 * pdfCreateTime map in AppPreferences.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoHotelNotificationViewActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    /** A push as the service stores it, opened the way a tap on it opens it. */
    private HotelInfoHotelNotificationViewActivity openPush(String json) {
        // The payload travels as a JSON string in the notification extra.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), FirebaseService.class).putExtra("notification", json);
        // Runs one start with flags 0 and start id 1. The push must be handled here before
        // NotificationActivity is built to open it.
        Robolectric.buildService(FirebaseService.class, push).create().startCommand(0, 1);
        NotificationActivity opener = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Intent view = shadowOf(opener).getNextStartedActivity();
        return Robolectric.buildActivity(HotelInfoHotelNotificationViewActivity.class, view).setup().get();
    }

    @Test
    public void pushOpensAsTextAndIsMarkedRead() {
        // The description holds markup and a double-escaped entity. &amp;Auml; decodes once to
        // &Auml; and again to Ä, and the bold tags are dropped, giving "Tonight Äpfel".
        HotelInfoHotelNotificationViewActivity activity = openPush("{\"id\":\"n1\",\"ownerId\":\"h1\",\"ownerInfo\":\"Grand Hotel\","
                + "\"title\":\"Sale\",\"description\":\"<b>Tonight</b> &amp;Auml;pfel\",\"updated\":5}");

        assertEquals("Grand Hotel", ((TextView) activity.findViewById(R.id.ownerName)).getText().toString());
        assertEquals("Tonight Äpfel", activity.contentTextView.getText().toString().trim());
        // Opening the push records a read date in the push history and takes the id out of the
        // notifications set in preferences.
        assertNotNull(PushHistoryDB.getInstance().getHistoryHotelNotificationItem("n1").dateRead);
        assertFalse(AppPreferences.instance.getNotifications().contains("n1"));
    }

    @Test
    public void galleryShowsTheImagesAndSteps() throws Exception {
        String image = "https://media.example/pub/city/1/550000ec0b75baa0b365dad9/logo-mobile.png";
        HotelInfoHotelNotificationViewActivity activity = openPush("{\"id\":\"n2\",\"ownerId\":\"h1\",\"title\":\"Photos\",\"viewType\":\"GALLERY\","
                + "\"imageUrls\":[\"" + image + "\",\"" + image + "\"],\"updated\":5}");

        assertEquals(View.VISIBLE, activity.zoomImageView.getVisibility());
        // The counter shows the 1-based position over the image count.
        assertEquals("1 / 2", activity.pageNumberView.getText().toString());
        assertEquals(View.VISIBLE, activity.nextImageButton.getVisibility());
        // Stepping back from the first image wraps to the last, showing 2 / 2.
        activity.prevButtonClick(activity.findViewById(R.id.prevImageButton));
        assertEquals("2 / 2", activity.pageNumberView.getText().toString());
    }

    @Test
    public void unsubscribeLeavesTheOwnersPushes() {
        // The owner starts subscribed, so the click must move it from the enabled owners to the
        // disabled ones.
        AppPreferences.instance.addEnPushOwners("h1");
        HotelInfoHotelNotificationViewActivity activity = openPush("{\"id\":\"n3\",\"ownerId\":\"h1\",\"title\":\"News\",\"updated\":5}");

        activity.findViewById(R.id.unsubscribe_button).performClick();
        assertTrue(AppPreferences.instance.getDisPushOwners().contains("h1"));
        assertFalse(AppPreferences.instance.getEnPushOwners().contains("h1"));
        assertEquals(View.GONE, activity.unsubscribeLayout.getVisibility());
    }

    /** An attachment's thumbnail under the text reopens the push on that attachment. */
    @Test
    public void attachmentThumbnailOpensTheAttachment() {
        String thumb = "https://media.example/pub/city/1/550000ec0b75baa0b365dad9/logo-mobile.png";
        HotelInfoHotelNotificationViewActivity activity = openPush("{\"id\":\"n6\",\"ownerId\":\"h1\",\"title\":\"Menu\","
                + "\"attachmentUrls\":[\"https://media.example/pub/hotel/1/h1/menu.pdf\"],\"attachmentThumbUrls\":[\"" + thumb + "\"],\"updated\":5}");
        RecyclerView attachments = activity.findViewById(R.id.hotelInfoAttachmentRecyclerView1);
        // The recycler is measured and laid out by hand at 1080 by 400 so its first child exists
        // to be clicked.
        attachments.measure(1080, 400);
        attachments.layout(0, 0, 1080, 400);

        attachments.getChildAt(0).findViewById(R.id.hotelInfoAttachmentsCard).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoHotelNotificationViewActivity.class.getName(), next.getComponent().getClassName());
        // documentNumber is the attachment's index as a string, "0" for the first, and push_id
        // names the push to reopen.
        assertEquals("0", next.getStringExtra("documentNumber"));
        assertEquals("n6", next.getStringExtra("push_id"));
    }

    private static File cache(String name) {
        // Cached files sit in RESTImageCache under the storage path.
        return new File(NetworkUtils.getStoragePath() + File.separator + "RESTImageCache", name);
    }

    @Test
    public void attachmentIsDownloadedIntoTheCache() throws Exception {
        cache("menu.pdf").getParentFile().mkdirs(); // the storage path is the first test's, which Robolectric deletes
        openPush("{\"id\":\"n4\",\"ownerId\":\"h1\",\"title\":\"Menu\",\"viewType\":\"ATTACH\","
                + "\"attachmentUrls\":[\"https://media.example/pub/hotel/1/h1/menu.pdf\"],\"updated\":5}");
        // Polls at most 100 times at 50 ms, five seconds in all, because the download runs off the
        // test thread.
        for (int i = 0; i < 100 && !cache("menu.pdf").exists(); i++) Thread.sleep(50);

        assertTrue(cache("menu.pdf").length() > 0);
        // No menu.pdf_ file may remain beside the finished download.
        assertFalse(cache("menu.pdf_").exists());
        assertTrue(AppPreferences.instance.getStringMap("pdfCreateTime").containsKey("menu.pdf"));
        // The progress recorded for the file stands at 100 once the download completes.
        assertEquals(100, AppData.getInstance().getLoadedPdfProgress("menu.pdf").get());
    }

    @Test
    public void staleAndUnrecordedPdfsAreDroppedOnOpen() throws Exception {
        cache("").mkdirs();
        // loose.pdf gets a file but no record in pdfCreateTime, so opening a push deletes it.
        for (String name : new String[]{"old.pdf", "new.pdf", "loose.pdf"}) cache(name).createNewFile();
        Map<String, String> created = new HashMap<>();
        // old.pdf is recorded three hours ago, 3 * 3600 * 1000 = 10,800,000 ms back, which the
        // test expects to count as stale. new.pdf is recorded as now.
        created.put("old.pdf", String.valueOf(System.currentTimeMillis() - 3 * 3600 * 1000L));
        created.put("new.pdf", String.valueOf(System.currentTimeMillis()));
        // gone.pdf has a record but no file. Its record is dropped too, leaving only new.pdf in
        // the map.
        created.put("gone.pdf", String.valueOf(System.currentTimeMillis()));
        AppPreferences.instance.setMap(created, "pdfCreateTime");

        openPush("{\"id\":\"n5\",\"ownerId\":\"h1\",\"title\":\"News\",\"updated\":5}");

        assertFalse(cache("old.pdf").exists());
        assertFalse(cache("loose.pdf").exists());
        assertTrue(cache("new.pdf").exists());
        assertEquals(Collections.singleton("new.pdf"), AppPreferences.instance.getStringMap("pdfCreateTime").keySet());
    }
}
