/*
 * A Robolectric test that shows ContentAdapter in a two-column grid, using two offers loaded
 * through HotelInfoAdvertisementActivityTest's helpers and forced to row type 9. The backend rule
 * serves requests during the test. Because the repository's list is static, tearDown clears the
 * offers so they do not carry over into other tests. The test checks that a plain title shows,
 * that a "::" title is hidden, and that the picture replaces its placeholder.
 */
package adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoAdvertisementActivityTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import promotions.ContentItem;
import repository.ItemRepository;

@RunWith(RobolectricTestRunner.class)
public class ContentAdapterTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        HotelInfoAdvertisementActivityTest.clearOffers();
    }

    /** Cards (row type 9): the picture from the media server, the title unless it is a "::" key. */
    @Test
    public void cardsShowPictureAndTitle() throws Exception {
        HotelInfoAdvertisementActivityTest.loadOffers(HotelInfoAdvertisementActivityTest.SPA_TEXT);
        ContentItem spa = ItemRepository.getInstance().getItem("ad-spa");
        ContentItem gift = ItemRepository.getInstance().getItem("ad-gift");
        // Changed after loading and before the adapter binds, so the card shows this title and not
        // the loaded one.
        gift.title = "offers::gift";
        spa.rowType = 9;
        gift.rowType = 9;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 2));
        grid.setAdapter(new ContentAdapter(Arrays.asList(spa, gift)));
        activity.setContentView(grid);
        // Runs pending main-looper work, so layout and binding happen before the view holders are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View spaCard = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Spa week", ((TextView) spaCard.findViewById(R.id.title)).getText().toString());
        // The test requires INVISIBLE, not GONE, for the hidden title.
        assertEquals(View.INVISIBLE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title).getVisibility());
        ImageView picture = spaCard.findViewById(R.id.picture);
        // The placeholder is recognised only by its intrinsic width.
        int placeholderWidth = activity.getResources().getDrawable(R.drawable.spinner_frame_transparent).getIntrinsicWidth();
        // Up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper so that
        // image-load callbacks posted to it can run.
        for (int i = 0; i < 100 && picture.getDrawable().getIntrinsicWidth() == placeholderWidth; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the picture still has the placeholder's width after the wait.
        assertNotEquals(placeholderWidth, picture.getDrawable().getIntrinsicWidth());
    }
}
