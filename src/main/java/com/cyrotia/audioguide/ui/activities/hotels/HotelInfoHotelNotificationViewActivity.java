/*
 * Screen that shows one stored push notification, found by its push id in the history database, in
 * one of three modes chosen in onCreate: a zoomable image gallery, a PDF attachment viewer, or the
 * default HTML text view with an image strip and attachment thumbnails. Opening it marks the
 * history row read, removes the pending entry from preferences and cancels the system
 * notification. A PDF attachment is downloaded on a HandlerThread into a '_' file and renamed once
 * read to the end. Meanwhile a one-second Timer on the UI thread reads the shared progress counter
 * in AppData and opens the file with PdfRenderer when it reaches 100. imageIndex is the one cursor
 * for both gallery images and PDF pages; the arrow buttons move it and showCurrentImage or
 * updatePdf wrap it. Share and save actions ask for the storage permission below Android 11 and
 * resume in onRequestPermissionsResult by request code.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbar;
import com.cyrotia.model.Notification;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import adapters.HotelAttachmentsAdapter;
import dialogs.DialogFactory;
import app.hotels.filter.HistoryNotificationItem;
import utils.BitmapDecoder;
import app.ui.listeners.InternalLinkMovementMethod;
import app.listeners.DrawableProvider;
import logging.Logger;
import utils.NetworkUtils;
import app.prefs.AppPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the touch listener for the image-strip scroll arrows, the drawable provider through
 * getDrawable2, and openNotification, which starts a further instance of this screen for one
 * document of the same notification.
 */
public class HotelInfoHotelNotificationViewActivity extends AGActionBarActivity implements OnChatItemClickListener, View.OnTouchListener, DrawableProvider {

    /**
     * Maps entity names to characters. Each entity also appears in a double-escaped "&amp;name;"
     * form for text that was escaped twice. replaceHtmlEntities applies these as plain string
     * replacements, not through an HTML parser.
     */
    public static final HashMap<String, String> HTML_ENTITIES = new LinkedHashMap<String, String>() {{
        // Being first, this pair turns '&amp;ouml;' into '&ouml;' before the '&ouml;' pair is
        // applied, which then yields 'ö'; the same holds for every double-escaped form.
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
        put("&lsquo;", "\'");
        put("&rsquo;", "\'");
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
        put("&amp;lsquo;", "\'");
        put("&amp;rsquo;", "\'");
        put("&amp;lt;", "<");
        put("&amp;gt;", ">");
    }};

    /**
     * Uptime in milliseconds of the last accepted openNotification call; it stays 0 until the
     * first one, and openNotification drops calls that come within 2000 ms of it.
     */
    public long lastClickTime4;
    /**
     * Node built in onCreate from the notification's title and description, typed NEWS and keyed
     * by the push id; that id also keys the system notification that is cancelled and becomes the
     * link source id of the movement method.
     */
    public Node newsNode;
    public FrameLayout webContainer;
    public HorizontalScrollView imagesScrollView;
    /**
     * Image URLs for the gallery and the image strip. onCreate replaces this list with the
     * intent's imagesList, or else with a copy of the notification's images. It is null when
     * neither source has any.
     */
    public ArrayList imageUrls = new ArrayList<String>();
    public String ownerId;
    /**
     * Three prev/next arrow pairs: updateArrowVisibility shows one pair at a time, chosen by its
     * type argument, while updatePdfArrowVisibility sets all six to the same visibility.
     */
    public ImageView nextImageButton, prevImageButton, nextImageButton2, prevImageButton2, nextImageButton3, prevImageButton3;
    public ScrollView imageScrollView;
    /**
     * Zero-based cursor shared by the gallery and the PDF viewer: the shown image index, or the
     * page index while pdfRenderer is set. It starts from the node_image_index extra, and a saved
     * lastImageIndex overrides that.
     */
    public int imageIndex = 0;
    /**
     * Set in onCreate when the raw description contains a web address, hashtag or mention; onStart
     * binds the music service only when this is true.
     */
    public boolean hasLinks;
    public String pushId;
    public TouchImageView2 zoomImageView;
    public TextView pageNumberView;
    /**
     * Open only while a PDF is shown; renderPdfPage draws from it and onDestroy closes it. While
     * it is set, the arrow buttons page through the PDF instead of the image list.
     */
    public PdfRenderer pdfRenderer;
    public TextView contentTextView;
    /**
     * cache path of the currently shown PDF
     */
    public String sharePdfPath;
    /**
     * This activity, held so that the handler on the download thread can reach runOnUiThread and
     * build the low-space dialog.
     */
    public HotelInfoHotelNotificationViewActivity selfActivity;
    /**
     * Polls the download progress once per second. getPdfLoadProgress creates it only when this is
     * null, so at most one poll runs. It is cancelled and cleared at 100, on too little free
     * space, or in onDestroy.
     */
    public Timer pdfProgressTimer;
    public TextView pdfProgressView;
    /**
     * Scroll of the image strip, started when an arrow is pressed and cancelled when it is
     * released.
     */
    public ObjectAnimator scrollAnimator;
    public int pageOffsetX;
    public int pageOffsetY;
    public View unsubscribeLayout;
    /**
     * Handler on the download HandlerThread; it runs the download Runnable and receives message 4
     * when free space is too low.
     */
    public Handler progressHandler = null;
    /**
     * Full attachment URLs from the notification; a numeric documentNumber is the index into this
     * list.
     */
    public List<String> attachmentUrls;

    @SuppressLint("InflateParams")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so that onStart binds the service at most once per instance, and only when
        // the description turns out to have links.
        isServiceBound = false;
        isLoading = false;
        //extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String documentNumber = extras.getString("documentNumber");//attachment index or "images_from_node"
            imageIndex = extras.getInt("node_image_index", 0);
            // Only the value 1 adds the next button, which behaves like the back key and returns
            // to whatever opened this screen.
            int buttonsCount = extras.getInt("button_code", 0);
            ownerId = extras.getString("owner_id");
            pushId = extras.getString("push_id");
            if (pushId == null) {
                return;
            }
            PushHistoryDB pushHistoryDB = PushHistoryDB.getInstance();
            HistoryNotificationItem item;
            // The history row is read under FirebaseService.lock, the same lock taken below around
            // the preference removal and the history update.
            synchronized (FirebaseService.lock) {
                item = pushHistoryDB.getHistoryHotelNotificationItem(pushId);
            }
            if (item == null)//not in DB
            {
                return;
            }
            // The owner id from the intent takes precedence; the notification's owner id is only a
            // fallback.
            if (ownerId == null) {
                ownerId = item.notification.getOwnerId();
            }
            if (ownerId == null) {
                return;
            }
            setContentView(R.layout.activity_hotel_info_information);
            //ownerNameTextView & owner Id
            TextView ownerNameTextView = findViewById(R.id.ownerName);
            if (ownerNameTextView != null) {
                String ownerName = item.notification.getOwnerInfo();
                if (ownerName != null && !ownerName.isEmpty()) {
                    ownerNameTextView.setVisibility(View.VISIBLE);
                    ownerNameTextView.setText(ownerName);
                }
            }
            //image urls
            imageUrls = extras.getStringArrayList("imagesList");
            if (imageUrls == null) {
                List<String> nodeImageUrls = item.notification.getImageUrls();
                if (nodeImageUrls != null && !nodeImageUrls.isEmpty()) {
                    imageUrls = new ArrayList<>();
                    imageUrls.addAll(nodeImageUrls);
                }
            }
            //attachments
            List<String> attachmentThumbUrls = item.notification.getAttachmentThumbUrls();
            attachmentUrls = item.notification.getAttachmentUrls();
            // layoutMode 0 selects white text, no title heading in the HTML, and full-width images
            // in the strip on phones in portrait.
            layoutMode = 0;
            imagesScrollView = findViewById(R.id.hotelInfoInformationImagesScrollView);
            // A saved index overrides the extra, so a recreated screen stays on the same image or
            // page.
            if (savedInstanceState != null) {
                imageIndex = savedInstanceState.getInt("lastImageIndex", 0);
            }
            selfActivity = this;
            //views
            TextView infoTextView = findViewById(R.id.info_text);
            View buttonsAndOwnerNameLayout = findViewById(R.id.buttonsAndOwnerNameLayout);
            if (buttonsAndOwnerNameLayout != null) {
                buttonsAndOwnerNameLayout.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goHome(null);
                }
            });
            if (buttonsCount == 1) {
                View nextButton = findViewById(R.id.nextNotifyButton);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            //unsubscribe layout:
            if (ownerId != null) {
                try {
                    //only for owners with enabled push
                    if (AppPreferences.instance.getEnPushOwners().contains(ownerId)) {
                        unsubscribeLayout = findViewById(R.id.unsubscribe_layout);
                        if (unsubscribeLayout != null) {
                            unsubscribeLayout.setVisibility(View.VISIBLE);
                            CardView unsubscribe = findViewById(R.id.unsubscribe_button);
                            unsubscribe.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The four preference changes, hiding the card and
                                    // updatePushOwners all run only with network; without it, a
                                    // toast is shown and nothing changes.
                                    if (NetworkUtils.isNetworkAvailable()) {
                                        // unsubscribe: add into dis-push, remove from en-push and must-be-push
                                        AppPreferences.instance.addDisPushOwners(ownerId);
                                        AppPreferences.instance.removeEnPushOwners(ownerId);
                                        AppPreferences.instance.removeMustBePushOwners(ownerId);
                                        // The owner to unsubscribe is recorded before
                                        // updatePushOwners is called, so that call can see it.
                                        AppPreferences.instance.setOwnerIdToUnsubscribe(ownerId);
                                        //hide this layout
                                        unsubscribeLayout.setVisibility(View.GONE);
                                        FirebaseService.updatePushOwners();
                                    } else {
                                        // can't unsubscribe if no Internet
                                        showToast(getResources().getString(R.string.network_unavailable));
                                        return;
                                    }
                                }
                            });
                            //horizontal line:
                            View horLine = findViewById(R.id.hor_line);
                            if (horLine != null) {
                                horLine.setVisibility(View.VISIBLE);
                                horLine.invalidate();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", e);
                }
            }
            //new node creating:
            try {
                // The notification is mapped onto a NEWS node so the rest of the screen reads
                // title and description from newsNode; an error here is logged and the screen
                // still continues.
                newsNode = new Node();
                newsNode.setType(IHotelNode.NODE_TYPE.NEWS.name());
                newsNode.setId(pushId);
                if (item.notification.getDescription() != null) {
                    newsNode.setDescription(item.notification.getDescription());
                }
                if (item.notification.getTitle() != null) {
                    newsNode.setName(item.notification.getTitle());
                }
                // The pending entry is removed from preferences, then the system notification is
                // cancelled by the push id's hashCode and the id itself.
                synchronized (FirebaseService.lock) {
                    AppPreferences.instance.removeNotification(pushId);
                }
                FirebaseService.cancelNotification(newsNode.getId().hashCode(), newsNode.getId());
                //update the history entry in DB:
                synchronized (FirebaseService.lock) {
                    // Only the id is filled in on the Notification passed here. The row is stamped
                    // read at the current time.
                    Notification notification = new Notification();
                    notification.setId(newsNode.getId());
                    HistoryNotificationItem historyItem = new HistoryNotificationItem();
                    historyItem.dateRead = System.currentTimeMillis();
                    historyItem.notification = notification;
                    pushHistoryDB.updateHotelNotificationAndImageUrls(historyItem);
                }
            } catch (Exception ex) {
                Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
            }
            imageScrollView = findViewById(R.id.hotelInfoNodeScrollView);
            zoomImageView = findViewById(R.id.zoomInfoNodeImage2);
            if (zoomImageView != null) {
                zoomImageView.setNoRotation(true);
            }
            LinearLayout imagesLinearLayout = findViewById(R.id.hotelInfoInformationImagesList);
            if (layoutMode == -1) {
                imagesLinearLayout = findViewById(R.id.imagesList_LL);
            }
            nextImageButton = findViewById(R.id.nextImageButton);
            prevImageButton = findViewById(R.id.prevImageButton);
            nextImageButton2 = findViewById(R.id.nextImageButton2);
            prevImageButton2 = findViewById(R.id.prevImageButton2);
            nextImageButton3 = findViewById(R.id.nextImageButton3);
            prevImageButton3 = findViewById(R.id.prevImageButton3);
            ImageView closeImageButton = findViewById(R.id.closePdf1);
            ImageView closeImageButton2 = findViewById(R.id.closePdf2);
            ImageView closeImageButton3 = findViewById(R.id.closePdf3);
            pageNumberView = findViewById(R.id.page_nbr_TV);
            webContainer = findViewById(R.id.web_container);
            // The description goes into a selectable, long-clickable TextView that is added to
            // webContainer in code; onDestroy removes it again.
            contentTextView = new TextView(this);
            contentTextView.setTextIsSelectable(true);
            contentTextView.setFocusable(true);
            contentTextView.setLongClickable(true);
            webContainer.addView(contentTextView);
            // White text for layoutMode 0, which is set above; black for layoutMode 2 or -1. Links
            // are blue in every case.
            contentTextView.setTextColor(getResources().getColor(R.color.color_white_true));
            if (layoutMode == 2 || layoutMode == -1) {
                contentTextView.setTextColor(getResources().getColor(R.color.color_black));
            }
            contentTextView.setLinkTextColor(getResources().getColor(R.color.color_blue_true));
            RecyclerView imagesRecyclerView = findViewById(R.id.hotelInfoAttachmentRecyclerView1);
            if (zoomImageView != null) {
                zoomImageView.setVisibility(View.GONE);
            }
            //remove stale pdfs from cache
            deleteStaleCachedPdfs();
            String nodeImageDescription = newsNode.getDescription();
            updateToolbar(newsNode.getName());
            updateTitleSize();
            View buttons = findViewById(R.id.bottom_toolbar);
            ((BottomToolbar) buttons).setVisibility(View.GONE);
            // Gallery mode is entered for an explicit images_from_node request, or for a GALLERY
            // notification that has images. It is tested first, so images_from_node never reaches
            // the attachment branch, even when attachments exist.
            if ((documentNumber != null && documentNumber.equals("images_from_node")) ||
                    (item.notification.getViewType() == Notification.PUSH_VIEW_TYPE.GALLERY && imageUrls != null && !imageUrls.isEmpty())) {
                pageOffsetX = 0;
                pageOffsetY = 0;
                if (imageScrollView != null) {
                    imageScrollView.setVisibility(View.GONE);
                }
                if (zoomImageView != null) {
                    zoomImageView.setVisibility(View.VISIBLE);
                }
                closeImageButton.setVisibility(View.GONE);
                closeImageButton2.setVisibility(View.GONE);
                closeImageButton3.setVisibility(View.GONE);
                // Local metrics, used only for the save/share panel margins in this branch.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // imageIndex is used as given by the extra or the saved state; wrapping into range
                // happens only in showCurrentImage.
                String url = (String) imageUrls.get(imageIndex);
                if (url != null) {
                    if (zoomImageView != null) {
                        RemoteUrlAccessProvider.loadDrawable(url, zoomImageView, null);
                    }
                    // Shown one-based; for example, index 0 of 4 images reads '1 / 4'.
                    pageNumberView.setText(  imageIndex + 1 + " / " + imageUrls.size() );
                    pageNumberView.setShadowLayer( 10f, 5f, 5f, getResources().getColor(R.color.color_black) );
                    pageNumberView.invalidate();
                    // The arrows that step through the gallery.
                    updateArrowVisibility(1);
                    LinearLayout saveAndShare = findViewById(R.id.saveAndShare_LL);
                    saveAndShare.setVisibility(View.VISIBLE);
                    // On phones (size class 0) the save/share panel goes top-left with 12 dp
                    // margins in landscape, and bottom-centre 50 dp above the edge in portrait. At
                    // density 2.0 those are 24 px and 100 px. Other size classes keep the position
                    // given in the layout.
                    if (deviceSizeClass == 0) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            p.setMargins((int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density));
                            saveAndShare.setLayoutParams(p);
                        } else {
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            p.setMargins(0, 0, 0, (int) (50 * displayMetrics.density));
                            saveAndShare.setLayoutParams(p);
                        }
                    }
                }
                // Gallery mode ends here with no text, strip or link scan, so hasLinks stays false
                // and onStart binds no service.
                return;
            } else if (item.notification.getViewType() == Notification.PUSH_VIEW_TYPE.ATTACH && zoomImageView != null && attachmentUrls != null && !attachmentUrls.isEmpty() ||
                    (documentNumber != null && zoomImageView != null && attachmentUrls != null && !attachmentUrls.isEmpty())) {
                try {
                    // -> open attachment pdf in this activity
                    if (imageScrollView != null) {
                        imageScrollView.setVisibility(View.GONE);
                    }
                    if (zoomImageView != null) {
                        zoomImageView.setVisibility(View.VISIBLE);
                    }
                    closeImageButton.setVisibility(View.GONE);
                    closeImageButton2.setVisibility(View.GONE);
                    closeImageButton3.setVisibility(View.GONE);
                    //open pdf here:
                    int position = 0;
                    if (documentNumber != null) {
                        // A numeric document number picks the attachment; for example, '2' opens
                        // the third. A non-numeric value throws here, and the outer catch only
                        // logs it.
                        position = Integer.parseInt(documentNumber);
                    }
                    String fileUrl = attachmentUrls.get(position);
                    // The cache name is the URL's last path segment, so '.../menu.pdf' is stored
                    // as 'menu.pdf' in the RESTImageCache folder. The same name keys the progress
                    // counter in AppData and the creation-time map.
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                    // Cleared so that sharing stays off until a page of this document has actually
                    // rendered.
                    sharePdfPath = null;
                    boolean actual = true;
                    String path = NetworkUtils.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName;
                    File file = new File(path);
                    // A cached file that is missing or has zero length is not opened directly; the
                    // download logic below handles it.
                    if (!file.exists() || file.length() <= 0) {
                        actual = false;
                    }
                    if (actual) {
                        try {
                            // Cached copy: it is opened read-only and the current page is rendered
                            // at once, without any network access.
                            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                            updatePdfArrowVisibility();
                            boolean opened = renderPdfPage();
                            if (opened) {
                                LinearLayout saveAndShare = findViewById(R.id.saveAndShare_LL);
                                saveAndShare.setVisibility(View.VISIBLE);
                                CardView saveToGallery = findViewById(R.id.saveToGallery_CV);
                                saveToGallery.setVisibility(View.GONE);
                                CardView shareImage = findViewById(R.id.shareImage_CV);
                                shareImage.setVisibility(View.GONE);
                                CardView sharePdf = findViewById(R.id.sharePdf_CV);
                                sharePdf.setVisibility(View.VISIBLE);
                                sharePdfPath = path;
                                if (deviceSizeClass == 0) {
                                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                        // displayMetrics here is the inherited field, because the
                                        // local one of the gallery branch is out of scope in this
                                        // branch.
                                        p.setMargins((int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density));
                                        saveAndShare.setLayoutParams(p);
                                    } else {
                                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        p.setMargins(0, 0, 0, (int) (50 * displayMetrics.density));
                                        saveAndShare.setLayoutParams(p);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
                        }
                    } else {
                        // Runs on the download HandlerThread. It writes to the '_' file, renames
                        // it once it was read to the end and only then reports 100, so the plain
                        // name exists only for a download that was read to the end.
                        Runnable downloadPdfRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // path here is the cache directory with a trailing separator; it
                                // shadows the outer full file path.
                                String path = NetworkUtils.getStoragePath() + File.separator + "RESTImageCache" + File.separator;
                                String fileNameToSave = path + fileName + "_";
                                InputStream input = null;
                                OutputStream output = null;
                                HttpURLConnection connection = null;
                                boolean downloaded = false;
                                try {
                                    connection = (HttpURLConnection) new URL(HttpRequestHelper.route(fileUrl)).openConnection();
                                    // getContentLength returns -1 when the server sends no length;
                                    // the space check then counts the need as 0 MB.
                                    long fileLength = connection.getContentLength();
                                    // Free space and file size are in MiB (1048576 bytes), and at
                                    // least 20 MiB must remain after the download. For example,
                                    // 500 free and 30 needed passes. 40 free and 25 needed leaves
                                    // 15, so message 4 is sent and the method returns before any
                                    // file is created.
                                    long currentSizeMb = (long) (new File(NetworkUtils.getStoragePath()).getFreeSpace() / 1048576f);
                                    long approximateNeedSizeMb = (long) (fileLength / 1048576f);
                                    if ((currentSizeMb - approximateNeedSizeMb) < 20) {
                                        if (progressHandler != null) {
                                            progressHandler.sendEmptyMessage(4);
                                        }
                                        return;
                                    }
                                    String name = fileName;
                                    // The counter is shared through AppData under the file name,
                                    // so the polling timer of this instance, or of a later one,
                                    // reads the same object.
                                    AtomicInteger pdfProgressPercentage = AppData.getInstance().getLoadedPdfProgress(name);
                                    if (pdfProgressPercentage == null) {
                                        pdfProgressPercentage = new AtomicInteger(0);
                                        AppData.getInstance().setLoadedPdfProgress(name, pdfProgressPercentage);
                                    }
                                    // download the file
                                    new File(path).mkdirs();
                                    input = new BufferedInputStream(connection.getInputStream());
                                    output = new BufferedOutputStream(new FileOutputStream(fileNameToSave), 100000);

                                    byte[] data = new byte[100000];
                                    long total = 0;
                                    int count;
                                    // read returns -1 only at the end of the stream; a 0-byte read
                                    // does not end the loop.
                                    while ((count = input.read(data, 0, 100000)) >= 0) {
                                        total += count;
                                        // publishing the progress....
                                        double progress_dbl = total / (double) fileLength * 100;
                                        pdfProgressPercentage = AppData.getInstance().getLoadedPdfProgress(name);
                                        pdfProgressPercentage.set(Math.min(99, (int) progress_dbl));
                                        output.write(data, 0, count);
                                    }
                                    // Read to the end: done, also when the length was not sent.
                                    downloaded = true;
                                } catch (Exception exc) {
                                    Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", exc);
                                } finally {
                                    if (output != null) {
                                        try {
                                            output.close();
                                        } catch (Exception exp) {
                                        }
                                    }
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (Exception exp) {
                                        }
                                    }
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                    // Streams are closed before the rename so the finished file is
                                    // complete on disk. If it was not read to the end, the '_'
                                    // file is left and its progress goes back to 0.
                                    AtomicInteger pdfProgressPercentage = AppData.getInstance().getLoadedPdfProgress(fileName);
                                    if (pdfProgressPercentage != null && downloaded) {
                                        try {
                                            File from = new File(fileNameToSave);
                                            File to = new File(fileNameToSave.substring(0, fileNameToSave.length() - 1));
                                            // A failed rename reports 0, so the polling timer
                                            // never opens a partly written file. The creation time
                                            // stored next is what the two-hour cache cleanup later
                                            // compares against.
                                            pdfProgressPercentage.set(from.renameTo(to) ? 100 : 0);
                                            //cache new created file:
                                            Map<String, String> loadedPdfFilesCache = AppPreferences.instance.getStringMap("pdfCreateTime");
                                            loadedPdfFilesCache.put(fileName, System.currentTimeMillis() + "");
                                            AppPreferences.instance.setMap(loadedPdfFilesCache, "pdfCreateTime");
                                        } catch (Exception | Error e) {
                                            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", e);
                                        }
                                    } else if (pdfProgressPercentage != null) {
                                        pdfProgressPercentage.set(0);
                                    }
                                }
                            }
                        };
                        // Decides from the plain file and the shared counter whether to start a
                        // download, join one that is already running, or open the file.
                        try {
                            String path1 = NetworkUtils.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName;
                            String path2 = path1 + "_";
                            File fil1 = new File(path1);
                            File fil2 = new File(path2);
                            AtomicInteger pdfProgressPercentage = AppData.getInstance().getLoadedPdfProgress(fileName);
                            int percentage = pdfProgressPercentage != null ? pdfProgressPercentage.get() : 0;
                            // Counter at 0 and no plain file: nothing has been downloaded or is
                            // running, so a fresh download starts.
                            if (percentage == 0 && !fil1.exists()) {
                                //start new downloading
                                //first: clean leftover
                                if (fil2.exists()) {
                                    if (!fil2.delete()) {
                                        fil2.deleteOnExit();
                                    }
                                }
                                //second: start downloading:
                                if (NetworkUtils.isNetworkAvailable()) {
                                    // Each new download gets its own HandlerThread named after the
                                    // file; its looper runs both the download Runnable and the
                                    // low-space message.
                                    HandlerThread handlerThread = new HandlerThread(fileName);
                                    handlerThread.start();
                                    // Message 4 is sent only by the download Runnable. Because
                                    // both use this thread's queue, it is handled after the
                                    // Runnable has returned. The UI work is then handed to
                                    // runOnUiThread.
                                    progressHandler = new Handler(handlerThread.getLooper()) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            switch (msg.what) {
                                                case 4:
                                                    try {
                                                        selfActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                pdfProgressView = findViewById(R.id.loadPdfProgress);
                                                                if (pdfProgressView != null) {
                                                                    pdfProgressView.setVisibility(View.GONE);
                                                                }
                                                                if (pdfProgressTimer != null) {
                                                                    pdfProgressTimer.cancel();
                                                                    pdfProgressTimer = null;
                                                                }
                                                                String message = getString(R.string.insufficient_memory);
                                                                // The dialog has only a cancel button, which
                                                                // dismisses it through DismissDialogListener;
                                                                // touching outside does not close it.
                                                                Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(selfActivity, getString(R.string.memory_check), message, getString(android.R.string.cancel), new DismissDialogListener());
                                                                dialog.setCanceledOnTouchOutside(false);
                                                                dialog.show();
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", e);
                                                    }
                                                    break;
                                            }
                                        }
                                    };
                                    //post download pdf runnable:
                                    progressHandler.post(downloadPdfRunnable);
                                    //show percentage window:
                                    pdfProgressView = findViewById(R.id.loadPdfProgress);
                                    pdfProgressView.setVisibility(View.VISIBLE);
                                    getPdfLoadProgress(fileName);
                                    // Returns with the progress text shown; getPdfLoadProgress
                                    // opens the PDF later, once the counter reaches 100.
                                    return;
                                } else {
                                    showToast(getResources().getString(R.string.network_unavailable));
                                    return;
                                }
                            } else if (percentage > 0 && percentage < 100 && !fil1.exists()) {
                                //continue downloading:
                                pdfProgressView = findViewById(R.id.loadPdfProgress);
                                pdfProgressView.setVisibility(View.VISIBLE);
                                getPdfLoadProgress(fileName);
                                return;
                            } else if (fil1.exists()) {
                                //downloading is complete - render PDF:
                                pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(fil1, ParcelFileDescriptor.MODE_READ_ONLY));
                                updatePdfArrowVisibility();
                                boolean opened = renderPdfPage();
                                if (opened) {
                                    LinearLayout saveAndShare = findViewById(R.id.saveAndShare_LL);
                                    saveAndShare.setVisibility(View.VISIBLE);
                                    CardView saveToGallery = findViewById(R.id.saveToGallery_CV);
                                    saveToGallery.setVisibility(View.GONE);
                                    CardView shareImage = findViewById(R.id.shareImage_CV);
                                    shareImage.setVisibility(View.GONE);
                                    CardView sharePdf = findViewById(R.id.sharePdf_CV);
                                    sharePdf.setVisibility(View.VISIBLE);
                                    sharePdfPath = path1;
                                    if (deviceSizeClass == 0) {
                                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                            p.setMargins((int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density));
                                            saveAndShare.setLayoutParams(p);
                                        } else {
                                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                            p.setMargins(0, 0, 0, (int) (50 * displayMetrics.density));
                                            saveAndShare.setLayoutParams(p);
                                        }
                                    }
                                }
                                return;
                            } else {
                                showToast(getString(R.string.something_went_wrong));
                            }
                        } catch (Exception ex) {
                            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
                }
                return;
            } else {
                // Text mode continues only for the DEFAULT type without a document number; any
                // other combination ends with the layout shown but no content in it.
                if ((item.notification.getViewType() != Notification.PUSH_VIEW_TYPE.DEFAULT ||
                        (item.notification.getViewType() == Notification.PUSH_VIEW_TYPE.DEFAULT && documentNumber != null))) {
                    return;
                }
                //default view type (notification can be without description)...
                View arrowLeft = findViewById(R.id.iconsLLPanelLeftArrow);
                View arrowRight = findViewById(R.id.iconsLLPanelRightArrow);
                if (arrowLeft != null && arrowRight != null) {
                    arrowLeft.setVisibility(View.GONE);
                    arrowRight.setVisibility(View.GONE);
                    if (imageUrls != null) {
                        int orientation = getResources().getConfiguration().orientation;
                        int imageCount = imageUrls.size();
                        // Strip arrows are shown for 3 or more images, and for exactly 2 except on
                        // size class 2 in landscape. For example, 2 images on a phone show them, 2
                        // on size class 2 in landscape do not, and a single image never does.
                        if (imageCount >= 2 && (imageCount >= 3 || deviceSizeClass != 2 || orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                            arrowLeft.setVisibility(View.VISIBLE);
                            arrowRight.setVisibility(View.VISIBLE);
                            // Both arrows share onTouch, which tells them apart by their tag.
                            arrowLeft.setOnTouchListener(this);
                            arrowRight.setOnTouchListener(this);
                        }
                    }
                }
                if (imageScrollView != null) {
                    imageScrollView.setVisibility(View.VISIBLE);
                    // Posted so that the scroll to the top runs after the views set up above have
                    // been laid out.
                    imageScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageScrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                }
                if (nodeImageDescription == null) {
                    nodeImageDescription = "";
                }
                //text size
                contentTextView.setTextSize(16);
                if (deviceSizeClass == 1) {
                    contentTextView.setTextSize(18);
                } else if (deviceSizeClass == 2) {
                    contentTextView.setTextSize(22);
                }
                //background:
                String message = "<html><body bgcolor=" + "#F1F1F1" + ">" + nodeImageDescription + "</body></html>";
                if (layoutMode == 1 || layoutMode == 2) {
                    message = "<html><body><h1>" + newsNode.getName() + "</h1>" + nodeImageDescription + "</body></html>";
                }
                //links detection:
                final String URL_REGEX = "([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])";
                final String HASHTAG_REGEX = "#[\\w]+";
                final String MENTION_REGEX = "@[\\w]+";
                // Only the raw description is scanned, not the title; the first pattern that finds
                // a match sets hasLinks and stops the loop.
                String[] regexes = new String[]{URL_REGEX, HASHTAG_REGEX, MENTION_REGEX};
                for (String regex : regexes) {
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(nodeImageDescription);
                    if (m.find()) {
                        hasLinks = true;
                        break;
                    }
                }
                // Entities are decoded before Html.fromHtml. A decoded "&lt;" therefore becomes a
                // real '<' and is parsed as markup, and "&nbsp;" becomes an ordinary space.
                message = replaceHtmlEntities(message);
                Spanned spanned;
                // FROM_HTML_MODE_LEGACY is used on API 24 and later, the one-argument call before
                // that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(message);
                }
                contentTextView.setText(spanned);
                contentTextView.setLinksClickable(true);
                InternalLinkMovementMethod movementMethod = InternalLinkMovementMethod.getInstance();
                contentTextView.setMovementMethod(movementMethod);
                InternalLinkMovementMethod.getInstance().hotelItem = true;
                InternalLinkMovementMethod.getInstance().linkSourceId = newsNode.getId();
                //process images below
                if (imageUrls != null) {
                    if (imagesScrollView != null) {
                        imagesScrollView.setVisibility(View.VISIBLE);
                    }
                    Iterator<String> urlsIterator = imageUrls.iterator();
                    int imageIndex = 0;
                    LayoutInflater inflater = LayoutInflater.from(this);
                    while (urlsIterator.hasNext()) {
                        String url = urlsIterator.next();
                        View viewToLoad = inflater.inflate(R.layout.hotel_info_image_list_item, null);
                        // An item that fails to inflate is skipped before the counter advances, so
                        // later listeners still get consecutive positions.
                        if (viewToLoad == null) {
                            continue;
                        }
                        FrameLayout picFrameLayout = viewToLoad.findViewById(R.id.hotelInfoPictureFL);
                        ImageView imageView = viewToLoad.findViewById(R.id.hotelInfoPicture);
                        //phone portrait layout only
                        if (deviceSizeClass == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (layoutMode == 0 && imagesLinearLayout != null) {
                                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(AGActionBarActivity.displayMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                if (imagesScrollView != null) {
                                    imagesScrollView.setLayoutParams(relativeLayoutParams);
                                }
                                imagesLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(AGActionBarActivity.displayMetrics.widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT));
                                //
                                LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(AGActionBarActivity.displayMetrics.widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
                                picFrameLayout.setPadding(0, 0, 0, 0);
                                picFrameLayout.setLayoutParams(viewLayoutParams);
                                //
                                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(AGActionBarActivity.displayMetrics.widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageView.setLayoutParams(imageLayoutParams);
                            }
                        }
                        RemoteUrlAccessProvider.loadDrawable(url, imageView, null);
                        HotelInfoImageClickListener listener = new HotelInfoImageClickListener(this, imageIndex++);
                        picFrameLayout.setOnClickListener(listener);
                        if (imagesLinearLayout != null) {
                            imagesLinearLayout.addView(viewToLoad);
                        }
                    }
                }
                //recycler view
                if (attachmentThumbUrls != null && !attachmentThumbUrls.isEmpty() && imagesRecyclerView != null) {
                    imagesRecyclerView.setVisibility(View.VISIBLE);
                    imagesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                    imagesRecyclerView.setAdapter(new HotelAttachmentsAdapter(this, attachmentThumbUrls));
                }
                //scroll
                if (imageScrollView != null) {
                    setListenerToRootView();
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the gallery image or PDF page index; onCreate reads it back before the first
        // render.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("lastImageIndex", imageIndex);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reapplies the same index after onStart; the view was already drawn from it in onCreate.
        imageIndex = savedInstanceState.getInt("lastImageIndex", 0);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // isPlaying is cleared on every pause except one caused by a configuration change such as
        // rotation.
        if (isChangingConfigurations()) {
            // Activity is being rotated
        } else {
            if (isPlaying) {
                isPlaying = false;
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Adds a listener that, after every layout pass of the content root, posts a scroll of the
     * text view back to the top.
     */
    public final void setListenerToRootView() {
        try {
            final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (imageScrollView != null) {
                                imageScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageScrollView.fullScroll(ScrollView.FOCUS_UP);
                                    }
                                });
                            }
                        }
                    });
        } catch (Exception ex) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
        }
    }

    @Override
    public final void onDestroy() {
        // The download HandlerThread keeps running; its counter stays in AppData, so a later
        // instance for the same file finds a value of 1 to 99 and only polls.
        super.onDestroy();
        if (webContainer != null && contentTextView != null) {
            webContainer.removeAllViews();
        }
        //stop timer;
        if (pdfProgressTimer != null) {
            pdfProgressTimer.cancel();
            pdfProgressTimer = null;
        }
        if (pdfRenderer != null) {
            // Closing the renderer also releases the file descriptor that was opened for the PDF.
            pdfRenderer.close();
        }
        unbindMusicService();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Binds at most once per instance and only when the description had links; onCreate has
        // already run, so hasLinks is final here.
        if (!isServiceBound) {
            if (hasLinks) {
                bindMusicService();
                isServiceBound = true;
            }
        }
    }

    /**
     * Shows one arrow pair and hides the others: type 1 shows the first pair, type 3 the second
     * and type 2 the third. Nothing changes when there is at most one image and at most one PDF
     * page, and any other type is ignored.
     */
    public final void updateArrowVisibility(int type) {
        if (imageUrls == null || imageUrls.isEmpty()) {
            if (pdfRenderer == null) {
                return;
            }
        }
        switch (type) {
            case 1:
                if (imageUrls == null || imageUrls.size() <= 1) {
                    if (pdfRenderer == null || pdfRenderer.getPageCount() <= 1) {
                        return;
                    }
                }
                prevImageButton3.setVisibility(View.GONE);
                nextImageButton3.setVisibility(View.GONE);
                prevImageButton2.setVisibility(View.GONE);
                nextImageButton2.setVisibility(View.GONE);
                prevImageButton.setVisibility(View.VISIBLE);
                nextImageButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (imageUrls == null || imageUrls.size() <= 1) {
                    if (pdfRenderer == null || pdfRenderer.getPageCount() <= 1) {
                        return;
                    }
                }
                prevImageButton.setVisibility(View.GONE);
                nextImageButton.setVisibility(View.GONE);
                prevImageButton2.setVisibility(View.GONE);
                nextImageButton2.setVisibility(View.GONE);
                prevImageButton3.setVisibility(View.VISIBLE);
                nextImageButton3.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (imageUrls == null || imageUrls.size() <= 1) {
                    if (pdfRenderer == null || pdfRenderer.getPageCount() <= 1) {
                        return;
                    }
                }
                prevImageButton.setVisibility(View.GONE);
                nextImageButton.setVisibility(View.GONE);
                prevImageButton2.setVisibility(View.VISIBLE);
                nextImageButton2.setVisibility(View.VISIBLE);
                prevImageButton3.setVisibility(View.GONE);
                nextImageButton3.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows or hides all six arrows together; they are visible only when the PDF has more than one
     * page.
     */
    public final void updatePdfArrowVisibility() {
        if (pdfRenderer == null) {
            return;
        }
        int visibility = View.GONE;
        if (pdfRenderer.getPageCount() > 1) {
            visibility = View.VISIBLE;
        }
        prevImageButton.setVisibility(visibility);
        nextImageButton.setVisibility(visibility);
        prevImageButton2.setVisibility(visibility);
        nextImageButton2.setVisibility(visibility);
        prevImageButton3.setVisibility(visibility);
        nextImageButton3.setVisibility(visibility);
    }

    /**
     * Renders page imageIndex into the zoom view at up to three times the page size and updates
     * the page counter. Returns false when there is no renderer, when memory runs out, or on any
     * other error.
     */
    public final boolean renderPdfPage() {
        if (pdfRenderer == null) {
            return false;
        }
        // PdfRenderer allows only one open page at a time, so the page is closed before returning,
        // both on success and on low memory.
        PdfRenderer.Page page = pdfRenderer.openPage(imageIndex);
        int width = page.getWidth();
        int height = page.getHeight();
        float scale = 1;
        int resFactor = 1;
        // A blank bitmap of the page's own size serves only as the source that the matrix below
        // enlarges; its pixels are overwritten afterwards.
        Bitmap bitmap = Bitmap.createBitmap((int) (scale * width), (int) (scale * height), Bitmap.Config.ARGB_8888);
        try {
            int maxDim = Math.max(width, height);
            // The resolution factor comes from the larger side: below 1600 gives 3, below 2500
            // gives 2, otherwise 1. For example, a 612 x 792 page becomes 1836 x 2376, and a 2000
            // x 1000 page becomes 4000 x 2000.
            if (maxDim < 1600) {
                resFactor = 3;
            } else if (maxDim < 2500) {
                resFactor = 2;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(resFactor, resFactor);
            Bitmap scaledBitmap;
            try {
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
            } catch (OutOfMemoryError oom) {
                bitmap.recycle();
                page.close();
                showToast(getResources().getString(R.string.insufficient_memory));
                return false;
            }
            //draw white background:
            Canvas canvas = new Canvas(scaledBitmap);
            // The bitmap is filled white before rendering, because rendering draws only the page
            // content. Rendering with no transform scales the page to fill the whole bitmap.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
            page.render(scaledBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            if (zoomImageView != null) {
                zoomImageView.setImageBitmap(scaledBitmap);
            }
            page.close();
            // The counter is one-based; for example, index 2 of a 10-page document reads '3 / 10'.
            pageNumberView.setText( (1 + imageIndex) + " / " + pdfRenderer.getPageCount() );
            pageNumberView.setShadowLayer( 10f, 5f, 5f, getResources().getColor(R.color.color_black) );
            pageNumberView.invalidate();
            return true;
        } catch (Exception e) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", e);
            return false;
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap rather than a copy. Other drawables are drawn into a
     * new bitmap of their intrinsic size, or 1 x 1 when that size is unknown, as with a
     * ColorDrawable reporting -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Applies every HTML_ENTITIES pair, in the order they were put ("&amp;" first), as a literal
     * replacement over the whole text. text must not be null.
     */
    public final String replaceHtmlEntities(String text) {
        // For example, 'Gr&amp;ouml;&szlig;e' becomes 'Gr&ouml;&szlig;e' after the '&amp;' pair,
        // then 'Grö&szlig;e', then 'Größe'.
        for (String key : HTML_ENTITIES.keySet()) {
            String value = HTML_ENTITIES.get(key);
            text = text.replace(key, value);
        }
        return text;
    }

    @Override
    public final Drawable getDrawable2() {
        // fully transparent white
        return new ColorDrawable(0x00FFFFFF);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (imagesScrollView != null) {
                    if (view.getTag().equals("ipla")) {
                        scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", -3000);
                    } else if (view.getTag().equals("ipra")) {
                        try {
                            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", imagesScrollView.getChildAt(0).getWidth() + 3000);
                        } catch (Exception e) {
                            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", 3000);
                        }
                    } else {
                        // A view with any other tag consumes the touch without scrolling.
                        return true;
                    }
                    scrollAnimator.setDuration(3000);
                    scrollAnimator.start();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                view.invalidate();
                break;
            }
        }
        return true;
    }

    @Override
    public final void onBackPressed() {
        // Releases the zoom view and sets isPlaying before the default back handling finishes the
        // screen.
        if (zoomImageView != null) {
            zoomImageView.release();
        }
        isPlaying = true;
        super.onBackPressed();
    }

    public void closePdf(View view) {
        // The PDF close button takes the same path as the back key.
        isPlaying = true;
        onBackPressed();
    }

    @Override
    public final void openNotification(View view, String pageNumber) {
        //prevent double-click
        long clickTime = SystemClock.uptimeMillis();
        // For example, with the last accepted tap at 10,000 ms, a tap at 11,500 is ignored, while
        // one at 12,000 is accepted and becomes the new mark.
        if (lastClickTime4 > 0 && clickTime < lastClickTime4 + 2000) {
            return;
        } else {
            lastClickTime4 = clickTime;
        }
        Intent viewIntent = new Intent(this, HotelInfoHotelNotificationViewActivity.class);
        Bundle extras = new Bundle();
        // No image list or button code is passed, so the new instance reads its images from the
        // history row and shows no next button.
        extras.putString("documentNumber", pageNumber);
        extras.putString("push_id", pushId);
        extras.putString("owner_id", ownerId);
        viewIntent.putExtras(extras);
        isPlaying = true;
        startActivity(viewIntent);
    }

    /**
     * Steps forward and lets showCurrentImage or updatePdf wrap the index; for example, past the
     * last of 5 images it goes back to 0.
     */
    public void nextButtonClick(View v) {
        v.startAnimation(alphaAnimation);
        imageIndex++;
        if (pdfRenderer == null) {
            showCurrentImage();
        } else {
            updatePdf();
        }
    }

    /**
     * Steps back; from index 0 the wrap goes to the last image or the last page.
     */
    public void prevButtonClick(View v) {
        v.startAnimation(alphaAnimation);
        imageIndex--;
        if (pdfRenderer == null) {
            showCurrentImage();
        } else {
            updatePdf();
        }
    }

    /**
     * Wraps imageIndex into 0..size-1, loads that URL into the zoom view and updates the one-based
     * counter; the pan offsets are reset to 0.
     */
    public final void showCurrentImage() {
        pageOffsetX = 0;
        pageOffsetY = 0;
        if (imageIndex >= imageUrls.size()) {
            imageIndex = 0;
        } else if (imageIndex < 0) {
            imageIndex = imageUrls.size() - 1;
        }
        String url = (String) imageUrls.get(imageIndex);
        if (url != null && zoomImageView != null) {
            RemoteUrlAccessProvider.loadDrawable(url, zoomImageView, null);
        }
        pageNumberView.setText( (imageIndex + 1) + " / " + imageUrls.size() );
        pageNumberView.setShadowLayer( 10f, 5f, 5f, getResources().getColor(R.color.color_black) );
        pageNumberView.invalidate();
    }

    /**
     * Same wrapping over the PDF's page count, followed by a render; does nothing when no PDF is
     * open.
     */
    public final void updatePdf() {
        if (pdfRenderer == null) {
            return;
        }
        pageOffsetX = 0;
        pageOffsetY = 0;
        if (imageIndex >= pdfRenderer.getPageCount()) {
            imageIndex = 0;
        } else if (imageIndex < 0) {
            imageIndex = pdfRenderer.getPageCount() - 1;
        }
        renderPdfPage();
    }

    /**
     * Deletes cached PDFs older than two hours or without a recorded creation time,
     * then drops recorded entries whose file no longer exists.
     */
    public final void deleteStaleCachedPdfs() {
        // Cleanup runs only when the network is available, so a deleted attachment can be
        // downloaded again straight away.
        if (NetworkUtils.isNetworkAvailable()) {
            final String IMAGE_CACHE_DIR = NetworkUtils.getStoragePath();
            File folder = new File(IMAGE_CACHE_DIR + File.separator + "RESTImageCache");
            if (!folder.exists()) {
                return;
            }
            Map<String, String> loadedPdfFilesCache = AppPreferences.instance.getStringMap("pdfCreateTime");
            long now = System.currentTimeMillis();
            // Partial '_' downloads are skipped, as is any entry that is a directory or not named
            // like a PDF.
            for (final File file : folder.listFiles()) {
                try {
                    String fileName = file.getAbsolutePath();
                    if (!file.isDirectory() && fileName.contains(".pdf") && !fileName.contains(".pdf_")) {
                        String keyStr = fileName.substring(fileName.lastIndexOf("/") + 1);
                        String value = loadedPdfFilesCache.get(keyStr);
                        boolean delete = false;
                        // A PDF with no recorded time is deleted outright, and its progress
                        // counter is removed with it.
                        if (value == null) {
                            delete = file.delete();
                            if (delete) {
                                AppData.getInstance().getLoadedPdfProgressMap().remove(keyStr);
                            }
                        } else {
                            // For example, a file saved 3 hours ago gives 10,800,000 ms, which is
                            // over the limit, so the file, its time and its counter are removed; a
                            // file saved 1 hour ago stays.
                            long time = Long.parseLong(value);
                            long interval = now - time;//2 hours: 7200000 L
                            if (interval > 7200000L) {
                                delete = file.delete();
                                if (delete) {
                                    loadedPdfFilesCache.remove(keyStr);
                                    AppData.getInstance().getLoadedPdfProgressMap().remove(keyStr);
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", exc);
                }
            }
            //save the cleaned map:
            AppPreferences.instance.setMap(loadedPdfFilesCache, "pdfCreateTime");
            //drop entries whose file no longer exists:
            Map<String, String> mapCopy = AppPreferences.instance.getStringMap("pdfCreateTime");
            Set<String> keys = mapCopy.keySet();
            for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
                try {
                    String tmpName = iterator.next();
                    File dataFile = new File(IMAGE_CACHE_DIR + File.separator + "RESTImageCache" + File.separator + tmpName);
                    if (!dataFile.exists()) {
                        iterator.remove();
                        AppData.getInstance().getLoadedPdfProgressMap().remove(tmpName);
                    }
                } catch (Exception exc) {
                    Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", exc);
                }
            }
            AppPreferences.instance.setMap(mapCopy, "pdfCreateTime");
        }
    }

    /**
     * Starts a poll that runs at once and then every second on the UI thread, showing the shared
     * counter for fileName as a percentage. A missing counter is created at 0, and a second call
     * while a poll is running does nothing.
     */
    public final void getPdfLoadProgress(final String fileName) {
        if (pdfProgressTimer == null) {
            pdfProgressTimer = new Timer();
            pdfProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int percentageNumber = 0;
                            AtomicInteger percentage = AppData.getInstance().getLoadedPdfProgress(fileName);
                            if (percentage != null) {
                                percentageNumber = percentage.get();
                            } else {
                                percentage = new AtomicInteger(0);
                                AppData.getInstance().setLoadedPdfProgress(fileName, percentage);
                            }
                            String message = String.format(getString(R.string.loaded_percent), "" + percentageNumber);
                            if (pdfProgressView != null) {
                                pdfProgressView.setText(message + "%");
                                pdfProgressView.invalidate();
                            }
                            // Only the rename after a complete read sets 100, so the file opened
                            // below is the finished download.
                            if (percentageNumber >= 100) {
                                //stop timer:
                                if (pdfProgressTimer != null) {
                                    pdfProgressTimer.cancel();
                                    pdfProgressTimer = null;
                                    if (pdfProgressView != null) {
                                        pdfProgressView.setVisibility(View.GONE);
                                    }
                                    try {
                                        String path = NetworkUtils.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName;
                                        File file = new File(path);
                                        pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                                        updatePdfArrowVisibility();
                                        boolean opened = renderPdfPage();
                                        if (opened) {
                                            LinearLayout saveAndShare = findViewById(R.id.saveAndShare_LL);
                                            saveAndShare.setVisibility(View.VISIBLE);
                                            CardView saveToGallery = findViewById(R.id.saveToGallery_CV);
                                            saveToGallery.setVisibility(View.GONE);
                                            CardView shareImage = findViewById(R.id.shareImage_CV);
                                            shareImage.setVisibility(View.GONE);
                                            CardView sharePdf = findViewById(R.id.sharePdf_CV);
                                            sharePdf.setVisibility(View.VISIBLE);
                                            sharePdfPath = path;
                                            if (deviceSizeClass == 0) {
                                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                                    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                                    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                                    p.setMargins((int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density), (int) (12 * displayMetrics.density));
                                                    saveAndShare.setLayoutParams(p);
                                                } else {
                                                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                                    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                                    p.setMargins(0, 0, 0, (int) (50 * displayMetrics.density));
                                                    saveAndShare.setLayoutParams(p);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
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
     * share pdf from cache
     */
    public void sharePdf(View view) {
        try {
            // Below Android 11 the storage permission is needed first; if it is missing, it is
            // requested with code 7, and onRequestPermissionsResult shares after it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // ok
            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // ok
            } else {
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                return;
            }
            sharePdfFile();
        } catch (Exception ex) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Shares the cached PDF through a chooser, as a FileProvider content URI on Android 7 and
     * later and as a file URI before that. Does nothing until a page has rendered.
     */
    public final void sharePdfFile() {
        if (sharePdfPath == null) {
            return;
        }
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Replaces the process-wide VM policy with one that has no checks enabled.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus '.fileprovider' and must match a provider
                // declared for this app; otherwise getUriForFile throws and the catch shows an
                // error.
                uri = FileProvider.getUriForFile(
                        AGApplication.appContext,
                        AGApplication.appContext.getPackageName() + ".fileprovider",
                        new File(sharePdfPath)
                );
            } else {
                uri = Uri.fromFile(new File(sharePdfPath));
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Assign MIME type to Intent instance
            shareIntent.setType("application/pdf");
            // Add file Uri
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Give temporary permission to external apps to use the URI
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Each app that can receive the share is granted read and write access to the URI,
            // since the chooser intent itself carries no grant flag.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Start Activity
            startActivity(Intent.createChooser(shareIntent, "Share file"));
        } catch (Exception ex) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    public void shareHotel(View view) {
    }

    /**
     * Encodes the zoom view's current picture as a JPEG at quality 100 into a new MediaStore image
     * entry, then shares that entry's URI with read access.
     */
    public final void shareImage() {
        if (zoomImageView == null) {
            return;
        }
        OutputStream fOut = null;
        try {
            Bitmap shareBitmap = drawableToBitmap(zoomImageView.getDrawable());
            //génération d'un nom
            String fileName = "shared_image_" + BitmapDecoder.getTimestamp();
            //initialisation des parametres du fichier
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            //génération du contenu
            fOut = getContentResolver().openOutputStream(uri);
            shareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            //partage de l'image
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_image_title));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share_with_others)));
        } catch (Exception ex) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
            showToast(getString(R.string.something_went_wrong));
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same permission gate as sharePdf, with request code 5.
     */
    public void shareImage(View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // ok
            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // ok
            } else {
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                return;
            }
            shareImage();
        } catch (Exception ex) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Writes the current picture as a JPEG into the app's external Pictures folder, then has
     * MediaStore add it to the gallery, with the file name as both title and description.
     */
    public final void saveImageToGallery() {
        if (zoomImageView == null) {
            return;
        }
        OutputStream fOut = null;
        try {
            Bitmap bitmap = drawableToBitmap(zoomImageView.getDrawable());
            File file = getFile();
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            showToast(getString(R.string.saved_to_gallery));
        } catch (Exception ex) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
            showToast(getString(R.string.something_went_wrong));
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Uses the first external files directory for pictures and a file name taken from the current
     * time in milliseconds.
     */
    public final File getFile() {
        File[] folder = new ContextWrapper(AGApplication.appContext).getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        File file = new File(folder[0], "" + System.currentTimeMillis() + ".jpg");
        return file;
    }

    /**
     * Saves at once on Android 11 and later or when the permission is granted; otherwise it
     * requests the permission with code 4, and the save happens in onRequestPermissionsResult.
     */
    public void saveImageToGallery(View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                saveImageToGallery();
            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                saveImageToGallery();
            } else {
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
            }
        } catch (Exception ex) {
            Logger.error("HotelInfoHotelNotificationViewActivity", "Exception!!!", ex);
            showToast(getString(R.string.something_went_wrong));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty results
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // After a grant, codes 7, 5 and 4 carry out the pending PDF share, image share and image
        // save; code 6 only reports a denial, and other codes are ignored.
        switch (requestCode) {
            case 6:
                if (!granted) {
                    showToast(getResources().getString(R.string.no_permission));
                }
                break;
            case 7:
                if (granted) {
                    sharePdfFile();
                } else {
                    showToast(getResources().getString(R.string.no_permission));
                }
                break;
            case 5:
                if (granted) {
                    shareImage();
                } else {
                    showToast(getResources().getString(R.string.no_permission));
                }
                break;
            case 4:
                if (granted) {
                    saveImageToGallery();
                } else {
                    showToast(getResources().getString(R.string.no_permission));
                }
                break;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (zoomImageView == null) {
            return;
        }
        if (zoomImageView.getVisibility() != View.VISIBLE) {
            return;
        }
        zoomImageView.fitImage(zoomImageView.getMeasuredWidth(), zoomImageView.getMeasuredHeight());
    }
}
