package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.HotelImageAdapter;
import adapters.ImageInfoClickListener;
import dialogs.DialogFactory;
import drawables.PlaceholderDrawable;
import utils.BitmapDecoder;
import app.ui.listeners.InternalLinkMovementMethod;
import app.listeners.DialogButtonListener;
import app.listeners.DrawableProvider;
import logging.Logger;
import audio.BackgroundMusicController;
import poi.PoiItem;
import app.prefs.AppPreferences;
import repository.ItemRepository;
import utils.ActionUtils;
import utils.NetworkUtils;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.data.sqllite.SQLiteHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.audioguide.ui.activities.customtab.BottomBarManager;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;
import com.cyrotia.audioguide.ui.components.BeaconSwitchView;
import com.cyrotia.audioguide.ui.components.StatisticsObject;
import com.cyrotia.audioguide.ui.components.hotels.BeaconNodeView;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class HotelInfoInformationActivity extends AGActionBarActivity implements OnChatItemClickListener, View.OnTouchListener, DrawableProvider {

    /**
     * Pairs of HTML entity and replacement text, applied by replaceHtmlEntities in insertion
     * order. The static block builds it as a LinkedHashMap, so "&amp;" is always replaced before
     * every other key.
     */
    public static final HashMap<String, String> HTML_ENTITIES;

    /**
     * Attachments of the node, read near the end of onCreate. openNotification indexes this list
     * with the document number it receives, so the list must be set before that call.
     */
    public List<NamedList> attachments;

    /**
     * Holds infoTextView, which is created in code rather than inflated. onDestroy removes it from
     * this container.
     */
    public FrameLayout webContainer;
    public TextView infoTextView;

    public ScrollView nodeScrollView;
    public HorizontalScrollView imagesScrollView;
    public LinearLayout dotsLayout;

    public TouchImageView2 imageView;
    public TextView pageCounterText;

    /**
     * Map references of the node, entries such as "poi:<id>" and "route:<id>", read by
     * showOnMapOrAnimation. A non-empty list also enables the show-on-map button.
     */
    public List<String> mapObjects;

    /**
     * Current scroll animation of the image strip. The automatic slideshow and the arrow touch
     * handler both store theirs here, so ACTION_UP cancels whichever one is running.
     */
    public ObjectAnimator scrollAnimator;

    /**
     * Set only in PDF mode. Its presence makes next/prev step through pages instead of images;
     * onDestroy closes it.
     */
    public PdfRenderer pdfRenderer;
    public int pageScrollOffset;
    /**
     * Path of the PDF on screen. It is set only after a page has rendered, so sharePdfFile returns
     * without acting until then.
     */
    public String pdfFilePath;
    public TextView pdfProgressText;
    /**
     * Polls download progress once a second. getPdfLoadProgress schedules it only while this is
     * null, so there is at most one at a time. It is cancelled when progress reaches 100, when
     * space runs short, and in onDestroy.
     */
    public Timer progressTimer;
    /**
     * Set to this in onCreate. The download handler uses it to post work to the UI thread and as
     * the context for its dialog.
     */
    public HotelInfoInformationActivity self;
    public Node node;
    public boolean hasLinks;
    /**
     * True only when the MGC layout (layout mode -1) is shown. It turns off the slideshow, arrow
     * scrolling and counter shadows, and switches several text colors.
     */
    public volatile boolean isMgcLayout;

    /**
     * There are three prev/next pairs and three close buttons at different screen positions.
     * updateNavigationButtons shows one pair and one close button at a time.
     */
    public ImageView nextImageButton;
    public ImageView prevImageButton;
    public ImageView nextImageButton2;
    public ImageView prevImageButton2;
    public ImageView nextImageButton3;
    public ImageView prevImageButton3;
    public ImageView closePdfButton1;
    public ImageView closePdfButton2;
    public ImageView closePdfButton3;

    /**
     * Handler on the HandlerThread that runs the PDF download. Besides running the download, it
     * receives message 4 when free space is too low.
     */
    public Handler downloadHandler;

    /**
     * Names paged through in viewer mode. In the PDF case the first entry is only used to derive
     * the PDF name. An empty or null list means the node page is built instead.
     */
    public List<String> imageNames;
    /**
     * Index of the shown image or, in PDF mode, the zero-based page. next/prev change it,
     * updateImageAndPageLabel or updatePdf wrap it, and it is saved across recreation as
     * "lastImageIndex".
     */
    public int currentImageIndex;
    public int statisticsObjectRef;
    /**
     * Stops the automatic strip slideshow once set. Touches on the strip, the arrows and onPause
     * set it; onResume clears it.
     */
    public boolean userScrolled;
    /**
     * Main-thread handler created in onResume. scrollImagesAnimated reposts itself on it.
     */
    public Handler uiHandler;
    /**
     * Index of the strip child the slideshow scrolls to next. The value 0 also selects the short
     * first delay and duration.
     */
    public int scrollStep;

    /**
     * True when the node's owner type is "HTL". It chooses between the hotel and city media maps
     * and decides the background, the service list, the push prompt and the visit statistics.
     */
    public boolean isHotelOwner;
    /**
     * True between ACTION_DOWN and ACTION_UP on a strip arrow, so a repeated DOWN event starts no
     * second animation.
     */
    public boolean isTouchScrolling;
    /**
     * Image view whose drawable shareHotelContent attaches. It is set only when the node's
     * shareWith parameter is true, and it holds the last strip image built.
     */
    public ImageView shareImageView;

    /**
     * Debounce state for the clickable internal references. A click within 1000 ms of the last
     * accepted one is ignored, and so is a click on the same id as the last one opened. onStart
     * clears the id, and so does a failed open.
     */
    public long lastClickTime5 = 0;
    public String lastClickedId;

    /**
     * Ensures the visit counter is written once per activity instance, although onStart runs every
     * time the screen returns.
     */
    public boolean visitCounted;
    /**
     * Sum of all stays of this instance. Each onStop also writes that single stay in seconds.
     */
    public long totalStayTime = 0;
    public long stayStartTime = 0;

    /**
     * Sets defaults before onCreate. imageNames starts as an empty list so the pager checks work
     * before the extras replace it.
     */
    public HotelInfoInformationActivity() {
        super();
        downloadHandler = null;
        imageNames = new ArrayList<String>();
        currentImageIndex = 0;
        userScrolled = false;
        scrollStep = 0;
    }

    /**
     * Button handler for the quiz card, and it does nothing without a node. When the node already
     * lists correct answers, a prize dialog is shown that a touch outside cannot dismiss.
     * Otherwise QuestionsActivity is started with the node id under "nodeIdWithQuestions".
     */
    public void checkYourself(final View view) {
        if (node == null) {
            return;
        }
        final String questionsStr = node.getUserProfileCorrectAnswers();
        if ((questionsStr != null) && (!questionsStr.isEmpty())) {
            final Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                    this,
                    "", getString(R.string.prize_received_2),
                    getString(R.string.going_on),
                    getString(android.R.string.cancel),
                    new ActivityDialogClickListener(this, 1),
                    DialogButtonListener.SIXTH,
                    R.layout.alert_dialog_3
            );
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            final Intent intent = new Intent(this, QuestionsActivity.class);
            final Bundle b = new Bundle();
            b.putString("nodeIdWithQuestions", node.getId());
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * Sets isPlaying before leaving, so the onPause that follows skips its background music
     * toggle, then leaves the same way as the system back key.
     */
    public void closePdf(final View view) {
        isPlaying = true;
        onBackPressed();
    }

    /**
     * Prunes PDFs in RESTImageCache, using the creation times stored in the "pdfCreateTime"
     * preference map under bare file names. It returns at once without a network connection, so
     * cached copies are kept while offline. It also returns when the folder does not exist.
     */
    public final void cleanPdfCache() {
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        final String path = NetworkUtils.getStoragePath() +
                File.separator + "RESTImageCache";
        final File dir = new File(path);
        if (!dir.exists()) {
            return;
        }
        final AppPreferences prefs = AppPreferences.instance;
        final Map<String, String> pdfTimes = prefs.getStringMap("pdfCreateTime");
        final long curTime = System.currentTimeMillis();
        final File[] list = dir.listFiles();
        // The first pass deletes finished PDFs that have no recorded time and those older than the
        // limit. A file whose name contains ".pdf_" is a download still in progress and is
        // skipped, so "menu.pdf" is examined while "menu.pdf_" is not.
        for (final File item : Objects.requireNonNull(list)) {
            try {
                final String filePath = item.getAbsolutePath();
                if (item.isDirectory()) {
                    continue;
                }
                if ((filePath.contains(".pdf")) && (!filePath.contains(".pdf_"))) {
                    // Keys are bare file names, so the path is cut after its last slash:
                    // ".../RESTImageCache/menu.pdf" gives "menu.pdf".
                    final String nodePdfFile = filePath.substring(filePath.lastIndexOf("/") + 1);
                    final String pdfTime = pdfTimes.get(nodePdfFile);
                    // A file with no recorded time is deleted, and its progress entry is dropped
                    // so a later open starts a fresh download instead of waiting on an old
                    // percentage. If the delete fails, the file and its entry are left alone.
                    if (pdfTime == null) {
                        if (item.delete()) {
                            AppData.getInstance().getLoadedPdfProgressMap().remove(nodePdfFile);
                        } else {
                            continue;
                        }
                    } else {
                        // Example: a file recorded at time T is deleted once now exceeds T plus
                        // 7,200,000 ms (2 × 60 × 60 × 1000). Its time and progress entries go with
                        // it, and if the delete fails, both stay.
                        final long pdfTimeLong = Long.parseLong(pdfTime);
                        final long sub = curTime - pdfTimeLong;
                        // cached pdf files are kept for two hours
                        if (sub > 1000 * 60 * 60 * 2) {
                            if (item.delete()) {
                                pdfTimes.remove(nodePdfFile);
                                AppData.getInstance().getLoadedPdfProgressMap().remove(nodePdfFile);
                            }
                        }
                    }
                }
            } catch (final Exception ex) {
                Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
            }
        }
        // The removals from the first pass are saved first. The map is then read back, and a
        // second pass drops entries whose file no longer exists, so the map and the folder list
        // the same PDFs.
        prefs.setMap(pdfTimes, "pdfCreateTime");
        final Map<String, String> pdfTimesCopy = prefs.getStringMap("pdfCreateTime");
        Iterator<String> iter = pdfTimesCopy.keySet().iterator();
        while (iter.hasNext()) {
            try {
                final String pdfFileName = iter.next();
                final File file = new File(NetworkUtils.getStoragePath() + File.separator +
                        "RESTImageCache" + File.separator + pdfFileName);
                if (!file.exists()) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the key set is being walked.
                    iter.remove();
                    AppData.getInstance().getLoadedPdfProgressMap().remove(pdfFileName);
                }
            } catch (final Exception ex) {
                Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
            }
        }
        prefs.setMap(pdfTimesCopy, "pdfCreateTime");
    }

    /**
     * Builds an ACTION_SEND chooser whose text is the node's "shareMessageText" link parameter, or
     * empty when it is absent. When shareImageView holds a drawable and a hotel name is stored,
     * the image is inserted into MediaStore and attached as a JPEG. Any failure there leaves the
     * intent as plain text.
     */
    public final void shareHotelContent() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_application_title));
        final String paramsStr = (String) node.getLink().getParams().get("shareMessageText");
        intent.putExtra(Intent.EXTRA_TEXT, paramsStr == null ? "" : paramsStr);

        boolean sendWithImage = false;
        if ((shareImageView != null) && (AppPreferences.instance.getHotelName() != null)) {
            final Drawable drawable = shareImageView.getDrawable();
            if (drawable != null) {
                ByteArrayOutputStream bos = null;
                try {
                    final Bitmap bmp = drawableToBitmap(drawable);
                    bos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    // The MediaStore title is the hotel name with spaces turned into underscores,
                    // in lower case: "Grand Hotel" becomes "grand_hotel".
                    final String shareName = AppPreferences.instance.getHotelName().replaceAll(" ", "_");
                    intent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse(MediaStore.Images.Media.insertImage(
                                    getContentResolver(), bmp, shareName.toLowerCase(), null
                            ))
                    );
                    // The intent flag grants the receiving app read access to the inserted content
                    // URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("image/jpeg");
                    sendWithImage = true;
                } catch (final Exception ex) {
                    Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (final Exception ignored) {
                        }
                    }
                }
            }
        }
        // The type is set to text only when no image was attached, so an image share keeps
        // image/jpeg.
        if (!sendWithImage) {
            intent.setType("text/plain");
        }
        startActivity(Intent.createChooser(intent,
                getString(R.string.share_with_others)));
    }

    /**
     * Shares the PDF at pdfFilePath. That path is set only after a page has rendered, so before
     * then this returns without any message.
     */
    public final void sharePdfFile() {
        if (pdfFilePath == null) {
            return;
        }
        try {
            // From API 24 a new empty VmPolicy is installed, replacing whatever VM policy the
            // process had.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }
            final Uri uri;
            // From API 24 the file is exposed through a FileProvider whose authority is the
            // package name plus ".fileprovider". Older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(AGApplication.appContext,
                        AGApplication.appContext.getPackageName() + ".fileprovider",
                        new File(pdfFilePath));
            } else {
                uri = Uri.fromFile(new File(pdfFilePath));
            }
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            final List<ResolveInfo> resInfoList =
                    getPackageManager().queryIntentActivities(shareIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);

            // The intent carries no grant flags, so each app that can handle it is granted read
            // and write access to the URI one by one before the chooser opens.
            for (final ResolveInfo resolveInfo : resInfoList) {
                final String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(shareIntent, "Share file"));
        } catch (final Exception e) {
            // Any failure, including a file outside the provider's paths, ends in a log entry and
            // a generic error toast.
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Supplies the window background. The MGC layout always gets a flat color, and null is
     * returned when the activityBackground view is missing or backgrounds are disabled. With no
     * node a fallback color is used. City content tries the city logo, then the destination's
     * first logo or the stored destination image in its tablet form. Hotel content tries the image
     * cached in the hotel folder, then an asynchronous load.
     */
    @Override
    public final Drawable getBackgroundDrawable() {
        if (isMgcLayout) {
            return new ColorDrawable(16777215);
        }
        final ImageView background = findViewById(R.id.activityBackground);
        Drawable drawable = null;
        if ((background != null) && (backgroundEnabled)) {
            background.setAlpha(1.0f);
            if (node != null) {
                if (!isHotelOwner) {
                    final Drawable cityBackground = loadCityLogo();
                    if (cityBackground != null) {
                        return cityBackground;
                    }
                    try {
                        String logoPath;
                        // The destination's logo list wins when it exists. An empty list gives no
                        // path at all rather than falling back to the stored destination image.
                        if ((AppData.getInstance().getDestination() != null)
                                && (AppData.getInstance().getDestination().getLogo() != null)) {
                            final String[] logo = AppData.getInstance().getDestination().getLogo();
                            if ((logo != null) && (logo.length > 0)) {
                                logoPath = logo[0];
                            } else {
                                logoPath = null;
                            }
                        } else {
                            logoPath = AppPreferences.instance.getDestinationImage();
                        }
                        // The text "null" counts as no path, just like null or an empty string.
                        if ((logoPath != null) && (!logoPath.isEmpty()) && (!logoPath.equals("null"))) {
                            // Every "mobile" in the path is replaced to reach the tablet variant,
                            // so "dest/logo-mobile.jpg" becomes "dest/logo-tablet.jpg".
                            final String tabletLogo = logoPath.replace("mobile", "tablet");
                            drawable = AppData.getInstance()
                                    .getBackgroundImageByName(tabletLogo, null, null, true, true, true, false);
                        }
                        if (drawable != null) {
                            return drawable;
                        }
                        // When no logo could be decoded, a fixed fallback color is returned. The
                        // catch below returns the same color.
                        return new ColorDrawable(-1151311776);
                    } catch (final Exception ex) {
                        return new ColorDrawable(-1151311776);
                    }
                }
                // For hotel content, the background file already stored in the "hotel_<id>" folder
                // is tried first. It is found by the last path segment of the tablet image path
                // and must be a readable regular file.
                Drawable hotelBackground = null;
                if (AppPreferences.instance.hasHotelId()) {
                    try {
                        final String hotelDir = NetworkUtils.getStoragePath() + File.separator
                                + "hotel_" + AppPreferences.instance.getHotelId();
                        if (new File(hotelDir).exists()) {
                            final String backgroundPath = AppPreferences.instance.getHotelImage();
                            if ((backgroundPath != null) && (!backgroundPath.isEmpty())) {
                                final String tabletPath = backgroundPath.replace("mobile", "tablet");
                                final int pos = tabletPath.lastIndexOf("/");
                                // Only the part after the last slash is used. With no slash, or a
                                // slash at position 0, the whole path string is kept.
                                final String fileName = pos > 0 ? tabletPath.substring(pos + 1) : tabletPath;
                                final File file = new File(hotelDir + File.separator + fileName);
                                if (file.exists() && !file.isDirectory() && file.canRead()) {
                                    hotelBackground = BitmapDecoder.decodeDrawable("", new FileInputStream(file), 0, 0);
                                }
                            }
                        }
                    } catch (final Exception ex) {
                        hotelBackground = null;
                    }
                }
                if (hotelBackground != null) {
                    return hotelBackground;
                }
                final String hotelImage = AppPreferences.instance.getHotelImage();
                if (hotelImage == null) {
                    return new ColorDrawable(-1151311776);
                }
                // With no local file, the tablet image is requested through ResourceProvider with
                // the background view passed in, and backgroundRequested is set. A null result
                // gives the fallback color. Otherwise this method returns null and leaves the view
                // passed to the loader as the target.
                final String glidePath = hotelImage.replace("mobile", "tablet");
                final Drawable glideDrawable = ResourceProvider.getInstance().getDrawableWithGlide(this, glidePath, background);
                backgroundRequested = true;
                if (glideDrawable == null) {
                    return new ColorDrawable(-1151311776);
                }
                return null;
            }
            return new ColorDrawable(-1151311776);
        }
        return null;
    }

    /**
     * Steps forward one image or one PDF page, depending on whether a PdfRenderer is open. The
     * index may pass the end here; updateImageAndPageLabel or updatePdf wraps it back to 0.
     */
    public void nextButtonClick(final View view) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        ++currentImageIndex;
        if (pdfRenderer == null) {
            updateImageAndPageLabel();
        } else {
            updatePdf();
        }
    }

    /**
     * Mirror of nextButtonClick. An index of -1 wraps to the last image or page.
     */
    public void prevButtonClick(final View view) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        --currentImageIndex;
        if (pdfRenderer == null) {
            updateImageAndPageLabel();
        } else {
            updatePdf();
        }
    }

    /**
     * A visible service list is hidden first, and the back press goes no further. Otherwise the
     * zoom view releases its image, and isPlaying is set so the coming onPause leaves the
     * background music alone.
     */
    @Override
    public final void onBackPressed() {
        final FrameLayout container = findViewById(R.id.serviceListContainer);
        if ((serviceListFragment != null)
                && (serviceListFragment.getView() != null)
                && (serviceListFragment.getView().getVisibility() == View.VISIBLE)
                && (container != null)) {
            hideServiceList();
            return;
        }
        if (imageView != null) {
            imageView.release();
        }
        isPlaying = true;
        super.onBackPressed();
    }

    /**
     * When called, a visible zoom view is refitted to its measured size. A missing or hidden view
     * is skipped.
     */
    @Override
    public final void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if (imageView == null) {
            return;
        }
        if (imageView.getVisibility() != View.VISIBLE) {
            return;
        }
        imageView.fitImage(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    /**
     * Reads the extras, resolves the node, chooses the layout and then takes one of three paths. A
     * non-empty image list opens viewer mode (image or PDF). Such a list in layout mode 1 or 2
     * triggers a relaunch with forcedZeroLayout. Anything else builds the full node page. Without
     * extras, or with neither a node nor a poiId, it returns before any content view is set.
     */
    @Override
    @SuppressLint("InflateParams")
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isServiceBound = false;
        isMgcLayout = false;
        final Bundle b = this.getIntent().getExtras();
        if (b == null) {
            return;
        }
        // Extras: nodeId or poiId selects the content. documentNumber is "images_from_node",
        // "images_from_poi" or an attachment index written as text. node_image_index is the first
        // image or page. A non-zero button_code shows the bottom buttons, and 1 adds a next
        // button. imagesList supplies names directly, and forcedZeroLayout comes from the relaunch
        // below.
        final String nodeId = b.getString("nodeId");
        final String poiId = b.getString("poiId");
        final String documentNumber = b.getString("documentNumber");
        currentImageIndex = b.getInt("node_image_index", 0);
        final int buttonCode = b.getInt("button_code", 0);
        imageNames = b.getStringArrayList("imagesList");
        final String ownerId = b.getString("owner_id");
        final boolean forcedZeroLayout = b.getBoolean("forcedZeroLayout", false);
        if (nodeId != null) {
            node = AppData.getInstance().getNodeById(nodeId);
        }
        // A node that AppData has not loaded is looked up by id in the search databases. The cast
        // expects the first hit to be a Node.
        if (node == null) {
            try {
                final List<?> list = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(nodeId));
                if (!list.isEmpty()) {
                    node = (Node) list.get(0);
                }
            } catch (final Exception ex) {
                Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
            }
        }
        if ((node == null) && (poiId == null)) {
            return;
        }
        // Layout modes: 0 is the default, 1 and 2 come from the DETAIL1 and DETAIL2 sub-types, and
        // -1, set below, is the MGC layout.
        layoutMode = 0;
        if (node != null) {
            final String lviewSubType = node.getLviewSubType();
            if ((lviewSubType != null) && (!lviewSubType.trim().isEmpty())) {
                // Matching ignores case and outer spaces, so " detail2 " selects mode 2. Any other
                // value keeps 0.
                final String lvs = lviewSubType.trim().toUpperCase();
                switch (lvs) {
                    case "DETAIL1":
                        layoutMode = 1;
                        break;
                    case "DETAIL2":
                        layoutMode = 2;
                        break;
                }
            }
        }
        // Modes 1 and 2 apply only to INFO nodes and never after a relaunch with forcedZeroLayout;
        // both cases fall back to 0.
        if ((layoutMode != 0)
                && (forcedZeroLayout || ((node != null) &&
                !IHotelNode.NODE_TYPE.INFO.name().equals(node.getType())))
        ) {
            layoutMode = 0;
        }
        isHotelOwner = false;
        try {
            // requireNonNull sends a missing node (a launch with only a poiId) into the catch,
            // which gives false.
            isHotelOwner = (Objects.requireNonNull(node).getOwnerType() != null)
                    && (node.getOwnerType().equals("HTL"));
        } catch (final Exception ex) {
            isHotelOwner = false;
        }
        switch (layoutMode) {
            case 0:
                // Non-hotel content in mode 0 switches to the MGC layout (mode -1). Without a
                // documentNumber that screen is locked to portrait, while viewer launches keep
                // rotating.
                if (!isHotelOwner) {
                    layoutMode = -1;
                    isMgcLayout = true;
                    setContentView(R.layout.activity_hotel_info_information_mgc);
                    dotsLayout = findViewById(R.id.dots_LL);
                    if (documentNumber == null) {
                        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else {
                    setContentView(R.layout.activity_hotel_info_information);
                }
                break;
            case 1:
                // Both DETAIL modes use the same layout file and differ only in the shadow color.
                setContentView(R.layout.activity_hotel_info_information_p);
                ((ImageView) findViewById(R.id.shadow_IV))
                        .setBackgroundColor(getResources().getColor(R.color.color_p1_info));
                break;
            case 2:
                setContentView(R.layout.activity_hotel_info_information_p);
                ((ImageView) findViewById(R.id.shadow_IV))
                        .setBackgroundColor(getResources().getColor(R.color.color_p2_info));
                break;
        }
        // Each layout names its strip scroll view differently, and in the MGC layout that id
        // replaces the default lookup.
        imagesScrollView = findViewById(R.id.hotelInfoInformationImagesScrollView);
        if (layoutMode == -1) {
            imagesScrollView = findViewById(R.id.imagesScrollView);
        }
        if ((layoutMode > 0) && (imagesScrollView != null)) {
            // In DETAIL modes the strip takes 40% of the screen height, for example 960 px on a
            // display 2400 px tall, and the page starts scrolled to the top.
            imagesScrollView.getLayoutParams().height = (int) (AGActionBarActivity.displayMetrics.heightPixels * 0.4f);
            ((ScrollView) findViewById(R.id.mainScrollView)).smoothScrollTo(0, 0);
        }
        // A saved index takes precedence over the node_image_index extra, so rotation keeps the
        // current image or page.
        if (savedInstanceState != null) {
            currentImageIndex = savedInstanceState.getInt("lastImageIndex", 0);
        }
        self = this;
        final TextView poiNodeTextView = findViewById(R.id.info_text);
        Poi poi = null;
        if (poiId != null) {
            try {
                final List<?> list = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(poiId));
                if (!list.isEmpty()) {
                    poi = (Poi) list.get(0);
                }
            } catch (final Exception ex) {
                Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
            }
        }
        boolean shareWithDpt = false;
        // shareWith must be a Boolean when it is present. When it is true, the share card is
        // shown, strip images may be captured into shareImageView, and isFirstRun2 is cleared.
        if ((node != null) && (node.getLink() != null)
                && (node.getLink().getParams() != null)
                && (node.getLink().getParams().get("shareWith") != null)) {
            shareWithDpt = (Boolean) (node.getLink().getParams().get("shareWith"));
        }
        if (shareWithDpt) {
            isFirstRun2 = false;
        }
        if (buttonCode != 0) {
            final View ownerNameLayout = findViewById(R.id.buttonsAndOwnerNameLayout);
            if (ownerNameLayout != null) {
                ownerNameLayout.setVisibility(View.VISIBLE);
            }
        }
        final View buttonsLayout = findViewById(R.id.buttonsLayout);
        // closeButton goes home. Code 1 also shows a next button that acts like back.
        if ((buttonCode != 0) && (buttonsLayout != null)) {
            buttonsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    goHome(null);
                }
            });
            if (buttonCode == 1) {
                final View button = findViewById(R.id.nextNotifyButton);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        onBackPressed();
                    }
                });
            }
        }
        if (AppPreferences.getInstance().getHotelId() != null) {
            if (isHotelOwner) {
                AppPreferences.getInstance().getEnPushOwners().contains(
                        AppPreferences.getInstance().getHotelId());
            }
        }
        // On non-MGC layouts, any touch on the strip sets userScrolled, which stops the automatic
        // slideshow. Returning false keeps normal scrolling.
        if (imagesScrollView != null) {
            if (!isMgcLayout) {
                imagesScrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        userScrolled = true;
                        return false;
                    }
                });
            }
        }
        nodeScrollView = findViewById(R.id.hotelInfoNodeScrollView);
        imageView = findViewById(R.id.zoomInfoNodeImage2);
        // Rotation in the zoom view stays on only for attachment documents, where documentNumber
        // is a number. Plain launches and image galleries have it turned off.
        if (imageView != null) {
            if (
                    (documentNumber == null)
                            || (documentNumber.equals("images_from_node"))
                            || (documentNumber.equals("images_from_poi"))
            ) {
                imageView.setNoRotation(true);
            }
        }
        // As with the scroll view, the strip's container has a different id in the MGC layout.
        LinearLayout imagesList = findViewById(R.id.hotelInfoInformationImagesList);
        if (layoutMode == -1) {
            imagesList = findViewById(R.id.imagesList_LL);
        }
        this.nextImageButton = (ImageView) findViewById(R.id.nextImageButton);
        this.prevImageButton = (ImageView) findViewById(R.id.prevImageButton);

        this.nextImageButton2 = (ImageView) findViewById(R.id.nextImageButton2);
        this.prevImageButton2 = (ImageView) findViewById(R.id.prevImageButton2);

        this.nextImageButton3 = (ImageView) findViewById(R.id.nextImageButton3);
        this.prevImageButton3 = (ImageView) findViewById(R.id.prevImageButton3);

        final BeaconNodeView beaconNodeView = findViewById(R.id.beaconNodeView);
        // With the beacons feature active, the beacon view is pointed at the
        // "informationassistant" node, unless this screen already shows that node.
        if ((beaconNodeView != null) && (AppData.getInstance().isBeaconsChildActive())
                && (!isInformationAssistantNode())) {
            beaconNodeView.setNode("informationassistant");
        }

        // Plays the node's first video. Its name is looked up in the city, hotel, city-language
        // and hotel-language media maps, in that order. The first hit gives both the remote path
        // and the local folder, for example "city_<id>_<lang>". Without any hit, a
        // "node/1/<nodeId>/<name>" path is used.
        final ImageView videoImage = findViewById(R.id.videoImage);
        if (videoImage != null) {
            videoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v != null) {
                        v.startAnimation(AGActionBarActivity.alphaAnimation);
                    }
                    if ((node.getVideos() != null) && (node.getVideos().length > 0)) {
                        final String videoName = node.getVideos()[0] + "";
                        final AppDataContainer container = AppData.getInstance().getContainer();
                        final String cityId = AppPreferences.instance.getDestinationId();
                        final String lang = AppPreferences.instance.getDestinationLanguage();
                        final String hotelId = AppPreferences.instance.getHotelId();
                        final String hotelLang = AppPreferences.instance.getHotelLanguage();
                        String url = null;
                        String tempPath = null;
                        if (container != null) {
                            if (container.cityMediaUrls != null) {
                                if (container.cityMediaUrls.containsKey(videoName)) {
                                    url = container.cityMediaUrls.get(videoName) + videoName;
                                    tempPath = "city_" + cityId;
                                }
                            }
                            if (url == null) {
                                if (container.hotelMediaUrls != null) {
                                    if (container.hotelMediaUrls.containsKey(videoName)) {
                                        url = container.hotelMediaUrls.get(videoName) + videoName;
                                        tempPath = "hotel_" + hotelId;
                                    }
                                }
                            }
                            if (url == null) {
                                if (container.cityLangMediaUrls != null) {
                                    if (container.cityLangMediaUrls.containsKey(videoName)) {
                                        url = container.cityLangMediaUrls.get(videoName) + videoName;
                                        tempPath = "city_" + cityId + "_" + lang;
                                    }
                                }
                            }
                            if (url == null) {
                                if (container.hotelLangMediaUrls != null) {
                                    if (container.hotelLangMediaUrls.containsKey(videoName)) {
                                        url = container.hotelLangMediaUrls.get(videoName) + videoName;
                                        tempPath = "hotel_" + hotelId + "_" + hotelLang;
                                    }
                                }
                            }
                        }
                        if (url == null) {
                            url = "node/1/" + nodeId + "/" + videoName;
                        }
                        final String p = NetworkUtils.getStoragePath() +
                                File.separator + tempPath + File.separator + videoName;
                        // A file already in local storage plays directly. Otherwise the remote
                        // path is used, which needs a network connection; offline, a toast is
                        // shown and nothing opens.
                        final boolean isFileInLocalStorage = (new File(p)).exists();
                        if ((!isFileInLocalStorage) && (!NetworkUtils.isNetworkAvailable())) {
                            AGActionBarActivity.showToast(getString(
                                    R.string.network_connection_reqired));
                            return;
                        }
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("videoPath",
                                isFileInLocalStorage ? p : ("https://media.guide.example/pub" + url));
                        params.put("activityTitle", node.getName());
                        // The slideshow activity receives either the local file path or the full
                        // remote address, plus the node name as its title.
                        openActivity(".hotels.SlideShowVideoHelpActivity", params);
                        overridePendingTransition(R.anim.move_in, R.anim.move_out);
                    }
                }
            });
        }
        this.closePdfButton1 = (ImageView) findViewById(R.id.closePdf1);
        this.closePdfButton2 = (ImageView) findViewById(R.id.closePdf2);
        this.closePdfButton3 = (ImageView) findViewById(R.id.closePdf3);
        pageCounterText = (TextView) findViewById(R.id.page_nbr_TV);
        final CardView shareLayout = (CardView) findViewById(R.id.shareLayout_CV);
        if (shareLayout != null) {
            shareLayout.setVisibility(shareWithDpt ? View.VISIBLE : View.GONE);
        }
        final BeaconSwitchView beaconSwitchView = findViewById(R.id.beaconSwitchView);
        webContainer = (FrameLayout) findViewById(R.id.web_container);
        // The description is shown in a selectable TextView created in code and placed into
        // web_container.
        infoTextView = new TextView(this);
        // DETAIL layouts on devices with a size class above 0 pad the text by 34 dp on every side,
        // which is 102 px at density 3.
        if (((layoutMode == 1) || (layoutMode == 2)) && (AGActionBarActivity.deviceSizeClass > 0)) {
            webContainer.setPadding(
                    (int) (34 * AGActionBarActivity.displayMetrics.density),
                    (int) (34 * AGActionBarActivity.displayMetrics.density),
                    (int) (34 * AGActionBarActivity.displayMetrics.density),
                    (int) (34 * AGActionBarActivity.displayMetrics.density)
            );
        }
        infoTextView.setTextIsSelectable(true);
        infoTextView.setFocusable(true);
        infoTextView.setLongClickable(true);
        if (isInformationAssistantNode()) {
            beaconSwitchView.setVisibility(View.VISIBLE);
        }
        webContainer.addView(infoTextView);
        infoTextView.setTextColor(getResources().getColor(
                R.color.color_white_true));
        // DETAIL2 and MGC use black text; the other layouts keep white.
        if ((layoutMode == 2) || (layoutMode == -1)) {
            infoTextView.setTextColor(getResources().getColor(
                    R.color.color_black));
        }
        infoTextView.setLinkTextColor(getResources().getColor(
                R.color.color_blue_true));
        final RecyclerView attachmentsView =
                findViewById(R.id.hotelInfoAttachmentRecyclerView1);
        // The zoom view starts hidden; only viewer mode below shows it again.
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        // Three sources can fill imageNames: the node's images, the POI's photos, or the
        // attachment chosen by documentNumber. In the first two, each tablet path is cut to its
        // file name, so "x/y/pic.jpg" gives "pic.jpg". A path ending in a slash, such as "x/y/",
        // is kept whole.
        List<NamedList> attachmentList = new ArrayList<NamedList>();
        if ((node != null) && (documentNumber != null) && (documentNumber.equals("images_from_node"))) {
            imageNames = new ArrayList<String>();
            List<String[]> imageList = new ArrayList<String[]>();

            if (AppData.getInstance().checkNodeImage(node)) {
                imageList = node.getImages();
            }
            for (final String[] imgArr : imageList) {
                final String img = imgArr[AppData.ImageFilter.TABLET.ordinal()];
                int pos = img.lastIndexOf('/');
                if ((pos < 0) || (img.length() <= pos + 1)) {
                    imageNames.add(img);
                } else {
                    imageNames.add(img.substring(pos + 1));
                }
            }
        } else if ((documentNumber != null) && (documentNumber.equals("images_from_poi")) && (poi != null)) {
            imageNames = new ArrayList<String>();
            final List<String[]> photosList = poi.getPhotos();
            for (final String[] photoArr : photosList) {
                String photo = photoArr[AppData.ImageFilter.TABLET.ordinal()];
                final int pos = photo.lastIndexOf('/');
                if ((pos < 0) || (photo.length() <= pos + 1)) {
                    imageNames.add(photo);
                } else {
                    photo = photo.substring(pos + 1);
                    imageNames.add(photo);
                }
            }
        } else {
            if ((node != null) && (node.getAttachments() != null)) {
                attachmentList = node.getAttachments();
            } else if ((poi != null) && (poi.getAttachments() != null)) {
                attachmentList = poi.getAttachments();
            }
            // Here documentNumber is read as an attachment index. An index past the end leaves
            // imageNames as the imagesList extra gave it.
            if ((!attachmentList.isEmpty()) && (documentNumber != null)) {
                final int index = Integer.parseInt(documentNumber);
                if (index < attachmentList.size()) {
                    imageNames = attachmentList.get(index).getList();
                }
            }
        }
        // Expired and orphaned cached PDFs are removed before any PDF is looked up below.
        cleanPdfCache();
        List<String[]> imageList = new ArrayList<String[]>();
        String description = null;
        boolean isUserProfile = false;
        // With no image list, the node page is built. An INFO node that has no description,
        // exactly one image and no quiz is shown as that single image in viewer mode instead,
        // provided the image path is a key in the hotel or city media map (chosen by
        // isHotelOwner).
        if (((imageNames == null) || (imageNames.isEmpty())) && (node != null)) {
            description = node.getDescription();

            if (AppData.getInstance().checkNodeImage(node)) {
                imageList = node.getImages();
            }
            isUserProfile = (node.getUserProfile() != null) ||
                    (node.getUserProfileCorrectAnswers() != null);

            if ((node.getType() != null) && (node.getType().equals(IHotelNode.NODE_TYPE.INFO.name()))) {
                if (((description == null) || (description.isEmpty())) && (imageList.size() == 1) && (!isUserProfile)) {
                    final AppDataContainer container = AppData.getInstance().getContainer();
                    if (container != null) {
                        // The extras may have supplied no list at all, so one is created before
                        // the name is added.
                        if (imageNames == null) {
                            imageNames = new ArrayList<String>();
                        }
                        if (isHotelOwner) {
                            if (container.hotelMediaUrls != null) {
                                if (container.hotelMediaUrls.containsKey(imageList.get(0)[AppData.ImageFilter.TABLET.ordinal()])) {
                                    final String img = imageList.get(0)[AppData.ImageFilter.TABLET.ordinal()];
                                    final int pos = img.lastIndexOf('/');
                                    if ((pos < 0) || (img.length() <= pos + 1)) {
                                        imageNames.add(img);
                                    } else {
                                        imageNames.add(img.substring(pos + 1));
                                    }
                                }
                            }
                        } else {
                            if (container.cityMediaUrls != null) {
                                if (container.cityMediaUrls.containsKey(imageList.get(0)[AppData.ImageFilter.TABLET.ordinal()])) {
                                    final String img = imageList.get(0)[AppData.ImageFilter.TABLET.ordinal()];
                                    final int pos = img.lastIndexOf('/');
                                    if ((pos < 0) || (img.length() <= pos + 1)) {
                                        imageNames.add(img);
                                    } else {
                                        imageNames.add(img.substring(pos + 1));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Viewer mode covers a non-empty imageNames in any layout other than DETAIL. The toolbars
        // and the text page are hidden and the zoom view is shown. The arrow pairs are shown only
        // when there is more than one entry.
        if ((imageNames != null) && (!imageNames.isEmpty())) {
            if ((layoutMode != 1) && (layoutMode != 2)) {
                pageScrollOffset = 0;
                statisticsObjectRef = 0;

                final View bw = findViewById(R.id.bar);
                bw.setVisibility(View.GONE);

                final View dp = findViewById(R.id.bottom_toolbar);
                dp.setVisibility(View.GONE);

                if (nodeScrollView != null) {
                    nodeScrollView.setVisibility(View.GONE);
                }
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
                if (imageNames.size() > 1) {
                    prevImageButton.setVisibility(View.VISIBLE);
                    nextImageButton.setVisibility(View.VISIBLE);

                    prevImageButton2.setVisibility(View.VISIBLE);
                    nextImageButton2.setVisibility(View.VISIBLE);

                    prevImageButton3.setVisibility(View.VISIBLE);
                    nextImageButton3.setVisibility(View.VISIBLE);
                }
                closePdfButton1.setVisibility(View.VISIBLE);
                closePdfButton2.setVisibility(View.VISIBLE);
                closePdfButton3.setVisibility(View.VISIBLE);

                // Each close button is 46 dp square with 12 dp padding and margins, or 50/16/16 on
                // size classes 1 and 2. At density 2.0 that is 92 px or 100 px. The three buttons
                // are pinned bottom-right, top-right and top-left.
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                int dps = 46;
                int pads = 12;
                int margins = 12;

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) (dps * metrics.density), (int) (dps * metrics.density)
                );
                closePdfButton1.setPadding(
                        (int) (pads * metrics.density), (int) (pads * metrics.density),
                        (int) (pads * metrics.density), (int) (pads * metrics.density)
                );
                params.setMargins(
                        (int) (margins * metrics.density), (int) (margins * metrics.density),
                        (int) (margins * metrics.density), (int) (margins * metrics.density)
                );
                if ((AGActionBarActivity.deviceSizeClass == 1) || (AGActionBarActivity.deviceSizeClass == 2)) {
                    dps = 50;
                    pads = 16;
                    margins = 16;
                    params = new RelativeLayout.LayoutParams(
                            (int) (dps * metrics.density), (int) (dps * metrics.density)
                    );
                    closePdfButton1.setPadding(
                            (int) (pads * metrics.density), (int) (pads * metrics.density),
                            (int) (pads * metrics.density), (int) (pads * metrics.density)
                    );
                    params.setMargins(
                            (int) (margins * metrics.density), (int) (margins * metrics.density),
                            (int) (margins * metrics.density), (int) (margins * metrics.density)
                    );
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closePdfButton1.setLayoutParams(params);

                dps = 46;
                pads = 12;
                margins = 12;
                params = new RelativeLayout.LayoutParams(
                        (int) (dps * metrics.density), (int) (dps * metrics.density)
                );
                closePdfButton2.setPadding(
                        (int) (pads * metrics.density), (int) (pads * metrics.density),
                        (int) (pads * metrics.density), (int) (pads * metrics.density)
                );
                params.setMargins(
                        (int) (margins * metrics.density), (int) (margins * metrics.density),
                        (int) (margins * metrics.density), (int) (margins * metrics.density)
                );
                if ((AGActionBarActivity.deviceSizeClass == 1) || (AGActionBarActivity.deviceSizeClass == 2)) {
                    dps = 50;
                    pads = 16;
                    margins = 16;
                    params = new RelativeLayout.LayoutParams(
                            (int) (dps * metrics.density), (int) (dps * metrics.density)
                    );
                    closePdfButton2.setPadding(
                            (int) (pads * metrics.density), (int) (pads * metrics.density),
                            (int) (pads * metrics.density), (int) (pads * metrics.density)
                    );
                    params.setMargins(
                            (int) (margins * metrics.density), (int) (margins * metrics.density),
                            (int) (margins * metrics.density), (int) (margins * metrics.density)
                    );
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closePdfButton2.setLayoutParams(params);

                dps = 46;
                pads = 12;
                margins = 12;
                params = new RelativeLayout.LayoutParams(
                        (int) (dps * metrics.density), (int) (dps * metrics.density)
                );
                closePdfButton3.setPadding(
                        (int) (pads * metrics.density), (int) (pads * metrics.density),
                        (int) (pads * metrics.density), (int) (pads * metrics.density)
                );
                params.setMargins(
                        (int) (margins * metrics.density), (int) (margins * metrics.density),
                        (int) (margins * metrics.density), (int) (margins * metrics.density)
                );
                if ((AGActionBarActivity.deviceSizeClass == 1) || (AGActionBarActivity.deviceSizeClass == 2)) {
                    dps = 50;
                    pads = 16;
                    margins = 16;
                    params = new RelativeLayout.LayoutParams(
                            (int) (dps * metrics.density), (int) (dps * metrics.density)
                    );
                    closePdfButton3.setPadding(
                            (int) (pads * metrics.density), (int) (pads * metrics.density),
                            (int) (pads * metrics.density), (int) (pads * metrics.density)
                    );
                    params.setMargins(
                            (int) (margins * metrics.density), (int) (margins * metrics.density),
                            (int) (margins * metrics.density), (int) (margins * metrics.density)
                    );
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                closePdfButton3.setLayoutParams(params);

                // The current name is looked up in the hotel or city media map, and a hit makes it
                // an image to show.
                String image = null;
                String pdf2 = null;
                String nm = null;
                final AppDataContainer container = AppData.getInstance().getContainer();
                if (container != null) {
                    if (isHotelOwner) {
                        if (container.hotelMediaUrls != null) {
                            if (container.hotelMediaUrls.containsKey(imageNames.get(currentImageIndex))) {
                                image = container.hotelMediaUrls.get(imageNames.get(currentImageIndex)) + imageNames.get(currentImageIndex);
                            }
                        }
                    } else {
                        if (container.cityMediaUrls != null) {
                            if (container.cityMediaUrls.containsKey(imageNames.get(currentImageIndex))) {
                                image = container.cityMediaUrls.get(imageNames.get(currentImageIndex)) + imageNames.get(currentImageIndex);
                            }
                        }
                    }
                    // With no image path, the entry is treated as a page of a PDF. The PDF name is
                    // the first entry's text before its first "-", with a ".jpg" suffix stripped,
                    // plus ".pdf": "menu-1.jpg" and "menu.jpg" both give "menu.pdf". That name is
                    // then looked up in the hotel or city language media map.
                    if (image == null) {
                        String nodeField = imageNames.get(0).split("-")[0];
                        if (nodeField.contains(".jpg")) {
                            nodeField = nodeField.substring(0, nodeField.length() - 4);
                        }
                        nm = nodeField + ".pdf";
                        if (isHotelOwner) {
                            if (container.hotelLangMediaUrls != null) {
                                if (container.hotelLangMediaUrls.containsKey(nm)) {
                                    pdf2 = "https://media.guide.example/pub" + container.hotelLangMediaUrls.get(nm) + nm;
                                }
                            }
                        } else {
                            if (container.cityLangMediaUrls != null) {
                                if (container.cityLangMediaUrls.containsKey(nm)) {
                                    pdf2 = "https://media.guide.example/pub" + container.cityLangMediaUrls.get(nm) + nm;
                                }
                            }
                        }
                        // When there is neither an image nor a PDF, a not-found toast is shown and
                        // the viewer stays empty.
                        if (pdf2 == null) {
                            AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
                        }
                    }
                }
                // Image path: the image is shown, and the counter is labelled from 1, so index 2
                // of 7 reads "3 / 7". The save/share bar is shown and, on phones in landscape,
                // moved to the top-left.
                if (image != null) {
                    if (imageView != null) {
                        imageView.setImageDrawable(AppData.getInstance().getImageByName(
                                image, imageView));
                    }
                    final StringBuilder sb = new StringBuilder();
                    sb.append("");
                    sb.append(currentImageIndex + 1).append(" / ").append(imageNames.size());
                    pageCounterText.setText(sb.toString());
                    if (!isMgcLayout) {
                        pageCounterText.setShadowLayer(10.0f, 5.0f, 5.0f,
                                getResources().getColor(R.color.color_black));
                    }

                    pageCounterText.invalidate();
                    final View saveAndShare = findViewById(R.id.saveAndShare_LL);
                    saveAndShare.setVisibility(View.VISIBLE);
                    if ((AGActionBarActivity.deviceSizeClass == 0) && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        saveParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        saveParams.setMargins((int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density));
                        saveAndShare.setLayoutParams(saveParams);
                    }
                } else if (pdf2 != null) {
                    // PDF path: the file is first looked for in the language folder of the hotel
                    // or the city ("hotel_<id>_<lang>" or "city_<id>_<lang>"). An empty file does
                    // not count.
                    pdfFilePath = null;
                    final String pl = "city_" + AppPreferences.getInstance().getDestinationId() +
                            "_" + AppPreferences.getInstance().getDestinationLanguage();
                    final String path1 = isHotelOwner
                            ? "hotel_" + AppPreferences.getInstance().getHotelId() +
                            "_" + AppPreferences.getInstance().getHotelLanguage()
                            : pl;
                    final String p = NetworkUtils.getStoragePath() +
                            File.separator + path1 + File.separator + nm;
                    try {
                        final File pdfFile = new File(p);
                        boolean isFileInLocalStorage = (pdfFile.exists()) && (pdfFile.length() > 0);
                        ParcelFileDescriptor pfd;
                        // A local copy opens straight into a PdfRenderer. Only after the first
                        // page renders are the PDF share button shown and pdfFilePath set.
                        if (isFileInLocalStorage) {
                            pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                            pdfRenderer = new PdfRenderer(pfd);
                            if (renderCurrentPdfPage()) {
                                final View saveAndShare = findViewById(R.id.saveAndShare_LL);
                                saveAndShare.setVisibility(View.VISIBLE);
                                ((CardView) findViewById(R.id.saveToGallery_CV)).setVisibility(View.GONE);
                                ((CardView) findViewById(R.id.shareImage_CV)).setVisibility(View.GONE);
                                ((CardView) findViewById(R.id.sharePdf_CV)).setVisibility(View.VISIBLE);
                                pdfFilePath = p;
                                if ((AGActionBarActivity.deviceSizeClass == 0) && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                                    RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                    saveParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    saveParams.setMargins((int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density));
                                    saveAndShare.setLayoutParams(saveParams);
                                }
                            }
                        } else {
                            // With no local copy, the download runnable below is prepared. The
                            // state of RESTImageCache then decides whether to start it, to wait on
                            // an earlier one, or to open the finished file.
                            final String pdfName = nm;
                            final String pdfUrl = pdf2;
                            // Runs on the HandlerThread. It checks free space, registers a
                            // progress counter under the PDF name, and streams the body into
                            // "<name>_" in chunks of 100,000 bytes. On success it renames the file
                            // to its final name.
                            final Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    HttpURLConnection connection = null;
                                    BufferedInputStream in = null;
                                    BufferedOutputStream out = null;
                                    boolean downloaded = false;
                                    // downloaded into a temporary "_" file, renamed when complete
                                    final String pathToSave = NetworkUtils.getStoragePath() +
                                            File.separator + "RESTImageCache" + File.separator + pdfName + "_";
                                    try {
                                        // The address goes through HttpRequestHelper.route before
                                        // the connection is opened.
                                        connection = (HttpURLConnection) (new URL(HttpRequestHelper.route(pdfUrl))).openConnection();
                                        final long fullFileSize = connection.getContentLength();
                                        final File file = new File(NetworkUtils.getStoragePath());
                                        // Free space and file size are compared in whole
                                        // megabytes. With less than 20 MB to spare, message 4 is
                                        // sent and nothing is downloaded. Example: 45 MB free and
                                        // a 30 MB file leave 15, so the download is refused; 500
                                        // MB free leaves 470, so it proceeds.
                                        final long freeSpace = (long) (file.getFreeSpace() / 1024f / 1024f);
                                        final long checkSpace = freeSpace - (long) (fullFileSize / 1024f / 1024f);
                                        if (checkSpace < 20) {
                                            if (downloadHandler != null) {
                                                downloadHandler.sendEmptyMessage(4);
                                            }
                                            return;
                                        }
                                        // An existing counter is reused, so a screen reopened
                                        // during the download reads the same progress.
                                        if (AppData.getInstance().getLoadedPdfProgress(pdfName) == null) {
                                            final AtomicInteger loadingProgressIndex = new AtomicInteger(0);
                                            AppData.getInstance().setLoadedPdfProgress(pdfName, loadingProgressIndex);
                                        }
                                        // Creates RESTImageCache when it is missing.
                                        new File(pathToSave).getParentFile().mkdirs();
                                        in = new BufferedInputStream(connection.getInputStream());
                                        final FileOutputStream fout = new FileOutputStream(pathToSave);
                                        out = new BufferedOutputStream(fout, 100000);
                                        final byte[] data = new byte[100000];
                                        long total = 0;
                                        int count;
                                        // Progress is bytes read over the declared length, capped
                                        // at 99: 50,000 of 200,000 bytes gives 25.
                                        while ((count = in.read(data, 0, 100000)) >= 0) {
                                            total += count;
                                            final double percentCompleted = total / (double) fullFileSize;
                                            AppData.getInstance().getLoadedPdfProgress(pdfName).set(Math.min(99, (int) (percentCompleted * 100)));
                                            out.write(data, 0, count);
                                        }
                                        // Read to the end: done, also when the length was not sent. 100
                                        // is reported once the file has its final name.
                                        downloaded = true;
                                    } catch (final Exception ex) {
                                        Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
                                        // On failure the counter is removed, so the next open sees
                                        // progress 0, deletes the partial file and starts again.
                                        AppData.getInstance().getLoadedPdfProgressMap().remove(pdfName);
                                    } finally {
                                        if (out != null) {
                                            try {
                                                out.close();
                                            } catch (final Exception ignored) {
                                            }
                                        }
                                        if (in != null) {
                                            try {
                                                in.close();
                                            } catch (final Exception ignored) {
                                            }
                                        }
                                        if (connection != null) {
                                            connection.disconnect();
                                        }
                                        final AtomicInteger loadedProgress =
                                                AppData.getInstance().getLoadedPdfProgress(pdfName);
                                        // Only a complete read is renamed. Stripping the trailing
                                        // "_" gives the final name. Progress becomes 100 when the
                                        // rename succeeds and 0 when it fails, and the creation
                                        // time is stored for cleanPdfCache.
                                        if ((loadedProgress != null) && downloaded) {
                                            try {
                                                final File file = new File(pathToSave);
                                                final String path = pathToSave.substring(0, pathToSave.length() - 1);
                                                loadedProgress.set(file.renameTo(new File(path)) ? 100 : 0);
                                                final AppPreferences prefs = AppPreferences.instance;
                                                final Map<String, String> pdfTimes = prefs.getStringMap("pdfCreateTime");
                                                pdfTimes.put(pdfName, "" + System.currentTimeMillis());
                                                prefs.setMap(pdfTimes, "pdfCreateTime");
                                            } catch (final Exception | Error exx) {
                                                Logger.error("HotelInfoInformationActivity", "Exception!!!", exx);
                                            }
                                        }
                                    }
                                }
                            };
                            // These are the same final and temporary names the runnable uses.
                            final String pathToSave = NetworkUtils.getStoragePath() +
                                    File.separator + "RESTImageCache" + File.separator + nm;
                            final String pathToSaveTmp = pathToSave + "_";
                            final File pdsFileToCheck = new File(pathToSave);
                            final File pdsFileToCheckLoadProc = new File(pathToSaveTmp);
                            // The counter lives in AppData and outlasts this activity, so it shows
                            // whether an earlier instance is already downloading this PDF.
                            int progr = 0;
                            final AtomicInteger loadedProgress
                                    = AppData.getInstance().getLoadedPdfProgress(nm);
                            if (loadedProgress != null) {
                                progr = loadedProgress.get();
                            }
                            // When nothing has started and no finished file exists, a leftover
                            // temporary file is deleted, or marked for deletion on exit if the
                            // delete fails. With a network connection, a HandlerThread named after
                            // the PDF then runs the download; without one, a toast is shown.
                            if ((progr == 0) && (!pdsFileToCheck.exists())) {
                                if ((pdsFileToCheckLoadProc.exists()) &&
                                        (!pdsFileToCheckLoadProc.delete())) {
                                    pdsFileToCheckLoadProc.deleteOnExit();
                                }
                                if (NetworkUtils.isNetworkAvailable()) {
                                    final HandlerThread backgroundThread = new HandlerThread(pdfName);
                                    backgroundThread.start();

                                    // The handler on the download thread reacts only to message 4,
                                    // which the runnable sends when space is short. On the UI
                                    // thread it hides the progress label, stops the polling timer
                                    // and shows a memory dialog whose button handler is empty.
                                    downloadHandler = new Handler(backgroundThread.getLooper()) {
                                        @Override
                                        public void handleMessage(final Message msg) {
                                            // 4: not enough free space for the download
                                            if (msg.what == 4) {
                                                try {
                                                    self.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            pdfProgressText = (TextView) findViewById(R.id.loadPdfProgress);
                                                            if (pdfProgressText != null) {
                                                                pdfProgressText.setVisibility(View.GONE);
                                                            }
                                                            if (progressTimer != null) {
                                                                progressTimer.cancel();
                                                                progressTimer = null;
                                                            }
                                                            final String message = getString(
                                                                    R.string.insufficient_memory);
                                                            final Dialog dialog =
                                                                    DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(
                                                                            self, getString(
                                                                                    R.string.memory_check),
                                                                            message, getString(android.R.string.cancel),
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(final DialogInterface dialog, final int which) {
                                                                                }
                                                                            }
                                                                    );
                                                            dialog.setCanceledOnTouchOutside(false);
                                                            dialog.show();
                                                        }
                                                    });
                                                } catch (final Exception ex) {
                                                    Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
                                                }
                                            }
                                        }
                                    };
                                    // The download is queued on the background looper. The UI
                                    // shows the percentage label (black in MGC), starts polling
                                    // with getPdfLoadProgress, and returns before the node page
                                    // code runs.
                                    downloadHandler.post(run);
                                    pdfProgressText = (TextView) findViewById(R.id.loadPdfProgress);
                                    pdfProgressText.setVisibility(View.VISIBLE);
                                    if (isMgcLayout) {
                                        pdfProgressText.setTextColor(Color.BLACK);
                                    }
                                    getPdfLoadProgress(nm);
                                    return;
                                } else {
                                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                                    return;
                                }
                            } else {
                                // A download between 1 and 99 percent with no finished file is
                                // already running. This screen only shows and polls its progress.
                                if ((progr > 0) && (progr < 100) && (!pdsFileToCheck.exists())) {
                                    pdfProgressText = (TextView) findViewById(R.id.loadPdfProgress);
                                    pdfProgressText.setVisibility(View.VISIBLE);
                                    if (isMgcLayout) {
                                        pdfProgressText.setTextColor(Color.BLACK);
                                    }
                                    getPdfLoadProgress(nm);
                                    return;
                                } else {
                                    // Otherwise a finished file in the cache is opened, and its
                                    // path is kept for sharing. A counter that reports completion
                                    // while no file exists ends in an error toast.
                                    if (pdsFileToCheck.exists()) {
                                        pfd = ParcelFileDescriptor.open(pdsFileToCheck, ParcelFileDescriptor.MODE_READ_ONLY);
                                        pdfRenderer = new PdfRenderer(pfd);
                                        if (renderCurrentPdfPage()) {
                                            final View saveAndShare = findViewById(R.id.saveAndShare_LL);
                                            saveAndShare.setVisibility(View.VISIBLE);
                                            ((CardView) findViewById(R.id.saveToGallery_CV)).setVisibility(View.GONE);
                                            ((CardView) findViewById(R.id.shareImage_CV)).setVisibility(View.GONE);
                                            ((CardView) findViewById(R.id.sharePdf_CV)).setVisibility(View.VISIBLE);
                                            pdfFilePath = pathToSave;
                                            if ((AGActionBarActivity.deviceSizeClass == 0) && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                                                RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                                saveParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                                saveParams.setMargins((int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density));
                                                saveAndShare.setLayoutParams(saveParams);
                                            }
                                        }
                                        return;
                                    } else {
                                        AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (final Exception ex) {
                        Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
                    }
                }
                // Viewer mode always returns here, so the node page below is never built for it.
                return;
            }
            // A non-empty image list in a DETAIL layout ends up here. The same extras go to a new
            // instance with forcedZeroLayout set to true, which takes viewer mode, and this
            // instance finishes. The current index travels as node_image_index.
            final Intent intent = new Intent(this, HotelInfoInformationActivity.class);
            final Bundle bundle = new Bundle();
            if (nodeId != null) {
                bundle.putString("nodeId", nodeId);
            }
            if (poiId != null) {
                bundle.putString("poiId", poiId);
            }
            if (documentNumber != null) {
                bundle.putString("documentNumber", documentNumber);
            }
            bundle.putInt("node_image_index", currentImageIndex);
            bundle.putInt("button_code", buttonCode);
            if (imageNames != null) {
                bundle.putStringArrayList("imagesList", new ArrayList<String>(imageNames));
            }
            if (ownerId != null) {
                bundle.putString("owner_id", ownerId);
            }
            bundle.putBoolean("forcedZeroLayout", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        if (node != null) {
            AppData.getInstance().isCityNode(node.getId());
            // showPlay comes from AppData. For a hotel-owned node it is forced on when the "poi"
            // item has audio files, and that value is written back to AppData.
            showPlay = AppData.getInstance().isShowPlay();
            if ((node.getOwnerType() != null) && (node.getOwnerType().equals("HTL"))) {
                final PoiItem item = AppData.getInstance().getPoiById("poi");
                if ((item != null) && (!item.getAudioFiles().isEmpty())) {
                    showPlay = true;
                    AppData.getInstance().setShowPlay(true);
                }
            }
            // The service list fragment is kept under the tag "777". After recreation, the
            // retained instance is found by its tag and pointed back at this activity; a missing
            // one throws into the empty catch. On a fresh launch it is created only if its cache
            // file has content or the network is up. Otherwise, and always for hotel content,
            // hasServiceList is cleared.
            if (!isHotelOwner) {
                if (savedInstanceState != null) {
                    try {
                        final ServiceListFragment restoredFragment =
                                (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                        serviceListFragment = restoredFragment;
                        Objects.requireNonNull(restoredFragment);
                        restoredFragment.activity = this;
                    } catch (final Exception ignored) {
                    }
                } else {
                    final String p = NetworkUtils.getStoragePath() +
                            File.separator + "servicesCache.json";
                    final File cacheFile = new File(p);
                    if ((cacheFile.exists() && (cacheFile.length() != 0)) ||
                            (NetworkUtils.isNetworkAvailable())
                    ) {
                        final ServiceListFragment fragment = new ServiceListFragment();
                        serviceListFragment = fragment;
                        fragment.activity = this;
                        fragment.setRetainInstance(true);
                        fragment.cacheFile = cacheFile;
                        final FragmentTransaction fragmentTransaction =
                                getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.serviceListContainer, serviceListFragment, "777");
                        fragmentTransaction.commit();
                    } else {
                        hasServiceList = false;
                    }
                }
            } else {
                hasServiceList = false;
            }
            updateToolbar(node.getName());
            // DETAIL layouts clear the toolbar title and tint the home icon white. The MGC layout
            // writes the name into its own header, at size 30, 26 or 22 by device size class.
            if ((layoutMode == 1) || (layoutMode == 2)) {
                getTitleView().setText("");
                final ImageView homeButtonImage = (ImageView) findViewById(R.id.home);
                if (homeButtonImage != null) {
                    homeButtonImage.setColorFilter(Color.argb(255, 255, 255, 255));
                }
            } else {
                if (layoutMode == -1) {
                    final TextView tv = (TextView) findViewById(R.id.textHeader);
                    if (tv != null) {
                        tv.setText(node.getName());
                        if (AGActionBarActivity.deviceSizeClass == 2) {
                            tv.setTextSize(30);
                        } else if (AGActionBarActivity.deviceSizeClass == 1) {
                            tv.setTextSize(26);
                        } else {
                            tv.setTextSize(22);
                        }
                    }
                }
            }
            // DETAIL layouts remove the backgrounds of every toolbar container.
            if ((layoutMode == 1) || (layoutMode == 2)) {
                RelativeLayout layout = findViewById(R.id.app_actionbar);
                if (layout != null) {
                    layout.setBackground(null);
                }
                final LinearLayout back_toolbar = (LinearLayout) findViewById(R.id.back_toolbarLL);
                if (back_toolbar != null) {
                    back_toolbar.setBackground(null);
                }
                LinearLayout playLL = findViewById(R.id.playLL);
                if (playLL != null) {
                    playLL.setBackground(null);
                }
                LinearLayout homeLL = findViewById(R.id.homeLL);
                if (homeLL != null) {
                    homeLL.setBackground(null);
                }
                LinearLayout menu_toolbar = findViewById(R.id.buttonsMenuLL);
                if (menu_toolbar != null) {
                    menu_toolbar.setBackground(null);
                }
            }
            // The strip arrows are hidden for LOCATION nodes, for fewer than two images, and for
            // two images on size class 2 in landscape. Otherwise this activity's onTouch drives
            // them.
            final ImageView leftArrow = findViewById(R.id.iconsLLPanelLeftArrow);
            final ImageView rightArrow = findViewById(R.id.iconsLLPanelRightArrow);
            if ((leftArrow != null) && (rightArrow != null)) {
                final int orientation = getResources().getConfiguration().orientation;
                final int countImages = imageList.size();
                if (
                        ((node.getType() != null) && (node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name())))
                                || (countImages < 2)
                                || ((countImages < 3) && (AGActionBarActivity.deviceSizeClass == 2) && (orientation == Configuration.ORIENTATION_LANDSCAPE))
                ) {
                    leftArrow.setVisibility(View.GONE);
                    rightArrow.setVisibility(View.GONE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                    leftArrow.setOnTouchListener(this);
                    rightArrow.setOnTouchListener(this);
                }
            }
            // The text page is shown when there is a description or the node carries a quiz. Its
            // text size is 16, 18 or 22 by size class, and the scroll view is posted back to the
            // top after layout.
            if (((description != null) && (!description.isEmpty())) || (isUserProfile)) {
                if (nodeScrollView != null) {
                    nodeScrollView.setVisibility(View.VISIBLE);
                    nodeScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            nodeScrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                }
                infoTextView.setTextSize(16);
                if (AGActionBarActivity.deviceSizeClass == 1) {
                    infoTextView.setTextSize(18);
                } else if (AGActionBarActivity.deviceSizeClass == 2) {
                    infoTextView.setTextSize(22);
                }
                if (description == null) {
                    description = "";
                }
                final String bgColorHexString = "#F1F1F1";
                // The description is wrapped in an html body. DETAIL layouts use a body with the
                // node name as an h1 heading in place of the colored body.
                String html = "<html><body bgcolor=" + bgColorHexString + ">" + description + "</body></html>";

                if ((layoutMode == 1) || (layoutMode == 2)) {
                    html = "<html><body><h1>" + node.getName() + "</h1>" + description + "</body></html>";
                }

                // Each pattern is tried against the raw description, and the first match sets
                // hasLinks. The patterns match http or https addresses that do not end in
                // punctuation, "#word" and "@word"; for example, "see #spa" matches the second.
                final String[] REGEX_PATTERNS = new String[]{
                        "([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])",
                        "#[\\w]+",
                        "@[\\w]+"
                };
                for (int i = 0; i < REGEX_PATTERNS.length; i++) {
                    final Pattern patternObj = Pattern.compile(REGEX_PATTERNS[i]);
                    final boolean matchFound = patternObj.matcher(description).find();
                    if (matchFound) {
                        hasLinks = true;
                        break;
                    }
                }

                // Entities are decoded before parsing. Because "&lt;" becomes "<", an encoded tag
                // in the description reaches Html.fromHtml as markup.
                html = replaceHtmlEntities(html);
                final Spanned spanned;
                // From API 24 the legacy mode flag gives the same parse as the single-argument
                // call used on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(html);
                }
                mapObjects = node.getMapObjects();
                // Internal references map a phrase in the text to a target: "poi:<id>",
                // "node:<id>", or "route:<id>,poi:<id>,…". Each phrase is searched in the rendered
                // text, and only its first occurrence is made clickable, blue and bold. A phrase
                // that does not occur is skipped.
                final Map<String, String> internalRefs = node.getInternalRefs();
                if ((internalRefs != null) && (!internalRefs.isEmpty())) {
                    final SpannableString ss = new SpannableString(spanned);
                    for (final String key : internalRefs.keySet()) {
                        final int start = spanned.toString().indexOf(key);
                        final int end = start + key.length();
                        if (start >= 0) {
                            final String c = internalRefs.get(key);
                            if (c != null) {
                                if (c.startsWith("poi:")) {
                                    ss.setSpan(new ClickableSpan() {
                                        @Override
                                        public void onClick(final View widget) {
                                            // A click counts only if more than 1000 ms have passed
                                            // since the last accepted click and its id differs
                                            // from the last one opened; a second tap 400 ms later
                                            // does nothing. The phrase turns violet, and the POI
                                            // opens in the web, business or plain POI screen
                                            // according to its view type.
                                            final long currentClickTime = SystemClock.uptimeMillis();
                                            final String id = c.substring(4);
                                            if (!id.isEmpty()) {
                                                if (currentClickTime > (lastClickTime5 + 1000L)) {
                                                    if ((lastClickedId == null) || (!lastClickedId.equals(id))) {
                                                        try {
                                                            lastClickTime5 = currentClickTime;
                                                            lastClickedId = id;
                                                            ss.setSpan(new ForegroundColorSpan(
                                                                    getResources().getColor(
                                                                            R.color.color_violet)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                            infoTextView.setText(ss);
                                                            final PoiItem poiItem = AppData.getInstance().getPoiById(id);
                                                            Intent intent = null;
                                                            if ((poiItem != null)
                                                                    && (poiItem.poi != null)
                                                            ) {
                                                                if (poiItem.poi.getViewType() == PoiViewType.web) {
                                                                    intent = new Intent(
                                                                            HotelInfoInformationActivity.this,
                                                                            HotelInfoPOIHtmlOfflineActivity.class);
                                                                    final Bundle bundle = new Bundle();
                                                                    bundle.putString("poiId", id);
                                                                    bundle.putString("activityTitle", key);
                                                                    intent.putExtras(bundle);
                                                                } else if (poiItem.poi.getViewType() == PoiViewType.business) {
                                                                    intent = new Intent(
                                                                            HotelInfoInformationActivity.this,
                                                                            HotelInfoPOIBusinessActivity.class);
                                                                    final Bundle bundle = new Bundle();
                                                                    bundle.putString("poiId", id);
                                                                    bundle.putString("activityTitle", key);
                                                                    intent.putExtras(bundle);
                                                                } else {
                                                                    intent = new Intent(
                                                                            HotelInfoInformationActivity.this,
                                                                            HotelInfoPOIActivity.class);
                                                                    final Bundle bundle = new Bundle();
                                                                    bundle.putString("poiId", id);
                                                                    bundle.putString("activityTitle", key);
                                                                    intent.putExtras(bundle);
                                                                }
                                                                startActivity(intent);
                                                            } else {
                                                                // An unknown POI clears lastClickedId so the same
                                                                // phrase can be tried again.
                                                                AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
                                                                lastClickedId = null;
                                                            }
                                                        } catch (final Exception ex) {
                                                            Logger.error("HotelInfoInformationActivity", "Opening a poi: ", ex);
                                                            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                                            lastClickedId = null;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)),
                                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else if (c.startsWith("node:")) {
                                    ss.setSpan(new ClickableSpan() {
                                        @Override
                                        public void onClick(final View widget) {
                                            // Same debounce as for POIs. Ids registered in
                                            // ItemRepository get no action here. The offers root
                                            // opens through openOffersNode, while unknown nodes
                                            // and FastMapActivity nodes get a not-found toast.
                                            final long currentClickTime = SystemClock.uptimeMillis();
                                            final String id = c.substring(5);
                                            if (!id.isEmpty()) {
                                                if (currentClickTime > (lastClickTime5 + 1000L)) {
                                                    if ((lastClickedId == null) || (!lastClickedId.equals(id))) {
                                                        try {
                                                            lastClickTime5 = currentClickTime;
                                                            lastClickedId = id;
                                                            ss.setSpan(new ForegroundColorSpan(
                                                                    getResources().getColor(
                                                                            R.color.color_violet)),
                                                                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                            infoTextView.setText(ss);
                                                            if (ItemRepository.getInstance().getItem(id) == null) {
                                                                if (id.equals(AppData.getInstance().getOffersRootNodeId())) {
                                                                    openOffersNode();
                                                                } else {
                                                                    Node tmpNode = AppData.getInstance().getNodeById(id);
                                                                    if ((tmpNode == null) || ((tmpNode.getActivityClassName() != null)
                                                                            && (tmpNode.getActivityClassName().equals(".FastMapActivity")))
                                                                    ) {
                                                                        AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
                                                                        lastClickedId = null;
                                                                    } else {
                                                                        // A node with a location becomes the current
                                                                        // subdestination before it opens.
                                                                        if (tmpNode.getLocation() != null) {
                                                                            AppData.getInstance().setCurrentSubdestinationId(id);
                                                                        }
                                                                        final HashMap<String, Object> params = new HashMap<String, Object>();
                                                                        if (tmpNode.getParams() == null) {
                                                                            tmpNode.setParams(new HashMap<String, Object>());
                                                                        }
                                                                        // INFO nodes that come from an attachment open in
                                                                        // this activity at document "0". All other nodes go
                                                                        // through openNode, and the offers root is first
                                                                        // registered in ItemRepository when the current
                                                                        // subdestination differs.
                                                                        if ((IHotelNode.NODE_TYPE.INFO.name().equals(tmpNode.getType()))
                                                                                && (tmpNode.isFromAttachment())
                                                                        ) {
                                                                            params.put("nodeId", tmpNode.getId());
                                                                            params.put("documentNumber", "0");
                                                                            params.put("activityTitle", tmpNode.getName());
                                                                            openActivity(".hotels.HotelInfoInformationActivity", params);
                                                                        } else {
                                                                            setBackgroundNodeParams(tmpNode);
                                                                            if ((tmpNode.getId().equals(AppData.getInstance().getOffersRootNodeId())) &&
                                                                                    ((AppData.getInstance().getCurrentSubdestinationId() != null) &&
                                                                                            (!AppData.getInstance().getCurrentSubdestinationId().equals(id)))
                                                                            ) {
                                                                                tmpNode = ItemRepository.getInstance().register(tmpNode);
                                                                            }
                                                                            openNode(tmpNode);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } catch (final Exception ex) {
                                                            Logger.error("HotelInfoInformationActivity", "Opening a node: ", ex);
                                                            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                                            lastClickedId = null;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)),
                                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else if (c.startsWith("route:")) {

                                    // Example: "route:r7,poi:a,poi:b" gives routeId "r7" and
                                    // poiList [a, b], because substring(6) drops "route:" and
                                    // substring(4) drops "poi:". A malformed entry leaves routeId
                                    // null, and no span is added.
                                    final List<String> poiList = new ArrayList<String>();
                                    String routeId;
                                    try {
                                        // format: "route:<id>,poi:<id>,poi:<id>..."
                                        final String[] poiIds = c.split(",");
                                        routeId = null;
                                        for (int index = 0; index < poiIds.length; index++) {
                                            if (index == 0) {
                                                routeId = poiIds[0].substring(6);
                                            } else {
                                                poiList.add(poiIds[index].substring(4));
                                            }
                                        }
                                    } catch (final Exception ignored) {
                                        routeId = null;
                                    }

                                    if ((routeId != null) && (!routeId.isEmpty())) {
                                        // Only routes with a positive integer id in the AppData
                                        // table become links. A click opens FastMapActivity with
                                        // key_route_id and, when the list is not empty, the POI
                                        // ids.
                                        final Integer routeIntId = AppData.getInstance().getRoutesStringIdsToIntegers().get(routeId);
                                        if ((routeIntId != null) && (routeIntId > 0)) {
                                            final String clickedRouteId = routeId;

                                            ss.setSpan(new ClickableSpan() {
                                                @Override
                                                public void onClick(final View widget) {
                                                    final long currentClickTime = SystemClock.uptimeMillis();
                                                    if (currentClickTime > (lastClickTime5 + 1000L)) {
                                                        if ((lastClickedId == null) || (!lastClickedId.equals(clickedRouteId))) {
                                                            try {
                                                                lastClickTime5 = currentClickTime;
                                                                lastClickedId = clickedRouteId;
                                                                ss.setSpan(new ForegroundColorSpan(
                                                                        getResources().getColor(
                                                                                R.color.color_violet)),
                                                                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                                infoTextView.setText(ss);

                                                                final HashMap<String, Object> params = new HashMap<String, Object>();
                                                                if (!poiList.isEmpty()) {
                                                                    params.put("poiList", poiList);
                                                                }
                                                                params.put("key_route_id", routeIntId);
                                                                openActivity(".FastMapActivity", params);

                                                            } catch (final Exception ex) {
                                                                Logger.error("HotelInfoInformationActivity", "Opening a route: ", ex);
                                                                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                                                lastClickedId = null;
                                                            }
                                                        }
                                                    }
                                                }
                                            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)),
                                                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The SpannableString is used only when references exist; otherwise the plain
                    // parsed text is shown.
                    infoTextView.setText(ss);
                } else {
                    infoTextView.setText(spanned);
                }

                // For a quiz node, the text is replaced by a result page. There is one h3 per id
                // in the comma-separated correct-answers list, with a verdict taken from the
                // skipped and answered maps of QuestionsHelper; ids without a node are left out.
                final String questionsStr = node.getUserProfileCorrectAnswers();
                if ((questionsStr != null) && (!questionsStr.isEmpty())) {
                    int countValidQuestions = 0;
                    // validQuestionsAmount may arrive as an Integer or a Double, and a Double such
                    // as 5.0 becomes 5. If both reads fail, the count stays 0, which suppresses
                    // both the prize heading and the prize card.
                    try {
                        countValidQuestions = (Integer) node.getLink().getParams().get("validQuestionsAmount");
                    } catch (final ClassCastException ignored) {
                        try {
                            countValidQuestions = (int) ((Double) node.getLink().getParams().get("validQuestionsAmount")).doubleValue();
                        } catch (final Exception e2) {
                            Logger.error("HotelInfoInformationActivity", "Exception!!!", e2);
                        }
                    } catch (final Exception e) {
                        Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
                    }
                    final StringBuilder contentHtml = new StringBuilder();
                    final Map<String, String> skipped = QuestionsHelper.getSkipped();
                    final Map<String, String> answered = QuestionsHelper.getAnswered();
                    final String[] questionsCorrect = questionsStr.split(",");
                    int countCorrectQuestions = 0;
                    for (final String qId : questionsCorrect) {
                        Node q = AppData.getInstance().getNodeById(qId);
                        if (q != null) {
                            contentHtml.append("<h3>");
                            contentHtml.append(q.getName());
                            contentHtml.append("</h3>");
                            String s = skipped.get(qId);
                            String a = answered.get(qId);
                            // No record at all, or only a skip that starts with "passed", gives
                            // "not correct". With both records and a skip starting "canceled", the
                            // answer decides: "passed_with_ok" is counted correct,
                            // "passed_with_fail" or "not_passed" is not.
                            if ((s == null) && (a == null)) {
                                contentHtml.append("<p>");
                                contentHtml.append("<i>");
                                contentHtml.append(getResources().getString(R.string.not_correct));
                                contentHtml.append("</i>");
                                contentHtml.append("</p>");

                            } else if ((s != null) && (a == null)) {
                                if (s.startsWith("passed")) {
                                    contentHtml.append("<p>");
                                    contentHtml.append("<i>");
                                    contentHtml.append(getResources().getString(R.string.not_correct));
                                    contentHtml.append("</i>");
                                    contentHtml.append("</p>");
                                }
                            } else if (s != null) {
                                if (s.startsWith("canceled")) {
                                    if (a.startsWith("passed_with_ok")) {
                                        ++countCorrectQuestions;
                                        contentHtml.append("<p>");
                                        contentHtml.append(getResources().getString(R.string.page_passed_ok));
                                        contentHtml.append("<br><i>");
                                        contentHtml.append(getResources().getString(R.string.correct));
                                        contentHtml.append("</i>");
                                        contentHtml.append("</p>");
                                    } else if ((a.startsWith("passed_with_fail")) || (a.startsWith("not_passed"))) {
                                        contentHtml.append("<p>");
                                        contentHtml.append("<i>");
                                        contentHtml.append(getResources().getString(R.string.not_correct));
                                        contentHtml.append("</i>");
                                        contentHtml.append("</p>");
                                    }
                                } else if (s.startsWith("passed")) {
                                    // When the skip starts with "passed", the numbers after ":"
                                    // are compared. A skip time later than the answer time gives
                                    // "not correct"; otherwise no verdict line is written.
                                    try {
                                        final String[] time1 = s.split(":");
                                        final String[] time2 = a.split(":");
                                        if (Long.parseLong(time1[1]) > Long.parseLong(time2[1])) {
                                            contentHtml.append("<p>");
                                            contentHtml.append("<i>");
                                            contentHtml.append(getResources().getString(R.string.not_correct));
                                            contentHtml.append("</i>");
                                            contentHtml.append("</p>");
                                        }
                                    } catch (final Exception ex) {
                                        Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
                                    }
                                }
                            } else if (a.startsWith("passed_with_ok")) {
                                ++countCorrectQuestions;
                                contentHtml.append("<p>");
                                contentHtml.append(getResources().getString(R.string.page_passed_ok));
                                contentHtml.append("<br><i>");
                                contentHtml.append(getResources().getString(R.string.correct));
                                contentHtml.append("</i>");
                                contentHtml.append("</p>");
                            } else if ((a.startsWith("passed_with_fail")) || (a.startsWith("not_passed"))) {
                                contentHtml.append("<p>");
                                contentHtml.append("<i>");
                                contentHtml.append(getResources().getString(R.string.not_correct));
                                contentHtml.append("</i>");
                                contentHtml.append("</p>");
                            }
                        }
                    }
                    final String html1;
                    // When every valid question is correct, the description becomes a centered h2
                    // heading. A description of 7 characters or fewer counts as empty (as
                    // "<p></p>" would), and an outer <p>…</p> is stripped, so "<p>Quiz</p>" gives
                    // "Quiz".
                    if ((countValidQuestions > 0) && (countCorrectQuestions >= countValidQuestions)) {
                        final String theme = node.getDescription();
                        final boolean isEmptyTheme = (theme == null)
                                || (theme.isEmpty())
                                || (theme.length() <= 7);
                        final boolean isStartsWithParagraphTag = (!isEmptyTheme)
                                && (theme.startsWith("<p>"))
                                && (theme.endsWith("</p>"));
                        String themeHtml = "";
                        if (!isEmptyTheme) {
                            themeHtml = isStartsWithParagraphTag
                                    ? theme.substring(3, theme.length() - 4) : theme;
                        }
                        html1 = "<html><body bgcolor=#F1F1F1>" +
                                "<h2 style='text-align: center;'>" + themeHtml + "</h2>" + contentHtml + "</body></html>";
                    } else {
                        html1 = "<html><body bgcolor=#F1F1F1><br>" + contentHtml + "</body></html>";
                    }
                    final Spanned spannedQuesions;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spannedQuesions = Html.fromHtml(html1, Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spannedQuesions = Html.fromHtml(html1);
                    }
                    infoTextView.setText(spannedQuesions);

                    // The prize card is shown only while no table named
                    // "localPrizeInfoForNode_<short id>" exists. The short id is the text after
                    // the last "-", so "a-b-42" gives "42".
                    boolean needSetPrizeNotify = true;
                    for (final String s : SQLiteHelper.listOfTableNames(
                            ResourceProvider.getLocalQuestionsInfoDBPath())
                    ) {
                        String shortNodeId = node.getId();
                        final int pos = node.getId().lastIndexOf("-");
                        if (pos > 0) {
                            shortNodeId = node.getId().substring(pos + 1);
                        }
                        if ((s != null) &&
                                s.equals("localPrizeInfoForNode_" + shortNodeId)
                        ) {
                            needSetPrizeNotify = false;
                            break;
                        }
                    }
                    if ((needSetPrizeNotify) && (countCorrectQuestions >= countValidQuestions) && (countValidQuestions > 0)) {
                        final CardView cnt = (CardView) findViewById(R.id.check_yourself_CV);
                        final TextView tv = (TextView) findViewById(R.id.check_yourself_TV);
                        if ((cnt != null) && (tv != null)) {
                            tv.setText(getResources().getString(R.string.prize_received));
                            cnt.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The link movement method is a single shared instance, so it is told here whether
                // the item is hotel content and which node the links came from.
                infoTextView.setLinksClickable(true);
                infoTextView.setMovementMethod(InternalLinkMovementMethod.getInstance());
                InternalLinkMovementMethod.getInstance().setHotelItem(isHotelOwner);
                InternalLinkMovementMethod.getInstance().setLinkSourceId(node.getId());

                // The show-on-map button is enabled by map objects, by a LOCATION node when a
                // hotel city is stored (with the partner text), or by an INFO node whose latitude
                // and longitude are both non-zero.
                if ((mapObjects == null) || (mapObjects.isEmpty())) {
                    if ((node.getType() != null) && (node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name()))
                            && (AppPreferences.getInstance().getHotelCityId() != null)) {
                        isRegistered = true;
                        final TextView buttonShowOnMapText = findViewById(R.id.buttonShowOnMapTV);
                        if (buttonShowOnMapText != null) {
                            buttonShowOnMapText.setText(getResources().getString(R.string.partner_on_map_2));
                        }
                    } else if ((node.getType() != null) && (node.getType().equals(IHotelNode.NODE_TYPE.INFO.name()))
                            && (node.getLat() != 0) && (node.getLng() != 0)) {
                        isRegistered = true;
                    }
                } else {
                    isRegistered = true;
                }
                if (node.getName() != null) {
                    getTitleView().setText(node.getName());
                    // DETAIL layouts set the title and then clear it again, keeping the toolbar
                    // empty while still running updateTitleSize.
                    if ((layoutMode == 1) || (layoutMode == 2)) {
                        getTitleView().setText("");
                    }
                    updateTitleSize();
                }
                // The image strip inflates one item per image, with the item layout chosen by
                // mode. Each image's mobile path is cut to its file name and resolved through a
                // media map, falling back to "node/1/<nodeId>/<name>".
                if (AppData.getInstance().checkNodeImage(node)) {
                    if (imagesScrollView != null) {
                        imagesScrollView.setVisibility(View.VISIBLE);
                    }
                    int i = 0;
                    for (final String[] value : imageList) {
                        View image_list_item = null;
                        if (layoutMode == 0) {
                            image_list_item = LayoutInflater.from(this).inflate(
                                    R.layout.hotel_info_image_list_item, null
                            );
                        } else if ((layoutMode == 1) || (layoutMode == 2)) {
                            image_list_item = LayoutInflater.from(this).inflate(
                                    R.layout.hotel_info_image_list_item_p, null
                            );
                        } else if (layoutMode == -1) {
                            image_list_item = LayoutInflater.from(this).inflate(
                                    R.layout.poi_image_list_item_mgc, null
                            );
                        }
                        if (image_list_item == null) {
                            continue;
                        }
                        View frameView;
                        TextView infoText;
                        ImageView image;
                        // The MGC layout consults only the city map. The zoom icon is a square of
                        // twice slider_image_height_2, inset 8 dp from the right (16 dp on size
                        // class 2).
                        if ((layoutMode == -1) && (isMgcLayout) && (imagesList != null)) {
                            String imageName = value[AppData.ImageFilter.MOBILE.ordinal()];
                            int mgcPos = imageName.lastIndexOf('/');
                            if ((mgcPos >= 0) && (imageName.length() > mgcPos + 1)) {
                                imageName = imageName.substring(mgcPos + 1);
                            }
                            String image111 = null;
                            final AppDataContainer container1 =
                                    AppData.getInstance().getContainer();
                            if (container1 != null) {
                                if (container1.cityMediaUrls != null) {
                                    if (container1.cityMediaUrls.containsKey(imageName)) {
                                        image111 = container1.cityMediaUrls.get(imageName) + imageName;
                                    }
                                }
                            }
                            if (image111 == null) {
                                image111 = "node/1/" + node.getId() + "/" + imageName;
                            }
                            final ImageView zoomIconS =
                                    image_list_item.findViewById(R.id.zoomIcon);
                            final int defaultImageHeight = ((int) (getResources().getDimension(
                                    R.dimen.slider_image_height_2))) * 2;
                            FrameLayout.LayoutParams parms =
                                    new FrameLayout.LayoutParams(
                                            defaultImageHeight, defaultImageHeight);
                            int rightMargin = (int) (8 * AGActionBarActivity.displayMetrics.density);
                            if (AGActionBarActivity.deviceSizeClass == 2) {
                                rightMargin = (int) (16 * AGActionBarActivity.displayMetrics.density);
                            }
                            parms.rightMargin = rightMargin;
                            parms.gravity = Gravity.END | Gravity.BOTTOM;
                            zoomIconS.setScaleType(ImageView.ScaleType.FIT_XY);
                            zoomIconS.setLayoutParams(parms);
                            final ImageView infoIcon = image_list_item.findViewById(R.id.infoIcon);
                            // When the image has info text, an info icon 1.4 times
                            // slider_image_height_2 in size sits left of the zoom icon. Example: a
                            // right margin of 24 px and a zoom icon of 60 px place it 108 px from
                            // the right edge.
                            final String info111 = AppData.getInstance().getImageInfoByName(image111);
                            if ((infoIcon != null) && (info111 != null)) {
                                infoIcon.setVisibility(View.VISIBLE);
                                final int iconSize = (int) (1.4f * (getResources().getDimension(
                                        R.dimen.slider_image_height_2)));
                                parms = new FrameLayout.LayoutParams(iconSize, iconSize);
                                parms.rightMargin = rightMargin * 2 + defaultImageHeight;
                                parms.bottomMargin = (int) (0.22f * iconSize);
                                parms.gravity = Gravity.END | Gravity.BOTTOM;
                                infoIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                                infoIcon.setLayoutParams(parms);
                                infoIcon.setOnClickListener(new ImageInfoClickListener(this, info111));
                            }
                            image = image_list_item.findViewById(R.id.picture);
                            // A single portrait image spans the screen width, and the strip, its
                            // list and the frame are resized to match. With several portrait
                            // images, each gets the full width plus a bottom shadow.
                            if ((imageList.size() == 1) && (getResources()
                                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                            ) {
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                imagesScrollView.setLayoutParams(params);
                                imagesList.setLayoutParams(new FrameLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                ));
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                frameView = image_list_item.findViewById(R.id.pictureFL);
                                frameView.setPadding(0, 0, 0, 0);
                                frameView.setLayoutParams(params1);
                                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        (int) getResources().getDimension(
                                                R.dimen.slider_image_height_3)
                                );
                                params2.bottomMargin = (int) getResources().getDimension(
                                        R.dimen.slider_image_height_2
                                );
                                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                image.setLayoutParams(params2);
                            } else if ((imageList.size() > 1) && (getResources()
                                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                            ) {
                                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        (int) getResources().getDimension(
                                                R.dimen.slider_image_height_3)
                                );
                                params2.bottomMargin = (int) getResources().getDimension(
                                        R.dimen.slider_image_height_2
                                );
                                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                image.setLayoutParams(params2);
                                final ImageView shadow = image_list_item.findViewById(R.id.shadow_IV);
                                if (shadow != null) {
                                    FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                                            AGActionBarActivity.displayMetrics.widthPixels,
                                            (int) (100 * AGActionBarActivity.displayMetrics.density)
                                    );
                                    params3.gravity = Gravity.BOTTOM;
                                    params3.bottomMargin = (int) getResources().getDimension(
                                            R.dimen.slider_image_height_2
                                    );
                                    shadow.setAdjustViewBounds(true);
                                    shadow.setLayoutParams(params3);
                                    shadow.setVisibility(View.VISIBLE);
                                }
                            }
                            image.setImageDrawable(AppData.getInstance().getImageByName(image111, image));
                            // shareImageView ends up holding the last strip image built.
                            if (shareWithDpt) {
                                shareImageView = image;
                            }
                            image.setClickable(true);
                            image.setFocusable(true);
                            image.setForeground(PlaceholderDrawable.getDrawable(
                                    AGApplication.getInstance().getResources(), R.drawable.ripple_effect_4));
                            zoomIconS.setClickable(true);
                            zoomIconS.setFocusable(true);
                            zoomIconS.setForeground(PlaceholderDrawable.getDrawable(
                                    AGApplication.getInstance().getResources(), R.drawable.ripple_effect_5));
                            // Tapping the picture or the zoom icon passes the item's index i to
                            // the listeners. i counts only items that were actually built.
                            image.setOnClickListener(new InfoItemClickListener(this, i));
                            zoomIconS.setOnClickListener(new ActionClickListener(this, i, 0));
                            ++i;
                        } else {
                            frameView = image_list_item.findViewById(R.id.hotelInfoPictureFL);
                            infoText = image_list_item.findViewById(R.id.information);
                            image = image_list_item.findViewById(R.id.hotelInfoPicture);
                            // DETAIL layouts stretch each item to the strip height, hide the zoom
                            // icon and crop images. A single portrait image gets the full screen
                            // width.
                            if ((layoutMode == 1) || (layoutMode == 2)) {
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                image_list_item.setPadding(0, 0, 0, 0);
                                image_list_item.setLayoutParams(imageParams);
                                ImageView zoomIconP = image_list_item.findViewById(R.id.zoomIcon);
                                if (zoomIconP != null) {
                                    zoomIconP.setVisibility(View.GONE);
                                }
                                imageParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                frameView.setPadding(0, 0, 0, 0);
                                frameView.setLayoutParams(imageParams);
                                image.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                if ((imageList.size() == 1) && (getResources()
                                        .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                ) {
                                    image.getLayoutParams().width = AGActionBarActivity.displayMetrics.widthPixels;
                                }
                                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                                imageParams.weight = 1;
                            }
                            // Phones in portrait showing a single image in mode 0 get a full-width
                            // strip, and the image is scaled to fill its box.
                            if (
                                    (AGActionBarActivity.deviceSizeClass == 0)
                                            && (imageList.size() == 1)
                                            && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                            && (layoutMode == 0)
                                            && (imagesList != null)
                            ) {
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                if (imagesScrollView != null) {
                                    imagesScrollView.setLayoutParams(params);
                                }
                                imagesList.setLayoutParams(new FrameLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                ));
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                frameView.setPadding(0, 0, 0, 0);
                                frameView.setLayoutParams(params1);
                                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                                        AGActionBarActivity.displayMetrics.widthPixels,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                image.setScaleType(ImageView.ScaleType.FIT_XY);
                                image.setLayoutParams(params2);
                            }
                            String imageName = value[AppData.ImageFilter.MOBILE.ordinal()];
                            int toUsePos = imageName.lastIndexOf('/');
                            if ((toUsePos >= 0) && (imageName.length() > toUsePos + 1)) {
                                imageName = imageName.substring(toUsePos + 1);
                            }
                            String image111 = null;
                            final AppDataContainer container1 = AppData.getInstance().getContainer();
                            if (container1 != null) {
                                if (isHotelOwner) {
                                    if (container1.hotelMediaUrls != null) {
                                        if (container1.hotelMediaUrls.containsKey(imageName)) {
                                            image111 = container1.hotelMediaUrls.get(imageName) + imageName;
                                        }
                                    }
                                } else {
                                    if (container1.cityMediaUrls != null) {
                                        if (container1.cityMediaUrls.containsKey(imageName)) {
                                            image111 = container1.cityMediaUrls.get(imageName) + imageName;
                                        }
                                    }
                                }
                            }
                            if (image111 == null) {
                                image111 = "node/1/" + node.getId() + "/" + imageName;
                            }
                            image.setImageDrawable(AppData.getInstance().getImageByName(image111, image));
                            if (shareWithDpt) {
                                shareImageView = image;
                            }
                            final String info111 = AppData.getInstance().getImageInfoByName(image111);
                            // The info label appears only when the image has info text, and
                            // tapping it shows that text.
                            if ((infoText != null) && (info111 != null)) {
                                infoText.setVisibility(View.VISIBLE);
                                infoText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        ActionUtils.showInfo(HotelInfoInformationActivity.this, info111);
                                    }
                                });
                                if (AGActionBarActivity.deviceSizeClass > 0) {
                                    infoText.setTextSize(20);
                                }
                                if ((layoutMode == 1) || (layoutMode == 2)) {
                                    // In DETAIL layouts the info label sits 60 dp down and 14 dp
                                    // in from the right, or 90 dp and 26 dp on larger devices.
                                    int topMargin = (int) (60.0f * AGActionBarActivity.displayMetrics.density);
                                    int rightMargin = (int) (14.0f * AGActionBarActivity.displayMetrics.density);
                                    if (AGActionBarActivity.deviceSizeClass > 0) {
                                        topMargin = (int) (90.0f * AGActionBarActivity.displayMetrics.density);
                                        rightMargin = (int) (26.0f * AGActionBarActivity.displayMetrics.density);
                                    }
                                    final ViewGroup.LayoutParams paramsTmp = infoText.getLayoutParams();
                                    if (paramsTmp instanceof ViewGroup.MarginLayoutParams) {
                                        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paramsTmp;
                                        params.leftMargin = 0;
                                        params.topMargin = topMargin;
                                        params.rightMargin = rightMargin;
                                        params.bottomMargin = 0;
                                    }
                                }
                            }
                            // A copy of i for the listener. A tap reopens this activity as an
                            // image gallery starting at that index.
                            final int next = i;
                            frameView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    openImagesGallery(next);
                                }
                            });
                            // In DETAIL1 the thumb variant of the first image becomes the page
                            // background: "-mobile" and "-tablet" are both replaced by "-thumb".
                            if ((layoutMode == 1) && (i == 0)) {
                                final String imgUrlBg = image111.replace("-mobile", "-thumb").replace("-tablet", "-thumb");
                                final ImageView bgImage = (ImageView) findViewById(R.id.activityBackground);
                                if (bgImage != null) {
                                    bgImage.setImageDrawable(
                                            AppData.getInstance().getImageByName(imgUrlBg, bgImage));
                                }
                            }
                            ++i;
                        }
                        if (imagesList != null) {
                            imagesList.addView(image_list_item);
                        }
                    }
                    // With several images in MGC, there is one dot per image and the first is
                    // tinted red. The scroll listener maps scrollX to a page as (scrollX + 20) /
                    // screenWidth: on a 1080 px screen, 1070 already counts as page 1 while 1050
                    // stays page 0. Only the old dot and the new dot are recolored.
                    if (isMgcLayout && (dotsLayout != null) && (imageList.size() > 1)) {
                        dotsLayout.setVisibility(View.VISIBLE);
                        float dotSizeDefault = getResources().getDimension(
                                R.dimen.slider_image_height_2);
                        dotsLayout.setPadding(0, 0, 0, (int) (dotSizeDefault * 1.3f));
                        dotsLayout.removeAllViews();
                        // Each dot is 60% of slider_image_height_2, and the row gets 1.3 times
                        // that dimension as bottom padding.
                        dotSizeDefault *= 0.6f;
                        final int dotSize = (int) dotSizeDefault;
                        for (int dotIndex = 0; dotIndex < imageList.size(); ++dotIndex) {
                            final ImageView imageDot = new ImageView(this);
                            imageDot.setImageResource(R.drawable.inactive_dot);
                            imageDot.setLayoutParams(new LinearLayout.LayoutParams(dotSize, dotSize));
                            imageDot.setTag("" + dotIndex);
                            dotsLayout.addView(imageDot, dotIndex);
                        }
                        dotsLayout.requestLayout();
                        final int screenWidth = AGActionBarActivity.displayMetrics.widthPixels;
                        ((ImageView) dotsLayout.getChildAt(0)).setColorFilter(Color.argb(255, 220, 56, 65));
                        imagesScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                            public int currentDot = 0;

                            @Override
                            public void onScrollChanged() {
                                final int currentPage = (imagesScrollView.getScrollX() + 20) / screenWidth;
                                if (currentPage != currentDot) {
                                    if ((currentDot > -1) && (currentDot < dotsLayout.getChildCount())) {
                                        ((ImageView) dotsLayout.getChildAt(currentDot)).setColorFilter(Color.argb(255, 255, 255, 255));
                                    }
                                    if ((currentPage > -1) && (currentPage < dotsLayout.getChildCount())) {
                                        ((ImageView) dotsLayout.getChildAt(currentPage)).setColorFilter(Color.argb(255, 220, 56, 65));
                                    }
                                }
                                currentDot = currentPage;
                            }
                        });
                    }
                }
            } else {
                // A node with neither a description nor a quiz closes this screen and, if it has
                // images, opens the gallery at the first one instead.
                finish();
                if (!imageList.isEmpty()) {
                    openImagesGallery(0);
                }
            }

            if (isRegistered) {
                // The map button is made visible and positioned by adjustShowOnMapButton.
                final CardView showOnMapCard = (CardView) findViewById(R.id.buttonShowOnMapCV);
                if (showOnMapCard != null) {
                    showOnMapCard.setVisibility(View.VISIBLE);
                    adjustShowOnMapButton();
                }
            }
            attachments = node.getAttachments();
            // Attachments appear as a horizontal list, except for city content while offline in a
            // city whose view mode is missing or "online".
            if ((attachments != null) && (!attachments.isEmpty()) && (attachmentsView != null)) {
                final Map<String, String> citiesViewMode =
                        AppPreferences.getInstance().getStringMap("citiesViewMode");
                final String cityId = AppPreferences.getInstance().getDestinationId();
                if (!(
                        (!isHotelOwner)
                                && (!NetworkUtils.isNetworkAvailable())
                                && ((citiesViewMode.get(cityId) == null)
                                || (Objects.requireNonNull(citiesViewMode.get(cityId)).equals("online")))
                )) {
                    attachmentsView.setVisibility(View.VISIBLE);
                    attachmentsView.setLayoutManager(new LinearLayoutManager(this,
                            LinearLayoutManager.HORIZONTAL,
                            false)
                    );
                    node.getId();
                    attachmentsView.setAdapter(new HotelImageAdapter(this, attachments, isHotelOwner));
                }
            }
            // The node's first snapshot becomes the video thumbnail. Its name is resolved through
            // the city map, then the hotel map, then the node path. The cast expects the node to
            // be a NodeDocWrapper.
            final List<String[]> snapshots = ((NodeDocWrapper) node).getSnapshots();
            if ((snapshots != null) && (snapshots.size() > 0) && (snapshots.get(0) != null) && (snapshots.get(0).length > 0)) {
                try {
                    String bgImgUrl = null;
                    final AppDataContainer container = AppData.getInstance().getContainer();
                    if (container != null) {
                        if (container.cityMediaUrls != null) {
                            if (container.cityMediaUrls.containsKey(snapshots.get(0)[0])) {
                                bgImgUrl = container.cityMediaUrls.get(snapshots.get(0)[0]) + snapshots.get(0)[0];
                            }
                        }
                        if (bgImgUrl == null) {
                            if (container.hotelMediaUrls != null) {
                                if (container.hotelMediaUrls.containsKey(snapshots.get(0)[0])) {
                                    bgImgUrl = container.hotelMediaUrls.get(snapshots.get(0)[0]) + snapshots.get(0)[0];
                                }
                            }
                        }
                    }

                    if (bgImgUrl == null) {
                        bgImgUrl = "node/1/" + nodeId + "/" + snapshots.get(0)[0];
                    }

                    if (videoImage != null) {
                        videoImage.setVisibility(View.VISIBLE);
                        videoImage.setImageDrawable(AppData.getInstance().getImageByName(
                                bgImgUrl, videoImage));
                    }
                } catch (final Exception ex) {
                    Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
                }
            }
            final CardView checkYourselfCard =
                    (CardView) findViewById(R.id.check_yourself_CV);
            // The quiz card is shown whenever the node has a non-empty list of profile questions.
            final List<Question> userProfile = node.getUserProfile();
            if ((userProfile != null) && (!userProfile.isEmpty()) &&
                    (checkYourselfCard != null)
            ) {
                checkYourselfCard.setVisibility(View.VISIBLE);
            }
        }
        if (nodeScrollView != null) {
            // Keeps the text scrolled to the top after each layout pass.
            setListenerToRootView();
        }
    }

    /**
     * Opens attachment number value, given as text ("2" is the third), in a new instance titled
     * with that attachment's name. isPlaying keeps onPause from touching the music.
     */
    @Override
    public final void openNotification(final View view, final String value) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("nodeId", node.getId());
        params.put("documentNumber", value);
        params.put("activityTitle", attachments.get(Integer.parseInt(value)).getName());
        isPlaying = true;
        openActivity(".hotels.HotelInfoInformationActivity", params);
    }

    /**
     * Removes the text view, stores "node:<id>" as the last page, stops polling, closes the
     * renderer and unbinds the music service. The download thread is not involved, so a running
     * download still completes and updates the shared counter.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if ((webContainer != null) && (infoTextView != null)) {
            webContainer.removeAllViews();
        }
        if (node != null) {
            AppPreferences.instance.setLastPageId("node:" + node.getId());
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        unbindMusicService();
    }

    /**
     * Setting userScrolled stops the slideshow. A configuration change returns early. An isPlaying
     * flag set before opening another screen is consumed here and skips the rest. Otherwise, with
     * background music playing for a hotel that has a play option and audio files on the "poi"
     * item, the music is toggled.
     */
    @Override
    public final void onPause() {
        super.onPause();
        userScrolled = true;
        if (isChangingConfigurations()) {
            return;
        }
        if (isPlaying) {
            isPlaying = false;
            return;
        }
        if (
                (AppData.getInstance().isBackroundMusicPlaying()) &&
                        (BackgroundMusicController.getInstance().isActive()) &&
                        (AppPreferences.instance.hasHotelId()) &&
                        (AppData.getInstance().getHotelDAO() != null) &&
                        (AppData.getInstance().isShowPlay())
        ) {
            final PoiItem item = AppData.getInstance().getPoiById("poi");
            if ((item != null) && (!item.getAudioFiles().isEmpty())) {
                toggleBackgroundMusic();
            }
        }
    }

    /**
     * Request codes 4 to 7 come from saveImageToGallery(View), shareImage(View), shareHotel and
     * sharePdf. A grant reruns the action; a denial or an empty result shows a toast. Any other
     * code does nothing.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionDenied = false;
        switch (requestCode) {
            default:
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImageToGallery();
                } else {
                    permissionDenied = true;
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                } else {
                    permissionDenied = true;
                }
                break;
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareHotelContent();
                } else {
                    permissionDenied = true;
                }
                break;
            case 7:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sharePdfFile();
                } else {
                    permissionDenied = true;
                }
                break;
        }
        if (permissionDenied) {
            AGActionBarActivity.showToast(getResources().getString(R.string.no_permission));
        }
    }

    /**
     * Restores the image or page index that onSaveInstanceState stored.
     */
    @Override
    public final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentImageIndex = savedInstanceState.getInt("lastImageIndex", 0);
    }

    /**
     * Re-enables the slideshow and starts it through the main-thread handler; from then on
     * scrollImagesAnimated keeps posting itself.
     */
    @Override
    public final void onResume() {
        super.onResume();

        userScrolled = false;
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollImagesAnimated(HotelInfoInformationActivity.this);
            }
        });
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastImageIndex", currentImageIndex);
    }

    /**
     * Clears the link debounce id. For hotel content with push enabled and no stored choice for
     * this hotel, an online device subscribes at once if the hotel is on the must-push list;
     * otherwise the user is asked.
     */
    @Override
    public final void onStart() {
        super.onStart();
        lastClickedId = null;
        if (isHotelOwner) {
            if ((AppPreferences.instance.getHotelId() != null)
                    && (AppData.getInstance().getHotelDAO() != null)
                    && (AppData.getInstance().getHotelDAO().isPushEnabled())
                    && (isHotelOwner)
            ) {
                final String hotelId = AppPreferences.instance.getHotelId();
                if ((!AppPreferences.instance.getDisPushOwners().contains(hotelId)) &&
                        (!AppPreferences.instance.getEnPushOwners().contains(hotelId))) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        if (AppPreferences.instance.getMustBePushOwners().contains(hotelId)) {
                            FirebaseService.subscribe();
                        } else {
                            final String hotelName = AppPreferences.instance.getHotelName();
                            String title = getString(R.string.receive_notifications_question);
                            title = title + " " + hotelName;
                            final Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                                    this,
                                    "", title,
                                    getString(R.string.answer_yes),
                                    getString(R.string.answer_no),
                                    new PushEnableClickListener(this),
                                    new LogoutClickListener(this),
                                    R.layout.alert_dialog_3
                            );
                            dialog.show();
                        }
                    }
                }
            }
            // The visit is counted once per instance, while the stay timer restarts on every
            // onStart.
            if (node != null) {
                if (!visitCounted) {
                    visitCounted = true;
                    try {
                        PushHistoryDB.getInstance().insertOrUpdateVisitsCounter(
                                node.getId(), node.getType());
                    } catch (final Exception e) {
                        Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
                    }
                }
                stayStartTime = System.currentTimeMillis();
            }
        }
        // The music service is bound only once, and only when the text contains links.
        if (!isServiceBound) {
            if (hasLinks) {
                bindMusicService();
                isServiceBound = true;
            }
        }
    }

    /**
     * Adds the time since onStart and stores this stay in whole seconds, so 65,432 ms becomes 65.
     * stayStartTime is not reset here; the next onStart sets it again.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (isHotelOwner) {
            if ((stayStartTime > 0)) {
                final long duration = System.currentTimeMillis() - stayStartTime;
                if (duration > 0) {
                    totalStayTime += duration;
                    PushHistoryDB.getInstance().insertOrUpdateStayTime(node.getId(),
                            node.getType(), (int) (duration / 1000L));
                }
            }
        }
    }

    /**
     * Touch handler for the strip arrows, whose tags are "ipla" and "ipra". Holding an arrow
     * animates scrollX over 3 s towards -3000, or towards 3000 past the content width. Releasing
     * cancels the animation and leaves the strip where it stopped. The event is always consumed,
     * and MGC layouts ignore it.
     */
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        if (isMgcLayout) {
            return false;
        }
        final int action = event.getAction();
        userScrolled = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if ((!isTouchScrolling) && (imagesScrollView != null)) {
                    if (v.getTag().equals("ipla")) {
                        scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", -3000);
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    } else if (v.getTag().equals("ipra")) {
                        try {
                            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", imagesScrollView.getChildAt(0).getWidth() + 3000);
                        } catch (final Exception ignored) {
                            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", 3000);
                        }
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    }
                    isTouchScrolling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                v.invalidate();
                isTouchScrolling = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * One slideshow step, reposted on uiHandler until userScrolled is set or the layout is MGC.
     * Step 0 waits 300 ms and scrolls in 200 ms; later steps wait 7000 ms and scroll for 5000 ms
     * to the next child's left edge. Past the last child it scrolls back to 0. With 3 items, the
     * steps go to children 0, 1 and 2, then to 0 with scrollStep becoming 1.
     */
    public static void scrollImagesAnimated(final HotelInfoInformationActivity activity) {
        if (activity.userScrolled) {
            return;
        }
        if (activity.isMgcLayout) {
            return;
        }
        try {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    scrollImagesAnimated(activity);
                }
            };
            final long time = activity.scrollStep == 0 ? 300L : 7000L;
            // The next step is posted before this one does any work, so an exception below still
            // leaves the loop running.
            activity.uiHandler.postDelayed(r, time);
            if (activity.imagesScrollView != null) {
                final LinearLayout ll = (LinearLayout) activity.imagesScrollView.getChildAt(0);
                if (ll != null) {
                    final int count = ll.getChildCount();
                    if (activity.scrollStep >= count) {
                        activity.scrollAnimator = ObjectAnimator.ofInt(activity.imagesScrollView, "scrollX", 0);
                        activity.scrollStep = 0;
                    } else {
                        final View child = ll.getChildAt(activity.scrollStep);
                        activity.scrollAnimator = ObjectAnimator.ofInt(activity.imagesScrollView, "scrollX", child.getLeft());
                    }
                    activity.scrollAnimator.setDuration(activity.scrollStep == 0 ? 200 : 5000);
                    activity.scrollAnimator.start();
                    ++activity.scrollStep;
                }
            }
        } catch (final Exception ex) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
        }
    }

    /**
     * Returns the drawable's own bitmap when it has one, so callers must not recycle it. Any other
     * drawable is drawn into a new ARGB bitmap of its intrinsic size, or 1 × 1 when that size is
     * unknown.
     */
    public static Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Replaces every key by its text, in map order. Because "&amp;" comes first, a double-encoded
     * entity is decoded in two steps: "&amp;ouml;" becomes "&ouml;" and then "ö" through its own
     * key.
     */
    public final String replaceHtmlEntities(String str) {
        for (final String key : HTML_ENTITIES.keySet()) {
            final String entity = HTML_ENTITIES.get(key);
            Objects.requireNonNull(entity);
            str = str.replace(key, entity);
        }
        return str;
    }

    /**
     * True only for the node whose id is "informationassistant"; false without a node.
     */
    public final boolean isInformationAssistantNode() {
        if (node == null) {
            return false;
        }
        return "informationassistant".equals(node.getId());
    }

    /**
     * From API 30 no storage permission is asked for. Below that, WRITE_EXTERNAL_STORAGE is
     * requested with code 6, and the share resumes in onRequestPermissionsResult.
     */
    public void shareHotel(final View v) {
        try {
            if ((Build.VERSION.SDK_INT >= 30) ||
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            ) {
                shareHotelContent();
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 6);
            }
        } catch (final Exception e) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Writes the zoom view's image as a JPEG into a new MediaStore entry titled
     * "shared_image_<timestamp>" and offers that URI to a share chooser. The stream is closed in
     * finally, after the chooser has been started.
     */
    public final void shareImage() {
        if (imageView == null) {
            return;
        }
        OutputStream fOut = null;
        try {
            final Bitmap bmp = drawableToBitmap(imageView.getDrawable());
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "shared_image_" + BitmapDecoder.getTimestamp());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            final Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            fOut = getContentResolver().openOutputStream(uri);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_image_title));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent,
                    getString(R.string.share_with_others)));
        } catch (final Exception e) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    /**
     * Same permission step as shareHotel, with request code 5.
     */
    public void shareImage(final View v) {
        try {
            if ((Build.VERSION.SDK_INT >= 30) ||
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            ) {
                shareImage();
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 5);
            }
        } catch (final Exception e) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Same permission step, with request code 7.
     */
    public void sharePdf(final View v) {
        try {
            if ((Build.VERSION.SDK_INT >= 30) ||
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            ) {
                sharePdfFile();
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 7);
            }
        } catch (final Exception e) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Wraps the index: with 4 names, 4 becomes 0 and -1 becomes 3. The name is resolved only
     * through the hotel or city map; without a hit the previous image stays while the counter
     * still changes.
     */
    public final void updateImageAndPageLabel() {
        pageScrollOffset = 0;
        statisticsObjectRef = 0;

        if (currentImageIndex < imageNames.size()) {
            if (currentImageIndex < 0) {
                currentImageIndex = imageNames.size() - 1;
            }
        } else {
            currentImageIndex = 0;
        }
        String image = null;
        final AppDataContainer container = AppData.getInstance().getContainer();
        if (container != null) {
            if (isHotelOwner) {
                if (container.hotelMediaUrls != null) {
                    if (container.hotelMediaUrls.containsKey(imageNames.get(currentImageIndex))) {
                        image = container.hotelMediaUrls.get(imageNames.get(currentImageIndex)) + imageNames.get(currentImageIndex);
                    }
                }
            } else {
                if (container.cityMediaUrls != null) {
                    if (container.cityMediaUrls.containsKey(imageNames.get(currentImageIndex))) {
                        image = container.cityMediaUrls.get(imageNames.get(currentImageIndex)) + imageNames.get(currentImageIndex);
                    }
                }
            }
        }
        if (image != null) {
            if (imageView != null) {
                imageView.setImageDrawable(AppData.getInstance().getImageByName(image, imageView));
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(currentImageIndex + 1)
                .append(" / ")
                .append(imageNames.size());
        pageCounterText.setText(sb.toString());
        if (!isMgcLayout) {
            pageCounterText.setShadowLayer(10.0f, 5.0f, 5.0f,
                    getResources().getColor(R.color.color_black));
        }

        pageCounterText.invalidate();
    }

    /**
     * Shows one prev/next pair and one close button for a placement flag. Flag 1 shows the first
     * pair with close 2 (top-right), flag 2 the third pair with close 1 (bottom-right), and flag 3
     * the second pair with close 3 (top-left). Arrows change only with more than one entry, and
     * other flags change nothing.
     */
    public final void updateNavigationButtons(final int containerFlag) {
        if ((imageNames == null) || (imageNames.isEmpty())) {
            return;
        }
        switch (containerFlag) {
            case 1:
                if (imageNames.size() > 1) {
                    prevImageButton3.setVisibility(View.GONE);
                    nextImageButton3.setVisibility(View.GONE);

                    prevImageButton2.setVisibility(View.GONE);
                    nextImageButton2.setVisibility(View.GONE);

                    prevImageButton.setVisibility(View.VISIBLE);
                    nextImageButton.setVisibility(View.VISIBLE);
                }
                closePdfButton1.setVisibility(View.GONE);
                closePdfButton2.setVisibility(View.VISIBLE);
                closePdfButton3.setVisibility(View.GONE);
                break;
            case 2:
                if (imageNames.size() > 1) {
                    prevImageButton.setVisibility(View.GONE);
                    nextImageButton.setVisibility(View.GONE);

                    prevImageButton2.setVisibility(View.GONE);
                    nextImageButton2.setVisibility(View.GONE);

                    prevImageButton3.setVisibility(View.VISIBLE);
                    nextImageButton3.setVisibility(View.VISIBLE);
                }
                closePdfButton1.setVisibility(View.VISIBLE);
                closePdfButton2.setVisibility(View.GONE);
                closePdfButton3.setVisibility(View.GONE);
                break;
            case 3:
                if (imageNames.size() > 1) {
                    prevImageButton.setVisibility(View.GONE);
                    nextImageButton.setVisibility(View.GONE);

                    prevImageButton2.setVisibility(View.VISIBLE);
                    nextImageButton2.setVisibility(View.VISIBLE);

                    prevImageButton3.setVisibility(View.GONE);
                    nextImageButton3.setVisibility(View.GONE);
                }
                closePdfButton1.setVisibility(View.GONE);
                closePdfButton2.setVisibility(View.GONE);
                closePdfButton3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Compresses the shown image to a JPEG in the app's pictures folder (see getFile) and then
     * registers that file with MediaStore under its own name.
     */
    public final void saveImageToGallery() {
        if (imageView == null) {
            return;
        }
        OutputStream fOut = null;
        try {
            final Bitmap bmp = drawableToBitmap(imageView.getDrawable());
            final File externalImagesDirs = getFile();
            fOut = new FileOutputStream(externalImagesDirs);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            MediaStore.Images.Media.insertImage(getContentResolver(), externalImagesDirs.getAbsolutePath(), externalImagesDirs.getName(), externalImagesDirs.getName());
            AGActionBarActivity.showToast(getString(R.string.saved_to_gallery));
        } catch (final Exception e) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    /**
     * Same permission step, with request code 4.
     */
    public void saveImageToGallery(final View v) {
        try {
            if ((Build.VERSION.SDK_INT >= 30) ||
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            ) {
                saveImageToGallery();
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 4);
            }
        } catch (final Exception e) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * A file named "<current milliseconds>.jpg" in the first external pictures folder of the app.
     */
    public final File getFile() {
        final String name = "" + System.currentTimeMillis() + ".jpg";
        return new File(new ContextWrapper(AGApplication.appContext).getExternalFilesDirs(Environment.DIRECTORY_PICTURES)[0], name);
    }

    /**
     * Adds a global layout listener that posts a scroll to the top of the text after every layout
     * pass. The listener stays registered for the life of the view tree.
     */
    public final void setListenerToRootView() {
        try {
            getWindow().getDecorView().findViewById(android.R.id.content)
                    .getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (nodeScrollView != null) {
                        nodeScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                nodeScrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                    }
                }
            });
        } catch (final Exception e) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
        }
    }

    /**
     * Offline, a destination whose stored view mode is not "100" gets a network toast. LOCATION
     * nodes show the hotel on the map; inside the hotel's own city this happens only when
     * isRegistered. Map objects open FastMapActivity on their route with their POIs, and no route
     * or an unknown one gives a not-found toast.
     */
    public void showOnMapOrAnimation(final View view) {

        final String destId = AppPreferences.instance.getDestinationIdOrNull();
        final String hotelCityId = AppPreferences.instance.getHotelCityId();

        if (!NetworkUtils.isNetworkAvailable()) {
            final Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
            if (destId != null) {
                if (citiesViewMode.get(destId) == null) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
                if (!Objects.requireNonNull(citiesViewMode.get(destId)).equals("100")) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
        }
        isPlaying = true;

        if ((node.getType() != null) && (node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name()))) {
            if ((destId != null) && (destId.equals(hotelCityId))) {
                if (isRegistered) {
                    new BottomBarManager().showHotelOnMap(this);
                }
            } else {
                new BottomBarManager().showHotelOnMap(this);
            }
        } else if (mapObjects != null && !mapObjects.isEmpty()) {
            try {
                final ArrayList<String> poiList = new ArrayList<>();
                String routeId = null;
                for (final String mapObject : mapObjects) {
                    if (mapObject.startsWith("poi:")) {
                        poiList.add(mapObject.substring(4));
                    } else if (mapObject.startsWith("route:")) {
                        routeId = mapObject.substring(6);
                    }
                }
                if (routeId != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("poiList", poiList);
                    final Integer routeIntId = AppData.getInstance().getRoutesStringIdsToIntegers().get(routeId);
                    if ((routeIntId != null) && (routeIntId > 0)) {
                        params.put("key_route_id", routeIntId);
                        openActivity(".FastMapActivity", params);
                    } else {
                        AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
                    }
                } else {
                    AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
                }
            } catch (final Exception e) {
                Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            }
        } else if ((node.getType() != null) && (node.getType().equals(IHotelNode.NODE_TYPE.INFO.name()))
                && (!(Math.abs(node.getLat() - 0.0) < 0.0001)) && (isRegistered)
        ) {
            final double lat = node.getLat();
            final double lng = node.getLng();
            final String nodeId = node.getId();
            StatisticsObject statisticsObject = null;
            if (isHotelOwner) {
                statisticsObject = new StatisticsObject(lat, lng, nodeId);
            }
            // Offline, the point must also lie strictly inside the bounding box of the
            // destination's first map; a longitude exactly on the west edge is rejected.
            if (!NetworkUtils.isNetworkAvailable()) {
                final String cityId = AppPreferences.instance.getDestinationId();
                final Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
                if (citiesViewMode.get(cityId) == null) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
                if (!Objects.requireNonNull(citiesViewMode.get(cityId)).equals("100")
                        || AppData.getInstance().getDestination() == null) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
                final List<MapArea> listOfMaps = AppData.getInstance().getDestination().getMaps();
                if (listOfMaps == null || listOfMaps.size() == 0 || listOfMaps.get(0) == null) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
                final BoundingBox boundingBox = listOfMaps.get(0).getBoundingBox();
                if (boundingBox == null) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
                if (!(lng < boundingBox.getEast() && lng > boundingBox.getWest() && lat < boundingBox.getNorth() && lat > boundingBox.getSouth())) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.point_is_outside_city));
                    return;
                }
            }
            final ArrayList<String> start = new ArrayList<>();
            start.add(node.getId());
            final Bundle extras = new Bundle();
            extras.putInt("key_route_id", 0);
            if (statisticsObject != null) {
                extras.putParcelable("statistics_object", statisticsObject);
            }
            extras.putStringArrayList("nodeList", start);
            final Intent intent = new Intent(this, FastMapActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Renders page currentImageIndex into the zoom view and updates the counter. Small pages are
     * enlarged: a longest side under 1600 scales by 3, under 2500 by 2, else by 1, so a 612 × 792
     * page becomes 1836 × 2376 pixels. Returns false without a renderer, on out of memory (with a
     * toast) or on other errors. Callers show the share controls only on true.
     */
    public final boolean renderCurrentPdfPage() {
        if (pdfRenderer == null) {
            return false;
        }
        // openPage needs an index within the page count; updatePdf wraps the index before calling.
        final PdfRenderer.Page page = pdfRenderer.openPage(currentImageIndex);
        final int width = page.getWidth();
        final int height = page.getHeight();
        float scale = 1f;
        final Bitmap bitmap = Bitmap.createBitmap(
                (int) (1.0f * width), (int) (1.0f * height), Bitmap.Config.ARGB_8888
        );
        try {
            final int max = Math.max(width, height);
            if (max < 1600) {
                scale = 3f;
            } else if (max < 2500) {
                scale = 2f;
            }
            final Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            final Bitmap scaledBitmap;
            try {
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
            } catch (final OutOfMemoryError error) {
                bitmap.recycle();
                page.close();
                AGActionBarActivity.showToast(getResources().getString(R.string.insufficient_memory));
                return false;
            }
            final Canvas canvas = new Canvas(scaledBitmap);
            // The page is drawn over a white fill, so transparent areas of the page show as white.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
            page.render(scaledBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            if (imageView != null) {
                imageView.setImageBitmap(scaledBitmap);
            }
            page.close();
            final String pagesLabel = (currentImageIndex + 1) + " / " +
                    pdfRenderer.getPageCount();
            pageCounterText.setText(pagesLabel);
            if (!isMgcLayout) {
                pageCounterText.setShadowLayer(10.0f, 5.0f, 5.0f,
                        getResources().getColor(R.color.color_black));
            }

            pageCounterText.invalidate();
            return true;
        } catch (final Exception ex) {
            Logger.error("HotelInfoInformationActivity", "Exception!!!", ex);
            return false;
        }
    }

    /**
     * Wraps the page index: with 5 pages, 5 becomes 0 and -1 becomes 4. It then renders that page.
     */
    public final void updatePdf() {
        if (pdfRenderer == null) {
            return;
        }
        pageScrollOffset = 0;
        statisticsObjectRef = 0;
        if (currentImageIndex >= pdfRenderer.getPageCount()) {
            currentImageIndex = 0;
        } else if (currentImageIndex < 0) {
            currentImageIndex = pdfRenderer.getPageCount() - 1;
        }
        renderCurrentPdfPage();
    }

    /**
     * Starts a one-second Timer, unless one is already running, that reads the shared counter on
     * the UI thread and shows "<n>%". A missing counter is created at 0. At 100 the timer stops,
     * and the file in RESTImageCache is opened the same way as a local PDF.
     */
    public final void getPdfLoadProgress(final String pdfName) {
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    HotelInfoInformationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int p = 0;
                            AtomicInteger loadedProgress =
                                    AppData.getInstance().getLoadedPdfProgress(pdfName);
                            if (loadedProgress != null) {
                                p = loadedProgress.get();
                            } else {
                                loadedProgress = new AtomicInteger(0);
                                AppData.getInstance().setLoadedPdfProgress(pdfName, loadedProgress);
                            }
                            final String pl = String.format(getString(R.string.loaded_percent),
                                    "" + p);
                            if (pdfProgressText != null) {
                                pdfProgressText.setText(pl + "%");
                                pdfProgressText.invalidate();
                            }
                            if (p >= 100) {
                                if (progressTimer != null) {
                                    progressTimer.cancel();
                                    progressTimer = null;
                                    if (pdfProgressText != null) {
                                        pdfProgressText.setVisibility(View.GONE);
                                    }
                                    try {
                                        final String pdfPath = NetworkUtils.getStoragePath() +
                                                File.separator + "RESTImageCache" + File.separator + pdfName;
                                        final File pdfFile = new File(pdfPath);
                                        pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
                                        if (renderCurrentPdfPage()) {
                                            final View saveAndShare = findViewById(R.id.saveAndShare_LL);
                                            saveAndShare.setVisibility(View.VISIBLE);
                                            ((CardView) findViewById(R.id.saveToGallery_CV)).setVisibility(View.GONE);
                                            ((CardView) findViewById(R.id.shareImage_CV)).setVisibility(View.GONE);
                                            ((CardView) findViewById(R.id.sharePdf_CV)).setVisibility(View.VISIBLE);
                                            pdfFilePath = pdfPath;
                                            if ((AGActionBarActivity.deviceSizeClass == 0) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                                                RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                saveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                                saveParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                                final float density = AGActionBarActivity.displayMetrics.density;
                                                saveParams.setMargins((int) (density * 12.0f), (int) (density * 12.0f), (int) (density * 12.0f), (int) (density * 12.0f));
                                                saveAndShare.setLayoutParams(saveParams);
                                            }
                                        }
                                    } catch (final Exception e) {
                                        Logger.error("HotelInfoInformationActivity", "Exception!!!", e);
                                    }
                                }
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Opens a new instance over the node's own images, starting at index. isPlaying keeps this
     * screen's onPause from toggling the music.
     */
    public final void openImagesGallery(final int index) {
        final Intent intent_ = new Intent(this, HotelInfoInformationActivity.class);
        final Bundle bundle_ = new Bundle();
        bundle_.putString("nodeId", node.getId());
        bundle_.putInt("node_image_index", index);
        bundle_.putString("documentNumber", "images_from_node");
        bundle_.putString("activityTitle", node.getName());
        intent_.putExtras(bundle_);
        isPlaying = true;
        startActivity(intent_);
    }

    static {
        // Single- and double-encoded forms map to the same character. The typographic quotes and
        // the en dash become plain ASCII characters, and a non-breaking space becomes an ordinary
        // space.
        HTML_ENTITIES = new LinkedHashMap<String, String>() {
            {
                put("&amp;", "&");
                put("&Auml;", "Ä");
                put("&auml;", "ä");
                put("&Ouml;", "Ö");
                put("&ouml;", "ö");
                put("&Otilde;", "Õ");
                put("&otilde;", "õ");
                put("&Ocirc;", "Ô");
                put("&ocirc;", "ô");
                put("&Uuml;", "Ü");
                put("&uuml;", "ü");
                put("&ndash;", "-");
                put("&szlig;", "ß");
                put("&nbsp;", " ");
                put("&lsquo;", "'");
                put("&rsquo;", "'");
                put("&lt;", "<");
                put("&gt;", ">");
                put("&amp;Auml;", "Ä");
                put("&amp;auml;", "ä");
                put("&amp;Ouml;", "Ö");
                put("&amp;ouml;", "ö");
                put("&amp;Otilde;", "Õ");
                put("&amp;otilde;", "õ");
                put("&amp;Ocirc;", "Ô");
                put("&amp;ocirc;", "ô");
                put("&amp;Uuml;", "Ü");
                put("&amp;uuml;", "ü");
                put("&amp;ndash;", "-");
                put("&amp;szlig;", "ß");
                put("&amp;nbsp;", " ");
                put("&amp;lsquo;", "'");
                put("&amp;rsquo;", "'");
                put("&amp;lt;", "<");
                put("&amp;gt;", ">");
            }
        };
    }
}
