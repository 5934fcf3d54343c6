/*
 * Robolectric tests drive HotelInfoInformationActivity through the node extras its openers pass,
 * with the content that loadDonaublick provides, and check the intents it starts, the views it
 * fills and what it records. Each test loads that content first and then builds the page through
 * open, which sets the activity up, lets background work settle and moves the shadow clock on.
 * Clicks and touches are then made on its views, and started activities are read back from the
 * activity's shadow. After every test, cleanup goes through the services test's forget. Tests that
 * wait for files poll with settle in bounded loops instead of asserting at once.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivityTest.loadDonaublick;
import static com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.data.sqllite.SQLiteHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;

import dialogs.DialogFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import app.prefs.AppPreferences;
import app.ui.listeners.InternalLinkMovementMethod;
import utils.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class HotelInfoInformationActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void forget() throws Exception {
        // A new services-test instance is made only so that its cleanup can be called; JUnit
        // applies no rule to this instance, so only forget itself runs.
        new HotelInfoServicesActivityTest().forget();
    }

    /** The page as a tile of the services grid opens it (openNode: the node's id). */
    private static HotelInfoInformationActivity open(Intent intent) throws InterruptedException {
        // The activity is created, started, resumed and made visible before settle(5) gives queued
        // work time to run; the clock is then moved on five seconds, so anything timed against the
        // shadow clock within that span counts as elapsed.
        HotelInfoInformationActivity activity = Robolectric.buildActivity(HotelInfoInformationActivity.class, intent).setup().visible().get();
        settle(5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        return activity;
    }

    private static Intent node(String id) {
        // Only the node id is set here; callers add documentNumber when they want another mode of
        // the page, as the gallery test does.
        return new Intent().putExtra("nodeId", id);
    }

    /** The description shows; its internal reference opens the node it names. */
    @Test
    public void descriptionLinksToTheNodeItNames() throws Exception {
        loadDonaublick();
        HotelInfoInformationActivity activity = open(node("n-don-spa"));
        // The cast needs the description to come back as a Spannable, because its link spans are
        // read from it directly.
        Spannable text = (Spannable) activity.infoTextView.getText();
        assertTrue(text.toString().startsWith("Sauna and pool on level -1."));
        // If the words are missing, indexOf gives -1 and no span is found there, so the [0] access
        // fails the test instead of clicking something else.
        int news = text.toString().indexOf("Hotel news");
        text.getSpans(news, news, ClickableSpan.class)[0].onClick(activity.infoTextView);

        // The internal reference opens the services activity on the named node, not a browser.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotelInfoServicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("n-don-news", next.getStringExtra("nodeId"));
    }

    /** A tel: link dials; a web link opens in the app's browser. */
    @Test
    public void linksInTheTextDialOrBrowse() throws Exception {
        loadDonaublick();
        HotelInfoInformationActivity activity = open(node("n-don-spa"));
        TextView view = activity.infoTextView;
        // Measuring at 1080 px wide and then laying out gives the view a layout before any touch
        // is handed to its movement method.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        assertTrue(view.getMovementMethod() instanceof InternalLinkMovementMethod);
        Spannable text = (Spannable) view.getText();
        // A tap on each link: the layout here measures no glyph widths, so the link's own span stands at the tapped offset.
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            Spannable tapped = (Spannable) text.subSequence(text.getSpanStart(link), text.getSpanEnd(link));
            // The movement method is called directly with the link's own text as buffer, and the
            // touch at (1, 1) is an ACTION_UP.
            view.getMovementMethod().onTouchEvent(view, tapped, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // The intents are read back in the order the links were tapped, which is the order of
        // their spans in the text, so the web link is expected first.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://donaublick.example/spa", web.getStringExtra("key_url"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4311223344", dial.getDataString());
    }

    /** The node's gallery shows its images with a counter. */
    @Test
    public void galleryShowsTheNodesImages() throws Exception {
        loadDonaublick();
        // With images_from_node the page shows the node's own pictures; this node has one, so the
        // counter reads 1 / 1.
        HotelInfoInformationActivity activity = open(node("n-don-root").putExtra("documentNumber", "images_from_node"));
        assertEquals("1 / 1", activity.pageCounterText.getText().toString());
        // In gallery mode the save-and-share row must be shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveAndShare_LL).getVisibility());
    }

    /** The user opens a page with no text, no questions and no pictures: it closes and opens no picture gallery. */
    @Test
    public void emptyPageOpensNoGallery() throws Exception {
        loadDonaublick();
        HotelInfoInformationActivity activity = open(node("n-don-web"));
        // The page finishes itself while it is set up, and no gallery may be started in its place.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** An attachment's thumbnail opens it; its PDF is fetched into the cache. */
    @Test
    public void attachmentOpensItsPdf() throws Exception {
        loadDonaublick();
        HotelInfoInformationActivity page = open(node("n-don-spa"));
        RecyclerView attachments = page.findViewById(R.id.hotelInfoAttachmentRecyclerView1);
        // The bare numbers act as measure specs with no mode bits, that is UNSPECIFIED; the layout
        // pass makes the RecyclerView bind its first row so that it can be clicked.
        attachments.measure(1080, 400);
        attachments.layout(0, 0, 1080, 400);
        attachments.getChildAt(0).findViewById(R.id.hotelInfoAttachmentsCard).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        // Attachment index 0 travels in documentNumber as a string, the same extra that selects
        // the gallery mode.
        assertEquals("0", next.getStringExtra("documentNumber"));

        // The started intent is fed back into open, so the attachment view really runs and starts
        // fetching its PDF.
        open(next);
        File pdf = new File(NetworkUtils.getStoragePath() + File.separator + "RESTImageCache", "spamenu.pdf");
        // The loop polls with up to 100 settle(1) calls and stops once the file exists; a fetch
        // that never lands fails on the length check below.
        for (int i = 0; i < 100 && !pdf.exists(); i++) settle(1);
        assertTrue(pdf.length() > 0);
        // When the download completes, AppData records a progress of 100 under the file name.
        assertEquals(100, AppData.getInstance().getLoadedPdfProgress("spamenu.pdf").get());
    }

    /** "show on map" opens the node's point on the map. */
    @Test
    public void showOnMapOpensTheNodesPoint() throws Exception {
        loadDonaublick();
        HotelInfoInformationActivity activity = open(node("n-don-spa"));
        activity.findViewById(R.id.buttonShowOnMapCV).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FastMapActivity.class.getName(), next.getComponent().getClassName());
        // The map gets a list of node ids whose first entry is this page's node.
        assertEquals("n-don-spa", next.getStringArrayListExtra("nodeList").get(0));
    }

    /** The page of an undecided partner with push asks once; "yes" subscribes it. */
    @Test
    public void pushPromptSubscribesThePartner() throws Exception {
        loadDonaublick();
        HotelInfoInformationActivity activity = open(node("n-don-spa"));
        // The push question is shown while the page opens, so DialogBuilders.INSTANCE already
        // holds the dialog; its message only has to start with the question string.
        TextView message = DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_message);
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.receive_notifications_question)));
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        // The positive button adds the DONAUBLICK owner to the owners with push enabled.
        assertTrue(AppPreferences.instance.getEnPushOwners().contains(DONAUBLICK));
    }

    /** With every question answered right, the prize is offered, recorded and sent. */
    @Test
    public void answeredQuizGivesThePrize() throws Exception {
        loadDonaublick();
        // The quiz's question is marked as answered correctly before the page opens, so the first
        // render already shows the correct text and the prize label.
        QuestionsHelper.setAnswered("n-don-q1", true);
        HotelInfoInformationActivity activity = open(node("n-don-quiz"));
        assertTrue(activity.infoTextView.getText().toString().contains(activity.getString(R.string.correct)));
        assertEquals(activity.getString(R.string.prize_received), ((TextView) activity.findViewById(R.id.check_yourself_TV)).getText().toString());

        // A tap on the card asks for confirmation; the dialog's positive button then hides the
        // card, creates a local prize table named for the node and sends the prize to the backend.
        activity.findViewById(R.id.check_yourself_CV).performClick();
        DialogFactory.DialogBuilders.INSTANCE.dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.check_yourself_CV).getVisibility());
        assertTrue(SQLiteHelper.listOfTableNames(ResourceProvider.getLocalQuestionsInfoDBPath()).contains("localPrizeInfoForNode_quiz"));
        // The backend rule's data directory receives the sent prizes; the loop waits up to 50
        // settle(1) calls for the file.
        File prizes = backend.data.resolve("state/prizes.json").toFile();
        for (int i = 0; i < 50 && !prizes.exists(); i++) settle(1);
        String sent = Files.readString(prizes.toPath());
        // The file contents are the assertion message, so a failure shows what was sent.
        assertTrue(sent, sent.contains("n-don-quiz") && sent.contains(DONAUBLICK));
    }

    /** "check yourself" opens the node's questionnaire; each question's picks are judged. */
    @Test
    public void checkYourselfRecordsTheAnswers() throws Exception {
        loadDonaublick();
        HotelInfoInformationActivity page = open(node("n-don-check"));
        // For a node with questions, the check-yourself card is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.check_yourself_CV).getVisibility());
        page.findViewById(R.id.check_yourself_CV).performClick();
        // Robolectric starts no activity by itself, so QuestionsActivity is built from the intent
        // the page recorded.
        QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class, shadowOf(page).getNextStartedActivity()).setup().visible().get();
        RecyclerView list = questions.findViewById(R.id.questionsList);
        ViewGroup answers = list.getChildAt(0).findViewById(R.id.questionAnswers);
        // The answer views are children of questionAnswers in list order; index 1 of the first
        // question is The Rhine.
        assertEquals("The Rhine", ((TextView) answers.getChildAt(1)).getText().toString());
        answers.getChildAt(1).performClick();
        answers.getChildAt(0).performClick();
        ViewGroup boxes = list.getChildAt(1).findViewById(R.id.questionAnswers);
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(1).performClick();
        // Box 1 of the second question is tapped twice, so a repeated pick of the same answer is
        // part of what gets judged.
        boxes.getChildAt(1).performClick();
        questions.findViewById(R.id.questionsDone).performClick();
        // Done judges each question and stores a result beginning with passed_with_ok or
        // passed_with_fail under its id, then closes the list.
        assertTrue(QuestionsHelper.getAnswered().get("n-don-q1").startsWith("passed_with_ok"));
        assertTrue(QuestionsHelper.getAnswered().get("n-don-q2").startsWith("passed_with_fail"));
        assertTrue(questions.isFinishing());
    }
}
