package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.Node;
import dialogs.DialogFactory;
import app.listeners.DispatchClickListener;
import logging.Logger;
import app.prefs.AppPreferences;
import utils.NetworkUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.View;
import audio.BackgroundMusicController;
import playback.PlaybackManager;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.download.IDownload;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.misc.PoiViewType;
import bus.EventBus;
import events.NavigationEvent;
import poi.PoiItem;
import java.util.Iterator;
import app.listeners.ActivityInstallClickListener;
import repository.ItemRepository;
import speech.tts.TtsChecker;
import app.tasks.UiActionTask;
import android.app.PendingIntent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.ui.activities.customtab.BottomBarManager;
import com.cyrotia.audioguide.ui.activities.customtab.WebviewActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import android.Manifest;
import android.os.Build;
import androidx.fragment.app.Fragment;
import app.listeners.ConstantClickListener;
import app.listeners.MultiConstantClickListener;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.data.sqllite.HotelDAO;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import location.DelayScheduler;
import android.view.animation.AnimationUtils;
import android.widget.VideoView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.trncic.library.DottedProgressBar;
import utils.BitmapDecoder;
import java.io.InputStream;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.cyrotia.audioguide.ui.activities.chat.ChatImageLoader;
import app.ui.listeners.BooleanHolder;
import java.io.FileInputStream;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import java.util.Collections;
import java.util.Objects;
import android.os.SystemClock;
import androidx.core.content.res.ResourcesCompat;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import java.util.Random;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import com.google.gson.Gson;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Hotel and city entry screen: opens the hotel section and shows a rotating city-image banner,
 * with this class as the image switcher's view factory.
 *
 * Hotel and city entry screen. It checks free storage before offline downloads, starts or removes
 * offline content for the current city and partner, sizes the hotel title to fit, and decides
 * where the back button goes.
 *
 * Entry screen with the hotel card, the city card and the image switchers. It implements
 * ViewFactory so that, except in contain layout, the activity itself supplies the views for its
 * switchers.
 *
 * This screen shows the hotel and city cards. layoutMode 2 selects the layout that adds an upper
 * container, a banner image and a small hotel logo. The ViewFactory interface lets it supply views
 * to the image switchers.
 *
 * Start page for hotel and city, driven by checkStartupState once the data container is ready.
 */
public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity
		implements ViewSwitcher.ViewFactory {

	/**
	 * Static, so every instance and other classes (through isDataLoaded) see one value. onCreate
	 * clears it only when asked to wait for a full data load while the container is not yet
	 * updated; checkStartupState sets it again, and onCreate also sets it when that request is
	 * absent. While false, the open and download actions show a wait toast, and some of them
	 * record a pending action instead.
	 */
	public static boolean dataReady = true;
	/** Read by UiActionTask's city download (kind 7). */
	public static boolean isRunning;
	/**
	 * Static, so it outlives a recreated activity. showCityInUpperView stores the current
	 * destination id here and showHotelInUpperView clears it. onResume puts the city back in the
	 * upper container while it still equals the destination id, and onSaveInstanceState records
	 * "city" or "hotel" from whether it is null.
	 */
	public static String lastCityId;
	public boolean hotelsLoaded;
	/**
	 * Guard for loadSlideshow so the city slideshow is set up once per visible period; onPause and
	 * onStop clear it so the next onResume builds it again.
	 */
	public boolean cityCardBound;
	/**
	 * Set by checkStartupState before it first tries startImageSlideshow; onResume tries again on
	 * each resume while it is still false.
	 */
	public boolean hotelCardBound;
	/**
	 * Asks onResume to show the city card in the upper container in layout 2. It comes from the
	 * "showCityInUpperContainer" extra or from the state saved by onSaveInstanceState, and is
	 * cleared once used.
	 */
	public boolean isCityInUpperContainer;
	public RelativeLayout bottomPanel;
	/**
	 * Width of the city banner in dp, set by loadSlideshow from the screen size, layout and size
	 * class; the caption fitting in loadSlideshow, cycleCityImage and showPreviousSlide subtracts
	 * a margin from it. For example, a 411 dp wide phone in portrait with size class 0 and layout
	 * 1 gets 411 / 2.2, about 186.8 dp.
	 */
	public float bannerWidthDp;
	/**
	 * hotelCard and cityCard are the two large cards; in layout 2 showCityInUpperView and
	 * showHotelInUpperView swap which one is visible, together with the small cityListCard and
	 * cityDetailCard.
	 */
	public CardView hotelCard;
	public CardView hotelCard2;
	public ImageView hotelSmallLogoImage;
	public int currentMediaTypeId;
	/**
	 * Holds the city slideshow and its caption. loadSlideshow hides it first and makes it visible
	 * only once an image drawable comes back, and in layout 1 gives it a fixed size in the
	 * bottom-end corner.
	 */
	public RelativeLayout bannerLayout;
	public CardView cityDetailCard;
	public CardView cityListCard;
	public CardView bannerCard;
	/**
	 * Banner image that showMmgBanner makes visible unless the hotel data turns it off.
	 */
	public ImageView bannerView;
	/**
	 * From the "goal" extra: onResume opens the hotel section for "hotel" or the city services for
	 * "city" and then clears it; any non-null value also keeps onCreate from setting
	 * launchedWithoutGoal.
	 */
	public String selectedHotelId;
	public ImageView bannerImage;
	public TextView hotelSmallTitle;
	public LinearLayout buttonsContainer;
	/**
	 * pendingMediaPath and currentMediaUrl hold the "subPartnerCityId" and "subPartnerHotelId"
	 * extras as they stand; the substrate view is shown only when both are present.
	 */
	public String pendingMediaPath;
	/**
	 * Caption under the city slideshow; the slide methods write the fitted, underlined text and
	 * its size here.
	 */
	public TextView captionView;
	public String currentMediaUrl;
	/**
	 * Hotel image switcher. showNextImage and showPreviousImage rotate it through hotelNodes, and
	 * onStart sets its first image. onResume and checkStartupState start the hotel slideshow only
	 * when it exists.
	 */
	public ImageSwitcher backgroundSwitcher;
	/**
	 * True when field 8 of the partner record is "contain". The back picture and its shadow are
	 * then shown, and ContainModeViewFactory, not this activity, makes the switcher's views.
	 * onStart restarts the activity if the stored record no longer agrees.
	 */
	public boolean containLayout;
	/**
	 * Second switcher, present only in some layouts; when it is set, loadSlideshow builds the city
	 * slideshow and hotelRotationTask advances it through cycleCityImage.
	 */
	public ImageSwitcher cityImageSwitcher;
	/**
	 * Third switcher; when it exists, onResume and checkStartupState hide the cities-switch card
	 * once.
	 */
	public ImageSwitcher thirdImageSwitcher;
	/**
	 * City picture; onStart fills it from the local city folder, from the image loader, or with a
	 * bundled placeholder drawable.
	 */
	public ImageView backPictureView;
	public FrameLayout backPictureContainer;
	/**
	 * Created in onCreate to poll while the container is filled; checkStartupState cancels it and
	 * sets it to null once data is ready or has failed.
	 */
	public Timer refreshTimer;
	/**
	 * Set when showHotelDescription runs and cleared in onStop, so onResume in layout 2 loads the
	 * description again after the screen was hidden.
	 */
	public boolean firstLoadDone;
	public GestureDetector cityGestureDetector;
	/**
	 * Time at which onCreate read the partner record; onStart rechecks the layout only when this
	 * is more than five seconds old. It stays null without a record, and Calendar.after returns
	 * false for a null argument, so no recheck runs then.
	 */
	public Calendar calendar;
	public GestureDetector hotelGestureDetector;
	public boolean isImageLoaded;
	/**
	 * Loaded in onCreate: slideInAnimation and animation are move_in and move_out for forward
	 * slides, moveInLeftAnimation and slideOutAnimation are move_in_left and move_out_left for
	 * backward ones.
	 */
	public Animation slideInAnimation;
	/**
	 * True when the hotel's city id is the fixed default destination id; restoreNoCityState then
	 * returns to the multi-city loader instead of only hiding the bottom bar.
	 */
	public boolean bannerPending;
	public Animation animation;
	public boolean isPendingRefresh;
	public Animation moveInLeftAnimation;
	public boolean bannerLoaded;
	public Animation slideOutAnimation;
	public int pendingMediaTypeId;
	/**
	 * Nodes whose images the hotel background rotates through. startImageSlideshow puts the hotel
	 * root node first when there is one, then each image node it finds, in the map's value order.
	 */
	public ArrayList<Node> hotelNodes;
	/**
	 * Built by loadSlideshow from the destination's image map; cycleCityImage, showPreviousSlide
	 * and openNodeAtIndex index it with currentCityIndex.
	 */
	public ArrayList<CityEntry> cityEntries;
	public ImageView bannerImage2;
	/**
	 * Guard for hideBannerOnce; cleared in onPause and onStop.
	 */
	public boolean bannerHidden;
	public boolean isWorking;
	/**
	 * Released and cleared in onDestroy.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Set once, under the shared string lock, before the first bindMusicService call, so
	 * loadSlideshow, showHotelDescription and showMmgBanner try to bind only once. It is volatile
	 * so a write on one thread is seen by the others.
	 */
	public volatile boolean bannerRequested;
	/**
	 * Bound to the hotel title view; updateTitleText writes the hotel name here and sets its size.
	 */
	public TextView cityTextView;
	/**
	 * True when the destination id is the fixed default id. With a partner record it forces layout
	 * 2. It also skips the city header, image and name work in onStart and refreshCityHeader, and
	 * changes the banner sizes and how caption words are joined.
	 */
	public boolean citiesLoaded;
	/**
	 * Set in onStart when the city image was decoded from the local city folder, so the fallback
	 * lookup right after it is skipped; cleared again at the start of that step.
	 */
	public boolean cityCacheRequested = false;
	public boolean hotelCacheRequested = false;
	/**
	 * From the "startCityAppInstall" extra. In checkStartupState, while online and with no partial
	 * city download, it makes checkStorageAndCacheCity start the city download.
	 */
	public boolean isAutoRotating = false;
	public boolean smoothAnimate = false;
	/**
	 * Index into hotelNodes of the image now shown; stored after a slide step only when that step
	 * throws nothing.
	 */
	public int currentImageIndex = 0;
	/**
	 * Index into cityEntries of the image now shown; openNodeAtIndex opens the node of this entry.
	 */
	public int currentCityIndex = 0;
	/**
	 * Delay in milliseconds for cityRotationTask, set by startImageSlideshow to the poi's image
	 * interval times 1000; -1 until then.
	 */
	public int cityCycleIndex = -1;
	/**
	 * Delay in milliseconds for hotelRotationTask; loadSlideshow sets it from the destination's
	 * image interval and raises it to at least 5000.
	 */
	public int slideIntervalMs = -1;
	public int pendingIndex = -1;
	/**
	 * cityRotationTask keeps reposting itself only while this is true; startImageSlideshow sets it
	 * and onDestroy clears it.
	 */
	public boolean slideshowRunning = false;
	/**
	 * hotelRotationTask keeps reposting itself only while this is true. onResume sets it before
	 * loadSlideshow, and onPause and onStop clear it, so the rotation stops at its next tick.
	 */
	public boolean cityShown = false;
	/**
	 * mediaRotationTask stops at its next tick once this is false.
	 */
	public boolean bannerShown = false;
	/**
	 * When set, the next tick of cityRotationTask skips its advance and clears the flag.
	 */
	public boolean skipCityRotation = false;
	/**
	 * Set by nextSlide and prevSlide after a manual change so the next timer tick of
	 * hotelRotationTask does not advance a second time right away.
	 */
	public boolean manualSlide = false;
	/**
	 * Time of the last applyDestinationColors run that found the hotel node; calls within three
	 * seconds of it return at once.
	 */
	public long lastColorUpdateMillis = 0L;
	/**
	 * From the "wasSelfProtectionWarningArrived" extra; checkStartupState opens the reminders
	 * screen once and clears it.
	 */
	public boolean isTransitioning = false;
	/**
	 * Set by refreshCityHeader once it has written the city title; onStart then leaves that title
	 * as it is.
	 */
	public boolean isSwipeEnabled = false;
	/**
	 * Hotel id to node id for a few partners, filled in onCreate. A listed hotel gets the special
	 * banner, openServicesIfReady opens the mapped node, and in layout 1 loadSlideshow may leave
	 * out the city slideshow for it.
	 */
	public final HashMap<String, String> mapCache = new HashMap<>();
	/**
	 * True while appDataReceiver is registered, so onStop unregisters it only once.
	 */
	public boolean isMapReady = false;
	public final Handler slideshowHandler = new Handler(Looper.getMainLooper());
	/**
	 * Advances the hotel background one image each cityCycleIndex ms through showNextImage.
	 */
	public final Runnable cityRotationTask = new Runnable() {
		@Override
		public void run() {
			if (!slideshowRunning) { slideshowHandler.removeCallbacks(cityRotationTask); return; }

			// A set skip flag costs one tick: the image stays and the timer is rescheduled.
			if (skipCityRotation) {
				skipCityRotation = false;
			} else {
				showNextImage(HotelInfoHotelAndCityEnterActivity.this);
			}

			// Removing first keeps a single pending copy, even if startImageSlideshow posted one
			// as well.
			slideshowHandler.removeCallbacks(cityRotationTask);
			slideshowHandler.postDelayed(this, cityCycleIndex);
		}
	};
	public final Handler hotelRotationHandler = new Handler(Looper.getMainLooper());
	/**
	 * Advances the city slideshow one entry each slideIntervalMs through cycleCityImage.
	 */
	public final Runnable hotelRotationTask = new Runnable() {
		@Override
		public void run() {
			if (!cityShown) { hotelRotationHandler.removeCallbacks(hotelRotationTask); return; }

			// After a manual slide the tick only reschedules, so the user's image stays for a full
			// interval.
			if (manualSlide) {
				manualSlide = false;
			} else {
				cycleCityImage();
			}

			hotelRotationHandler.removeCallbacks(hotelRotationTask);
			hotelRotationHandler.postDelayed(this, slideIntervalMs);
		}
	};
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final Runnable mediaRotationTask = new Runnable() {
		@Override
		public void run() {
			if (!bannerShown) { mainHandler.removeCallbacks(mediaRotationTask); return; }

			if (thirdImageSwitcher != null) {
				// Fails with a NullPointerException whenever the third switcher is set.
				throw null;
			}

			mainHandler.removeCallbacks(mediaRotationTask);
			mainHandler.postDelayed(this, pendingIndex);
		}
	};
	/**
	 * onResume asks the update manager for update info only when this equals 1.
	 */
	public volatile int loadCounter = 0;
	public boolean tooltipRequest = false;
	/**
	 * Time of the last link tap handled by NodeWebViewClient; taps within one second of it are
	 * dropped.
	 */
	public long lastClickTime = 0L;

	/**
	 * Offers the city and partner offline download together. Free space at the storage path and
	 * the two media sizes are turned into whole MiB; the need is the city's size (200 if unknown)
	 * plus the partner's (50 if unknown). With at least 20 MiB left after the load, a confirm
	 * dialog goes on through DispatchClickListener with argument 2. With 0 to 19 MiB left, or less
	 * than nothing, an info dialog with only a cancel button shows the matching message. For
	 * example, 1000 MiB free, a 300 MiB city and an 80 MiB partner leave 620, so the confirm
	 * dialog appears.
	 */
	public static void showCityMemoryCheck(HotelInfoHotelAndCityEnterActivity a) {
		String cityId = AppPreferences.instance.getDestinationId();
		File dir = new File(NetworkUtils.getStoragePath());
		// Dividing bytes by 1048576 gives MiB; the cast to int drops the fraction, so 1.9 MiB
		// counts as 1.
		int freeSpaceMb = (int) (dir.getFreeSpace() / 1048576f);
		int neededMbCity = 200;
		try {
			// Any failure here, such as an unknown city or a missing size, keeps the 200 MiB
			// estimate.
			neededMbCity = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue() / 1048576f);
		} catch (Exception e) {
			// keep the default estimate
		}
		int neededMbHotel = 50;
		try {
			// Any failure, such as no container or no DAO yet, keeps the 50 MiB estimate.
			neededMbHotel = (int) ((int) AppData.getInstance().getContainer().hotelDAO.getMediaSize() / 1048576f);
		} catch (Exception e) {
			// keep the default estimate
		}
		int neededMb = neededMbCity + neededMbHotel;
		// Space expected to remain after the download; 20 MiB is the least margin that allows
		// going on.
		int freeSpace = freeSpaceMb - neededMb;
		final int threshold = 20;
		Dialog dialog;
		if (freeSpace >= threshold) {
			String message = a.getString(R.string.memory_check_result_ok, neededMb,
					"" + freeSpaceMb);
			dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(a, a.getString(R.string.memory_check),
					message, a.getString(R.string.going_on),
					a.getString(android.R.string.cancel), new DispatchClickListener(a, cityId, 2), NoOpDialogClickListener.instance,
					R.layout.alert_dialog_3);
		} else {
			String message;
			DialogFactory.DialogBuilders dialogFactory;
			String title;
			String cancelText;
			DialogInterface.OnClickListener clickListener;
			// Both cases show only a cancel button: 0 to 19 MiB left picks the first short-space
			// message, a negative value the second. For example, 390 free and 380 needed leave 10,
			// so the first message is shown.
			if (freeSpace >= 0) {
				message = a.getString(R.string.memory_check_result_no_ok_1, neededMb,
						"" + freeSpaceMb);
				dialogFactory = DialogFactory.DialogBuilders.INSTANCE;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = NoOpDialogClickListener.instance;
			} else {
				message = a.getString(R.string.memory_check_result_no_ok_2, neededMb,
						"" + freeSpaceMb);
				dialogFactory = DialogFactory.DialogBuilders.INSTANCE;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = NoOpDialogClickListener.instance;
			}
			dialog = dialogFactory.createInfoDialog(a, title, message, cancelText, clickListener);
		}
		// Keeps a tap outside from dismissing the dialog, so the user must pick a button.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Hotel-only version of showCityMemoryCheck. The need is the partner's media size alone, 50
	 * MiB when it cannot be read, and the confirm dialog goes on through DialogOptionClickListener
	 * with argument 0. The same 20 MiB margin splits the three dialogs; for example, 100 MiB free
	 * and a 90 MiB partner leave 10, so only the short-space message is offered.
	 */
	public static void showHotelMemoryCheck(HotelInfoHotelAndCityEnterActivity a) {
		File dir = new File(NetworkUtils.getStoragePath());
		int freeSpaceMb = (int) (dir.getFreeSpace() / 1048576f);
		int neededMb = 50;
		try {
			neededMb = (int) ((int) AppData.getInstance().getContainer().hotelDAO.getMediaSize() / 1048576f);
		} catch (Exception e) {
			// keep the default estimate
		}
		int freeSpace = freeSpaceMb - neededMb;
		final int threshold = 20;
		Dialog dialog;
		if (freeSpace >= threshold) {
			String message = a.getString(R.string.memory_check_result_ok, neededMb,
					"" + freeSpaceMb);
			dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(a, a.getString(R.string.memory_check),
					message, a.getString(R.string.going_on),
					a.getString(android.R.string.cancel), new DialogOptionClickListener(a, 0), NoOpDialogClickListener.instance,
					R.layout.alert_dialog_3);
		} else {
			String message;
			DialogFactory.DialogBuilders dialogFactory;
			String title;
			String cancelText;
			DialogInterface.OnClickListener clickListener;
			if (freeSpace >= 0) {
				message = a.getString(R.string.memory_check_result_no_ok_1, neededMb,
						"" + freeSpaceMb);
				dialogFactory = DialogFactory.DialogBuilders.INSTANCE;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = NoOpDialogClickListener.instance;
			} else {
				message = a.getString(R.string.memory_check_result_no_ok_2, neededMb,
						"" + freeSpaceMb);
				dialogFactory = DialogFactory.DialogBuilders.INSTANCE;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = NoOpDialogClickListener.instance;
			}
			dialog = dialogFactory.createInfoDialog(a, title, message, cancelText, clickListener);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Moves the hotel background one step forward, wrapping after the last node. Index 0, while a
	 * hotel root node id exists, shows the hotel's own image from preferences in its "tablet"
	 * form. Any other index builds the image name from the node's main image key, or from the key
	 * of its first image when it has no main images, looked up in the container's hotel media URLs
	 * as prefix plus key. The new index is stored only when the try block completes, so a thrown
	 * error leaves the old image and index in place.
	 */
	public static void showNextImage(HotelInfoHotelAndCityEnterActivity a) {
		if (a.backgroundSwitcher != null) {

			int currentIndex = a.currentImageIndex;
			currentIndex++;
			// Wraps to the first node; with three nodes, index 2 becomes 0.
			if (currentIndex > a.hotelNodes.size() - 1) {
				currentIndex = 0;
			}

			try {
				a.backgroundSwitcher.setInAnimation(a.slideInAnimation);
				a.backgroundSwitcher.setOutAnimation(a.animation);

				Drawable drawable = null;
				if (AppData.getInstance().getHotelDAO() != null
						&& AppData.getInstance().getHotelDAO().getRootNodeId() != null && currentIndex == 0) {
					String path = AppPreferences.instance.getHotelImage();
					if (path != null && !path.isEmpty()) {
						// String.replace changes every "mobile" in the path to "tablet".
						path = path.replace("mobile", "tablet");
						drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(path,
								a.backgroundSwitcher, 0, 0, a, "", null, null, 0);
						// A null drawable leaves the switcher showing its current image.
						if (drawable != null) {
							a.backgroundSwitcher.setImageDrawable(drawable);
						}
					}
				} else {
					String imageName = null;
					AppDataContainer container = AppData.getInstance().getContainer();
					Node hotelNode = a.hotelNodes.get(currentIndex);
					if (hotelNode.getMainImages() != null) {
						if (container != null) {
							// The third element of the main image array is the key into
							// hotelMediaUrls.
							String key = hotelNode.getMainImages()[2];
							final Map<String, String> map = container.hotelMediaUrls;
							if (map != null && map.containsKey(key)) {
								// The map's value is a URL prefix; the key is appended as the file
								// name.
								imageName = container.hotelMediaUrls.get(key) + key;
							}
						}
					} else if (container != null) {
						// Without main images, the first entry of getImages supplies the key; an
						// empty list throws and ends the step through the catch below.
						String key = hotelNode.getImages().get(0)[2];
						final Map<String, String> map = container.hotelMediaUrls;
						if (map != null && map.containsKey(key)) {
							imageName = container.hotelMediaUrls.get(key) + key;
						}
					}
					// imageName stays null when the key is not in the map, and is passed on as is.
					drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imageName,
							a.backgroundSwitcher, 0, 0, a, "", null, null, 0);
					if (drawable != null) {
						if (a.backgroundSwitcher != null)
							a.backgroundSwitcher.setImageDrawable(drawable);
					}
				}

				a.currentImageIndex = currentIndex;

			} catch (Exception ex) {
				Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
			}
		}
	}

	/**
	 * Mirror of showNextImage that steps backward with the left-moving animations, wrapping from 0
	 * to the last node. For example, with three nodes index 0 becomes 2; landing on index 0 with a
	 * hotel root node shows the hotel image from preferences.
	 */
	public static void showPreviousImage(HotelInfoHotelAndCityEnterActivity a) {
		if (a.backgroundSwitcher != null) {

			int currentIndex = a.currentImageIndex;
			currentIndex--;
			if (currentIndex < 0) {
				currentIndex = a.hotelNodes.size() - 1;
			}

			try {
				a.backgroundSwitcher.setInAnimation(a.moveInLeftAnimation);
				a.backgroundSwitcher.setOutAnimation(a.slideOutAnimation);

				Drawable drawable = null;
				if (AppData.getInstance().getHotelDAO() != null
						&& AppData.getInstance().getHotelDAO().getRootNodeId() != null && currentIndex == 0) {
					String path = AppPreferences.instance.getHotelImage();
					if (path != null && !path.isEmpty()) {
						path = path.replace("mobile", "tablet");
						drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(path,
								a.backgroundSwitcher, 0, 0, a, "", null, null, 0);
						if (drawable != null) {
							a.backgroundSwitcher.setImageDrawable(drawable);
						}
					}
				} else {
					String imageName = null;
					AppDataContainer container = AppData.getInstance().getContainer();
					Node hotelNode = a.hotelNodes.get(currentIndex);
					if (hotelNode.getMainImages() != null) {
						if (container != null) {
							String key = hotelNode.getMainImages()[2];
							final Map<String, String> map = container.hotelMediaUrls;
							if (map != null && map.containsKey(key)) {
								imageName = container.hotelMediaUrls.get(key) + key;
							}
						}
					} else if (container != null) {
						String key = hotelNode.getImages().get(0)[2];
						final Map<String, String> map = container.hotelMediaUrls;
						if (map != null && map.containsKey(key)) {
							imageName = container.hotelMediaUrls.get(key) + key;
						}
					}
					drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(imageName,
							a.backgroundSwitcher, 0, 0, a, "", null, null, 0);
					if (drawable != null) {
						a.backgroundSwitcher.setImageDrawable(drawable);
					}
				}

				a.currentImageIndex = currentIndex;

			} catch (Exception ex) {
				Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
			}
		}
	}

	/**
	 * Starts the map download for the fixed default destination. Its "citiesViewMode" entry is
	 * kept when it parses as a number, so a partial download such as "35" keeps its value, and is
	 * set to "0" otherwise. The map is saved, then AppData's map timer starts with the destination
	 * language.
	 */
	public final void startDefaultCityMapDownload() {
		String cityId = "6013cb190c0ab3a3829adfdc";
		HashMap<String, String> viewModes = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
		// Reset the view mode to "0" unless a numeric one is already stored
		boolean validMode = false;
		// A missing entry, or one such as "online" that is not a number, gets "0" below.
		String mode = viewModes.get(cityId);
		if (mode != null) {
			try {
				Integer.parseInt(mode);
				validMode = true;
			} catch (Exception e) {
				// not a number, reset below
			}
		}
		if (!validMode) {
			viewModes.put(cityId, "0");
		}
		AppPreferences.instance.setMap(viewModes, "citiesViewMode");
		AppData.getInstance().startTimerForCityMap(cityId, AppPreferences.instance.getDestinationLanguage());
	}

	/** Shows the city's and the partner's download progress, each second while either loads. */
	public void refreshSpinner() {
		// Removing any queued copy first keeps one polling chain, however often this is called.
		mainHandler.removeCallbacks(progressTask);
		mainHandler.post(progressTask);
	}

	/**
	 * Writes the city and partner progress through showProgress, then reposts itself after one
	 * second while AppData still holds a city map timer or a hotel timer. Once both timer maps are
	 * empty it runs one last time and stops, leaving the final state on screen.
	 */
	public final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			// The city's entry in "citiesViewMode" goes to titleView and citiesIcon; the partner's
			// entry in "hotelsLoad" goes to hotelsPercentText and avatarView.
			showProgress(AppPreferences.instance.getStringMap("citiesViewMode").get(AppPreferences.instance.getDestinationIdOrNull()), titleView, citiesIcon);
			showProgress(AppPreferences.instance.getStringMap("hotelsLoad").get(AppPreferences.instance.getHotelId()), hotelsPercentText, avatarView);
			if (!AppData.getInstance().getCheckDlsTimerForMap2().isEmpty() || !AppData.getInstance().getCheckDlsTimerForHotel2().isEmpty())
				mainHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Shows one progress value. A null value, "online", or a missing view leaves everything as it
	 * is. "100" shows the loaded text without a percent sign and the delete icon. Any other value
	 * shows the formatted percentage with "%" appended and the cancel icon, so "42" becomes the
	 * loaded_percent text for 42 followed by "%".
	 */
	private void showProgress(String percent, TextView text, ImageView icon) {
		if (percent == null || percent.equals("online") || text == null || icon == null) return;
		boolean loaded = percent.equals("100");
		text.setText(loaded ? String.format(getString(R.string.loaded_percent_2), "")
				: String.format(getString(R.string.loaded_percent), percent) + "%");
		icon.setImageResource(loaded ? R.drawable.delete2 : R.drawable.cancel);
	}

	/**
	 * Restarts the partner's offline download. It needs a network, a hotel id and ready data, and
	 * otherwise returns, with a toast only for a missing network. Any running hotel timer is
	 * cancelled and removed and the stored percentage dropped, so the new timer starts from a
	 * clean state; the cancel icon then marks the download as running before refreshSpinner begins
	 * polling.
	 */
	public final void startHotelDownload() {
		if (!NetworkUtils.isNetworkAvailable()) {
			AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
			return;
		}
		String hotelId = AppPreferences.instance.getHotelId();
		if (hotelId == null) {
			return;
		}
		if (!dataReady) {
			return;
		}
		Timer timer = AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
		if (timer != null) {
			timer.cancel();
			AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
		}
		AppData.getInstance().getHotelsPercents().remove(hotelId);
		ImageView icon = this.avatarView;
		if (icon != null) {
			icon.setImageResource(R.drawable.cancel);
		}
		AppData.getInstance().startTimerForHotel();
		refreshSpinner();
	}

	/**
	 * Rewrites media URLs in HTML to local file paths for offline use. For each start of the fixed
	 * media URL prefix it takes the first ".jpg", then ".png", then ".mp4" after it, bounded by
	 * the next start when there is one, and cuts out the URL including that extension. The file
	 * name after its last "/" picks the folder: "hotel_<id>" when it is a key of hotelMediaUrls,
	 * "hotel_<id>_<language>" when it is a key of hotelLangMediaUrls, and no change otherwise. For
	 * example, a URL ending in "/abc.jpg", with "abc.jpg" in hotelMediaUrls and hotel id H,
	 * becomes localPrefix + "hotel_H/abc.jpg". Without a container the HTML comes back unchanged.
	 */
	public final String replaceMediaUrlsWithLocalPaths(String html, String localPrefix) {
		String result = html;
		AppDataContainer container = AppData.getInstance().getContainer();
		if (container == null) {
			return html;
		}
		// The lookahead matches with zero width, so each place where the media URL prefix starts
		// is found, one start per URL.
		Matcher matcher = Pattern.compile("(?=(https://media.example/pub/node/1/))").matcher(html);
		ArrayList<Integer> starts = new ArrayList<>();
		while (matcher.find()) {
			starts.add(matcher.start());
		}
		int index = -1;
		for (Integer start : starts) {
			index++;
			try {
				int lastIndex = starts.size() - 1;
				String folder = null;
				// ".mp4" is the starting value, so a match on ".mp4" keeps it; null marks a URL
				// with no known extension, which is left out.
				String extension = ".mp4";
				int end;
				if (index < lastIndex) {
					// The media file must end before the next URL begins
					end = html.indexOf(".jpg", start);
					int next = index + 1;
					// No ".jpg" before the next URL, so ".png" is tried, then ".mp4", under the
					// same bound.
					if (end == -1 || end >= starts.get(next)) {
						end = html.indexOf(".png", start);
						if (end > -1 && end < starts.get(next)) {
							extension = ".png";
						} else {
							end = html.indexOf(".mp4", start);
							if (end == -1 || end >= starts.get(next)) {
								extension = null;
							}
						}
					} else {
						extension = ".jpg";
					}
				} else {
					// The last URL has no following start, so any later match counts.
					end = html.indexOf(".jpg", start);
					if (end <= -1) {
						end = html.indexOf(".png", start);
						if (end > -1) {
							extension = ".png";
						} else {
							end = html.indexOf(".mp4", start);
							if (end <= -1) {
								extension = null;
							}
						}
					} else {
						extension = ".jpg";
					}
				}
				if (extension != null && end > -1) {
					int begin = starts.get(index);
					// All three extensions are four characters, so adding 4 puts the end just past
					// the extension.
					end += 4;
					String url = html.substring(begin, end);
					String fileName = url.substring(url.lastIndexOf("/") + 1);
					Map<String, String> hotelMediaUrls = container.hotelMediaUrls;
					if (hotelMediaUrls != null && hotelMediaUrls.containsKey(fileName)) {
						folder = "hotel_" + AppPreferences.instance.getHotelId();
					} else {
						Map<String, String> hotelLangMediaUrls = container.hotelLangMediaUrls;
						if (hotelLangMediaUrls != null && hotelLangMediaUrls.containsKey(fileName)) {
							folder = "hotel_" + AppPreferences.instance.getHotelId() + "_"
									+ AppPreferences.instance.getHotelLanguage();
						}
					}
					if (folder != null) {
						// String.replace changes every copy of the URL in the result, so a URL
						// that appears twice is handled in one pass.
						result = result.replace(url, localPrefix + folder + "/" + fileName);
					}
				}
			} catch (Exception e) {
				// leave this URL unchanged
			}
		}
		return result;
	}

    public ImageView overlayImageView;
    public FrameLayout contentFrame;
    public Animation fadeAnimation;
    public boolean screenInitialized;

    /**
     * Guard so a double tap does not start the services screen twice; onResume clears it.
     */
    public boolean servicesOpening = false;
    /**
     * onBackPressed sets this while online so repeated back presses do not start the multi-city
     * loader twice; onStart clears it.
     */
    public boolean cityImageLoading = false;

    /**
     * Decides whether the partner's push notifications need a question. It acts only with a hotel
     * id, push enabled in the hotel data, the hotel in neither the disabled nor the enabled owner
     * list, and a network. Hotels in the must-be list are subscribed at once and true comes back;
     * any other hotel gets a yes/no dialog and false. Callers use the result to decide whether to
     * go on with checkForAppUpdate or requestPushNotificationPermission, so false, meaning a
     * dialog is on screen, holds those back.
     */
    public final boolean checkPushNotificationPermission() {
        if (AppPreferences.instance.getHotelId() != null && AppData.getInstance().getHotelDAO() != null
                && AppData.getInstance().getHotelDAO().isPushEnabled()) {
            String hotelId = AppPreferences.instance.getHotelId();
            if (!AppPreferences.instance.getDisPushOwners().contains(hotelId) && !AppPreferences.instance.getEnPushOwners().contains(hotelId) && NetworkUtils.isNetworkAvailable()) {
                if (AppPreferences.instance.getMustBePushOwners().contains(hotelId)) {
                    FirebaseService.subscribe();
                    return true;
                } else {
                    String s = getString(R.string.receive_notifications_question) + " " + AppPreferences.instance.getHotelName();
                    DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "", s,
                            getString(R.string.answer_yes),
                            getString(R.string.answer_no),
                            new HotelInfoPushPermissionClickListener(this),
                            new ClearHotelDataClickListener(this),
                            R.layout.alert_dialog_3).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the page saved as the last page id, which has the form "kind:id" with an optional
     * ":key:value". "node" opens a node or the offers node, "class" an activity by name, "poi" the
     * business or plain poi screen, "service" goes through handleNodeLink, and "poionmap" opens a
     * user favorite on the map. It returns true only when it navigated; an unknown kind, a missing
     * target, or any exception, such as a null id or a missing part, gives false.
     */
    public final boolean handleCommandLink() {
        try {
            String[] lastPageId = AppPreferences.instance.getLastPageId().split(":");
            switch (lastPageId[0]) {
                case "node":
                    // The fixed id "offers_generated_node" opens through openOffersNode.
                    if (lastPageId[1].equals("offers_generated_node")) {
                        if (openOffersNode())
                            return true;
                    } else {
                        // Any other id opens the node when it exists; a missing node falls through
                        // to the false result.
                        Node node = AppData.getInstance().getNodeById(lastPageId[1]);
                        if (node != null) {
                            openNode(node);
                            return true;
                        }
                    }
                    break;

                case "class":
                    HashMap<String, Object> params = new HashMap<>();
                    // Only a four-part id carries a parameter: "true" and "false" become Booleans
                    // and anything else stays a string, so "class:.X:flag:true" passes {flag:
                    // true}.
                    if (lastPageId.length == 4) {
                        if (lastPageId[3].equals("true"))
                            params.put(lastPageId[2], true);
                        else if (lastPageId[3].equals("false"))
                            params.put(lastPageId[2], false);
                        else
                            params.put(lastPageId[2], lastPageId[3]);
                    }
                    openActivity(lastPageId[1], params);
                    return true;

                case "poi":
                    Bundle bundle = new Bundle();
                    PoiItem poi = AppData.getInstance().getPoiById(lastPageId[1]);
                    if (poi != null) {
                        Intent intent;
                        if (poi.getViewType() != null && poi.getViewType().equals(PoiViewType.business))
                            intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIBusinessActivity");
                        else
                            intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIActivity");
                        bundle.putString("activityTitle", poi.getTitle());
                        bundle.putString("poiId", lastPageId[1]);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return true;
                    }
                    break;

                case "service":
                    if (handleNodeLink(lastPageId[1], this))
                        return true;
                    break;

                case "poionmap":
                    bundle = new Bundle();
                    bundle.putBoolean("my_points_key", true);
                    // Only a poi the user saved as a favorite is opened on the map.
                    if (FavoritesHelper.isUserFavorite(lastPageId[1])) {
                        bundle.putString("poiId", lastPageId[1]);
                        bundle.putInt("key_route_id", 0);
                        Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.FastMapActivity");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return true;
                    }
            }
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
        return false;
    }

    /**
     * Starts the offline download for the given destination after a space check. The need is the
     * destination's media size in MiB, 200 if it cannot be read. With at least 20 MiB left, the
     * map entry is made numeric, the label shows the stored percentage, and the map timer and
     * progress polling start; otherwise an info dialog shows the short-space message. For example,
     * 150 MiB free against a 200 MiB destination leaves -50, so the second message is shown.
     */
    public final void checkStorageAndCacheCity(String partnerHotelId) {
        long freeSpace = (int) (new File(NetworkUtils.getStoragePath()).getFreeSpace() / 1048576.0F);
        long mediaSize = 200;
        try {
            mediaSize = (int) (AppData.getInstance().getContainer().destinationDAO.getMediaSize() / 1048576.0F);
        } catch (Exception ignored) {
        }
        long spaceLeft = freeSpace - mediaSize;
        if (spaceLeft >= 20) {
            HashMap<String, String> mapCityCaching = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
            try {
                // A missing entry becomes "0"; a non-numeric one such as "online" throws in
                // parseInt and becomes "0" in the catch; a number such as "37" is kept, so the
                // label resumes at 37%.
                if (mapCityCaching.get(partnerHotelId) == null)
                    mapCityCaching.put(partnerHotelId, "0");
                else
                    Integer.parseInt(mapCityCaching.get(partnerHotelId));
            } catch (Exception ignored) {
                mapCityCaching.put(partnerHotelId, "0");
            }
            AppPreferences.instance.setMap(mapCityCaching, "citiesViewMode");
            String progress = mapCityCaching.get(partnerHotelId);
            citiesIcon.setImageResource(R.drawable.cancel);
            String s = String.format(getString(R.string.loaded_percent), progress);
            // "100" means already complete: the label drops the percent sign and the icon offers
            // deletion.
            if (progress.equals("100")) {
                s = String.format(getString(R.string.loaded_percent_2), "");
                citiesIcon.setImageResource(R.drawable.delete2);
            }
            String withPercent = s + "%";
            titleView.setText(withPercent);
            if (progress.equals("100"))
                titleView.setText(s);
            titleView.invalidate();
            AppData.getInstance().startTimerForCityMap(partnerHotelId, AppPreferences.instance.getDestinationLanguage());
            refreshSpinner();
        } else {
            String s;
            DialogFactory.DialogBuilders df;
            Dialog dialog;
            if (spaceLeft >= 0) {
                s = getString(R.string.memory_check_result_no_ok_1, mediaSize, "" + freeSpace);
                df = DialogFactory.DialogBuilders.INSTANCE;
                dialog = df.createInfoDialog(this, getString(R.string.memory_check), s, getString(android.R.string.cancel), NoOpDialogClickListener.instance);
            } else {
                s = getString(R.string.memory_check_result_no_ok_2, mediaSize, "" + freeSpace);
                df = DialogFactory.DialogBuilders.INSTANCE;
                dialog = df.createInfoDialog(this, getString(R.string.memory_check), s, getString(android.R.string.cancel), NoOpDialogClickListener.instance);
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Opens the services screen for the node that mapCache assigns to the current hotel, and
     * returns whether it did. When the container is still incomplete six minutes after filling
     * began, the start page opens instead and this screen finishes. While data is not ready it
     * records pendingCityServices, so checkStartupState calls this again once loading ends. A
     * hotel that is not in mapCache, or no hotel at all, gives false.
     */
    public final boolean openServicesIfReady() {
        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId == null) {
            return false;
        } else if (mapCache.get(hotelId) != null) {
            if (this.isDataIncomplete()) {
                long curTime = System.currentTimeMillis();
                // 360000 ms is six minutes; a zero start time means no fill was recorded and skips
                // the restart.
                if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && curTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 360000L) {
                    Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return false;
                }
            }
            if (!HotelInfoHotelAndCityEnterActivity.dataReady) {
                // Of the pending flags checkStartupState tests in turn, only pendingCityServices
                // stays set, so its branch is the one that runs.
                pendingOpen = false;
                isLocked = false;
                busy = false;
                pendingCityServices = true;
                AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
                return false;
            }

            if (this.servicesOpening)
                return false;
            this.servicesOpening = true;

            // Clears the pending flags and target before leaving.
            pendingOpen = false;
            isLocked = false;
            busy = false;
            pendingTarget = null;

            Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity");
            Bundle bundle = new Bundle();
            bundle.putString("nodeId", mapCache.get(hotelId));
            intent.putExtras(bundle);
            startActivity(intent);

            AppData.getInstance().cacheSights();

            return true;
        }

        return false;
    }

    /**
     * Cancels or deletes the city's offline content. It flags the load as interrupted, drops the
     * city from "citiesViewMode" and saves the map, and puts the tapped control's label and icon
     * back to the download state. It then deletes the city's ".sqlite" files through the download
     * manager and removes every tracked download whose key or string form contains the id.
     */
    public final void removeCityOffline(View view, String partnerHotelId, Map<String, String> stringMap) {
        AppData.getInstance().isInterruptLoading.put(partnerHotelId, true);

        stringMap.remove(partnerHotelId);
        AppPreferences.instance.setMap(stringMap, "citiesViewMode");

        // Searches the views under the tapped view's parent; a view matches when its string form
        // contains the name of the label or icon.
        ArrayList<View> views = collectChildViews((View) view.getParent());
        for (View v : views) {
            if (v instanceof TextView && v.toString().contains("cityOfflineText")) {
                ((TextView) v).setText(getString(R.string.load_for_offline_2));
                v.invalidate();
            } else if (v instanceof ImageView && v.toString().contains("cityOfflineImg")) {
                ((ImageView) v).setImageResource(R.drawable.download1);
                v.invalidate();
            }
        }

        ArrayList<String> rawFileName = new ArrayList<>();
        rawFileName.add(partnerHotelId);
        DMDownloadManager.getInstance().cleanSystemDM(rawFileName, ".sqlite");

        // Iterator.remove drops entries during the walk without a ConcurrentModificationException.
        Iterator<Map.Entry<String, IDownload>> it = DMDownloadManager.getInstance().getDownloads().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IDownload> pair = it.next();
            if (pair.getValue().toString().contains(partnerHotelId) || pair.getKey().contains(partnerHotelId)) {
                it.remove();
            }
        }
        AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
    }

    /**
     * Partner version of removeCityOffline: the same steps on "hotelsLoad" and on the partner's
     * offline label and icon.
     */
    public final void removePartnerOffline(View view, String partnerHotelId, Map<String, String> stringMap) {
        AppData.getInstance().isInterruptLoading.put(partnerHotelId, true);

        stringMap.remove(partnerHotelId);
        AppPreferences.instance.setMap(stringMap, "hotelsLoad");

        ArrayList<View> views = collectChildViews((View) view.getParent());
        for (View v : views) {
            if (v instanceof TextView && v.toString().contains("partnerOfflineText")) {
                ((TextView) v).setText(getString(R.string.load_for_offline_2));
                v.invalidate();
            } else if (v instanceof ImageView && v.toString().contains("partnerOfflineImg")) {
                ((ImageView) v).setImageResource(R.drawable.download1);
                v.invalidate();
            }
        }

        ArrayList<String> rawFileName = new ArrayList<>();
        rawFileName.add(partnerHotelId);
        DMDownloadManager.getInstance().cleanSystemDM(rawFileName, ".sqlite");

        Iterator<Map.Entry<String, IDownload>> it = DMDownloadManager.getInstance().getDownloads().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IDownload> pair = it.next();
            if (pair.getValue().toString().contains(partnerHotelId) || pair.getKey().contains(partnerHotelId)) {
                it.remove();
            }
        }
        AGActionBarActivity.showToast(getResources().getString(R.string.delete_content_success));
    }

    /**
     * Starts the city's offline download in the background. The "citiesViewMode" entry is made
     * numeric as in checkStorageAndCacheCity and saved, the lite-load flag for the id is set to
     * false, and a UiActionTask of kind 7 runs on a new HandlerThread with a random name. The
     * tapped control and the city label then show the cancel state at 0%, and refreshSpinner polls
     * the progress.
     */
    public final void startCityCaching(String partnerHotelId, View view) {
        HashMap<String, String> mapCityCaching = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
        try {
            if (mapCityCaching.get(partnerHotelId) == null)
                mapCityCaching.put(partnerHotelId, "0");
            else
                Integer.parseInt(mapCityCaching.get(partnerHotelId));
        } catch (Exception ignored) {
            mapCityCaching.put(partnerHotelId, "0");
        }
        AppPreferences.instance.setMap(mapCityCaching, "citiesViewMode");

        JsonRequestHelper.isLoadLiteCompleted.put(partnerHotelId, false);
        UiActionTask uiActionTask = new UiActionTask(partnerHotelId, 7);
        HandlerThread gT = new HandlerThread(randomString());
        gT.start();
        final Handler threadHandler = new Handler(gT.getLooper());
        threadHandler.post(uiActionTask);

        if (view != null) {
            ArrayList<View> views = collectChildViews((View) view.getParent());
            for (View v : views) {
                if (v instanceof TextView && v.toString().contains("cityOfflineText")) {
                    ((TextView) v).setText(getString(R.string.text_button_cancel));
                } else if (v instanceof ImageView && v.toString().contains("cityOfflineImg")) {
                    ((ImageView) v).setImageResource(R.drawable.cancel);
                }
            }
        }
        if (titleView != null) {
            String s = String.format(getString(R.string.loaded_percent), "0");
            s = s + "%";
            titleView.setText(s);
            titleView.invalidate();
            if (citiesIcon != null)
                citiesIcon.setImageResource(R.drawable.cancel);
        }

        refreshSpinner();
    }

    /**
     * Starts the hotel background slideshow when the poi data asks for one, and returns whether it
     * did. The poi is "poi_2" in the partner's alter mode and "poi" otherwise; it must wrap a
     * PoiDocWrapper with a positive image interval and at least one image node id. hotelNodes gets
     * the root node first, then each image node that exists. When the list holds exactly one node,
     * false comes back, and callers make the hotel card clickable instead. For example, an
     * interval of 7 with a root node and two image nodes gives three nodes and a 7000 ms delay.
     */
    public final boolean startImageSlideshow() {
        if (AppPreferences.instance.getHotelId() == null)
            return false;

        AppDataContainer appDataContainer = AppData.getInstance().getContainer();
        PoiItem v_poi = null;
        if (appDataContainer != null && appDataContainer.isAlterModeForPartner)
            v_poi = AppData.getInstance().getPoiById("poi_2");
        else
            v_poi = AppData.getInstance().getPoiById("poi");
        if (v_poi != null && v_poi.poi instanceof PoiDocWrapper) {
            PoiDocWrapper poi = (PoiDocWrapper) v_poi.poi;
            if (poi.getImageInterval() > 0) {
                if (poi.getImageNodeIds() != null && !poi.getImageNodeIds().isEmpty()) {
                    cityCycleIndex = poi.getImageInterval() * 1000;

                    this.hotelNodes = new ArrayList<>();
                    if (AppData.getInstance().getHotelDAO().getRootNodeId() != null)
                        this.hotelNodes.add(AppData.getInstance().getNodeById(AppData.getInstance().getHotelDAO().getRootNodeId()));

                    for (String nodeId : poi.getImageNodeIds().values()) {
                        Node node = AppData.getInstance().getNodeById(nodeId);
                        if (node != null)
                            this.hotelNodes.add(node);
                    }

                    // Resets to the first image and keeps one pending tick.
                    if (this.hotelNodes.size() != 1) {
                        slideshowRunning = true;
                        this.currentImageIndex = 0;
                        slideshowHandler.removeCallbacks(cityRotationTask);
                        slideshowHandler.postDelayed(cityRotationTask, this.cityCycleIndex);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the services screen for the current destination, and returns whether it did. When the
     * container is still incomplete six minutes after filling began, the start page opens instead.
     * While data is not ready it sets busy, which checkStartupState tests first, so it calls this
     * again once loading ends. Without a destination id it gives false.
     */
    public final boolean openServicesForHotel() {
        if (this.isDataIncomplete()) {
            long curTime = System.currentTimeMillis();
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && curTime - AppPreferences.instance.getLastTimeStartFillAppContainer() > 360000L) {
                Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return false;
            }
        }
        if (!HotelInfoHotelAndCityEnterActivity.dataReady) {
            pendingOpen = false;
            isLocked = false;
            // busy set, with the other two cleared, makes checkStartupState retry this method.
            busy = true;
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return false;
        }

        if (AppPreferences.instance.getDestinationIdOrNull() != null) {
            if (this.servicesOpening)
                return false;
            this.servicesOpening = true;

            pendingOpen = false;
            isLocked = false;
            busy = false;
            pendingTarget = null;

            Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity");
            Bundle bundle = new Bundle();
            bundle.putString("nodeId", AppPreferences.instance.getDestinationId());
            intent.putExtras(bundle);
            startActivity(intent);

            AppData.getInstance().cacheSights();

            return true;
        }
        return false;
    }

    /**
     * Opens the node behind the city slide now shown. The entry's title field holds the value
     * loadSlideshow read from imageNodeIds; it is looked up as a destination node, then, after
     * registering the offers root node, with getNodeById. A FastMapActivity node stops playback
     * and music, may first offer a speech engine install, and posts a NavigationEvent. An
     * attachment info node opens the information screen, and any other node goes through openNode.
     * When openNode fails, the switchers and contain-layout views get their normal opacity back.
     */
    public final void openNodeAtIndex() {

        String idStr = null;
        try {
            idStr = cityEntries.get(this.currentCityIndex).title;
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }

        if (idStr == null)
            return;

        // An id already registered in ItemRepository returns without opening anything.
        if (ItemRepository.getInstance().getItem(idStr) != null)
            return;

        if (idStr.isEmpty())
            return;

        if (idStr.equals(AppData.getInstance().getOffersRootNodeId())) {
            openOffersNode();
            return;
        }
        Node nextNode = AppData.getInstance().getDestinationNodeById(idStr);
        // Not a destination node: the offers root node is registered in ItemRepository and the id
        // is looked up again with getNodeById.
        if (nextNode == null) {
            ItemRepository.getInstance().register(AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId()));
            nextNode = AppData.getInstance().getNodeById(idStr);
        }
        // Nothing found: the city switcher is set back to full opacity and a toast says the object
        // was not found.
        if (nextNode == null) {
            cityImageSwitcher.setAlpha(1f);
            AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
            return;
        } else if (nextNode.getLocation() != null)
            AppData.getInstance().setCurrentSubdestinationId(idStr);

        if (nextNode.getActivityClassName() != null && nextNode.getActivityClassName().equals(".FastMapActivity")) {
            // The install offer appears only when no speech engine is available, the download
            // manager is not active and a network exists.
            if(!TtsChecker.instance.isAvailable() && !NetworkUtils.state.isDownloadManagerActive() && NetworkUtils.isNetworkAvailable()) {
                Dialog ttsDialog = DialogFactory.DialogBuilders.INSTANCE.createYesNoDialog(
                        this,
                        R.string.attention,
                        R.string.tts_install_text,
                        R.string.dialog_ok,
                        android.R.string.no,
                        new ActivityInstallClickListener(this, 2));
                ttsDialog.show();
            }
            PlaybackManager.getInstance().stop();
            BackgroundMusicController.getInstance().release();
            if(!openNode(nextNode)) {
                // openNode returned false: full opacity is restored, and in contain layout the
                // shadow goes back to 0.6 and the picture to 1, where they are visible.
                if (backgroundSwitcher != null)
                    backgroundSwitcher.setAlpha(1f);

                if (cityImageSwitcher != null)
                    cityImageSwitcher.setAlpha(1f);

                if (this.containLayout) {
                    LinearLayout backPictureIVLL = (LinearLayout) this.findViewById(R.id.backPictureShadowLL);
                    if (backPictureIVLL != null && backPictureIVLL.getVisibility() == View.VISIBLE)
                        backPictureIVLL.setAlpha(0.6f);

                    ImageView backPictureIV = (ImageView) this.findViewById(R.id.backPictureIV);
                    if (backPictureIV != null && backPictureIV.getVisibility() == View.VISIBLE)
                        backPictureIV.setAlpha(1f);
                }
            }

            // Posted after the map open, whether or not openNode succeeded.
            EventBus.getInstance().post(new NavigationEvent());
        } else {
            HashMap<String, Object> map = new HashMap<>();
            HashMap<String, Object> params = new HashMap<>();
            // Gives the node an empty parameter map when it has none.
            if(nextNode.getParams()==null)
                nextNode.setParams(params);
            if (IHotelNode.NODE_TYPE.INFO.name().equals(nextNode.getType()) && nextNode.isFromAttachment()) {
                map.put("nodeId", nextNode.getId());
                map.put("documentNumber", "0");
                map.put("activityTitle", nextNode.getName());
                this.openActivity(".hotels.HotelInfoInformationActivity", map);
            } else {
                // An offers root node opened while the current subdestination is a different id is
                // registered again before opening.
                setBackgroundNodeParams(nextNode);
                if(nextNode.getId().equals(AppData.getInstance().getOffersRootNodeId()) && AppData.getInstance().getCurrentSubdestinationId() != null && !AppData.getInstance().getCurrentSubdestinationId().equals(idStr)) {
                    nextNode = ItemRepository.getInstance().register(nextNode);
                }
                if(!openNode(nextNode)) {
                    if (backgroundSwitcher != null)
                        backgroundSwitcher.setAlpha(1f);

                    if (cityImageSwitcher != null)
                        cityImageSwitcher.setAlpha(1f);

                    if (this.containLayout) {
                        LinearLayout backPictureIVLL = (LinearLayout) this.findViewById(R.id.backPictureShadowLL);
                        if (backPictureIVLL != null && backPictureIVLL.getVisibility() == View.VISIBLE)
                            backPictureIVLL.setAlpha(0.6f);

                        ImageView backPictureIV = (ImageView) this.findViewById(R.id.backPictureIV);
                        if (backPictureIV != null && backPictureIV.getVisibility() == View.VISIBLE)
                            backPictureIV.setAlpha(1f);
                    }
                }
            }
        }
    }

    public LinearLayout                           bottomBar;

    public boolean                                hotelSectionOpened          = false;

    public boolean                                slideshowStopped            = false;

    /**
     * One city slide, as loadSlideshow fills it: title is the value from imageNodeIds that
     * openNodeAtIndex opens, code is the image file name with its "-tablet" suffix or null when no
     * such image is listed, and description is the caption text.
     */
    public static final class CityEntry
    {
        public String title;
        public String code;
        public String description;

        public CityEntry(String title, String code, String description){
            this.title = title;
            this.code = code;
            this.description = description;
        }
    }

    /**
     * Opens the hotel section and returns whether it did. While data is not ready it sets
     * isLocked, so checkStartupState calls this again once loading ends. hotelSectionOpened blocks
     * a second open until onResume clears it. A custom root page node opens in the HTML custom
     * node screen, otherwise the services screen opens at the hotel's root node; without hotel
     * data a timed message says there is no hotel information.
     */
    public final boolean openHotelSection(){
        // Data is incomplete and was filled more than six minutes ago: restart from the start page
        if (isDataIncomplete()){
            long timeNow = System.currentTimeMillis();
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0 && timeNow - AppPreferences.instance.getLastTimeStartFillAppContainer() > 1000 * 60 * 6){
                Intent intent = new Intent().setClassName(HotelInfoHotelAndCityEnterActivity.this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return false;
            }
        }
        if (!dataReady){
            reloadRequested = false;
            busy = false;
            isLocked = true;
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return false;
        }
        if (AppPreferences.instance.getHotelId() == null){
            return false;
        }
        if (hotelSectionOpened) return false;
        hotelSectionOpened = true;
        reloadRequested = false;
        isLocked = false;
        busy = false;
        overlayView = null;
        if (AppData.getInstance().getHotelDAO() != null && AppPreferences.instance.hasHotelId()){
            boolean shown = false;
            String customNodeId = AppData.getInstance().getHotelDAO().getRootPageCustomNodeId();
            if (customNodeId != null && !customNodeId.trim().isEmpty()){
                Intent intent = new Intent().setClassName(HotelInfoHotelAndCityEnterActivity.this, "com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode");
                intent.putExtra("nodeId", customNodeId);

                startActivity(intent);
                shown = true;
            }
            if (!shown){
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("nodeId", AppData.getInstance().getHotelDAO().getRootNodeId());
                openActivity(".hotels.HotelInfoServicesActivity", params);
            }
            AppData.getInstance().cacheSights();
            return true;
        }else{
            AppData.getInstance().cacheSights();
            showTimedDialog(1000,
                            getResources().getString(R.string.no_hotel_info));
        }
        return false;
    }

    /**
     * Builds the city slideshow once per visible period: cityEntries from the destination's image
     * map, the banner width, the first slide with its fitted caption, the layout 2 arrangement,
     * and the rotation timer when there is more than one slide. The labelled try block lets each
     * check leave early with break, which jumps to the test of slideShowPrepared. After a
     * successful setup it also sizes the banner in layout 1, shows the arrows for more than one
     * slide, and binds the music service once.
     */
    public final void loadSlideshow()
    {
        if (cityCardBound)
            return;

        cityCardBound = true;
        boolean slideShowPrepared = false;

        prepare:
        try {
            if (bannerLayout == null)
                break prepare;
            // Hidden until the first image is shown further down.
            bannerLayout.setVisibility(View.GONE);

            // In layout 1, for a hotel listed in mapCache, size class 0 leaves the slideshow out
            // in landscape or below 710 dp of height, and size class 1 leaves it out in landscape.
            if (layoutMode != 2) {
                String hotelId = AppPreferences.instance.getHotelId();
                if (AGActionBarActivity.deviceSizeClass == 0) {
                    if (hotelId != null && mapCache.containsKey(hotelId)) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            break prepare;
                        if (AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density < 710f)
                            break prepare;
                    }
                }else if (AGActionBarActivity.deviceSizeClass == 1){
                    if (hotelId != null && mapCache.containsKey(hotelId)){
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            break prepare;
                    }
                }
            }

            // preparing all city images to rotate
            cityEntries = new ArrayList<CityEntry>();
            AppDataContainer cont = AppData.getInstance().getContainer();
            try {
                Map<String, String> imageNodeIds = cont.destinationInfoDoc.imageNodeIds;
                Map<String, String> imageNodeTitles = cont.destinationInfoDoc.imageNodeTitles;
                // Each map entry is keyed by an image guid and gives the value stored as the
                // entry's title. The ".jpg" tablet image is preferred over the ".png" one. When
                // citiesLoaded is true, an entry whose trimmed title equals one fixed string is
                // left out.
                for (Map.Entry<String, String> entry : imageNodeIds.entrySet()) {
                    String fName = entry.getValue();
                    String originalGuid = entry.getKey();
                    String guid = null;
                    try {
                        if (cont.destinationInfoDoc.images.contains(originalGuid + "-tablet.jpg")) {
                            guid = originalGuid + "-tablet.jpg";
                        } else if (cont.destinationInfoDoc.images.contains(originalGuid + "-tablet.png")) {
                            guid = originalGuid + "-tablet.png";
                        }
                        String title = imageNodeTitles.get(originalGuid);
                        if (title == null || !title.trim().equals("mypersonal.guide") || !citiesLoaded) {
                            CityEntry cityEntry = new CityEntry(fName, guid, title);
                            cityEntries.add(cityEntry);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }catch(Exception e){
                Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
            }

            // No slides means no slideshow; the code after the block then only arranges the bottom
            // bar.
            if (cityEntries == null || cityEntries.isEmpty())
                break prepare;

            // densityDpi holds the screen height in dp and densityBridgepointDpi the width in dp.
            final float densityDpi = AGActionBarActivity.displayMetrics.heightPixels / AGActionBarActivity.displayMetrics.density;
            final float densityBridgepointDpi = AGActionBarActivity.displayMetrics.widthPixels / AGActionBarActivity.displayMetrics.density;

            int orientationType = this.getResources().getConfiguration().orientation;
            // Layout 2 uses half the short side, or, when citiesLoaded, all of the width in
            // portrait and 0.8 of the height in landscape. Layout 1 divides by 2.2, 2.4 or 2.8 for
            // size classes 0, 1 and 2; for example, a class 2 tablet 800 dp wide in portrait gets
            // about 285.7 dp.
            if (layoutMode == 2) {
                if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                    // Width of background image occupy 50% of width
                    bannerWidthDp = densityBridgepointDpi / 2;
                    if (this.citiesLoaded)
                        bannerWidthDp = densityBridgepointDpi;
                } else {
                    bannerWidthDp = densityDpi / 2;
                    if (this.citiesLoaded)
                        bannerWidthDp = densityDpi * 0.8f;
                }
            }else {
                if (AGActionBarActivity.deviceSizeClass == 0) {
                    if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                        bannerWidthDp = densityBridgepointDpi / 2.2f;
                    } else {
                        bannerWidthDp = densityDpi / 2.2f;
                    }
                } else if (AGActionBarActivity.deviceSizeClass == 1) {
                    if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                        bannerWidthDp = densityBridgepointDpi / 2.4f;
                    } else {
                        bannerWidthDp = densityDpi / 2.4f;
                    }
                } else if (AGActionBarActivity.deviceSizeClass == 2) {
                    if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                        bannerWidthDp = densityBridgepointDpi / 2.8f;
                    } else {
                        bannerWidthDp = densityDpi / 2.8f;
                    }
                }
            }

            try {
                // The interval is in seconds; a missing document leaves -1, which the floor below
                // raises to 5000.
                slideIntervalMs = cont.destinationInfoDoc.imageInterval * 1000;
            } catch (Exception e) {
                Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
            }

            if (slideIntervalMs < 5000)
                slideIntervalMs = 5000;

            // The first slide is shown at once, without waiting for the timer.
            CityEntry img = cityEntries.get(0);

            AppDataContainer lcont = AppData.getInstance().getContainer();
            try {
                if (lcont != null && lcont.cityMediaUrls != null && lcont.cityMediaUrls.containsKey(img.code)) {
                    String mediaUrl = null;
                    if (lcont.cityMediaUrls != null && lcont.cityMediaUrls.containsKey(img.code))
                        mediaUrl = lcont.cityMediaUrls.get(img.code)+img.code;

                    if (mediaUrl != null) {
                        String cap = img.description.trim();
                        String[] tokens = cap.split(" ");
                        float textSize = 0;

                        // Puts each word on its own line and remembers the first longest word, the
                        // one the font has to fit.
                        StringBuilder sb = new StringBuilder("");
                        int max = 0;
                        int ind = 0;
                        for(int i = 0; i < tokens.length; i++){
                            if (i > 0)
                                sb.append("\n");
                            sb.append(tokens[i].trim());
                            if (tokens[i].trim().length() > max){
                                max = tokens[i].trim().length();
                                ind = i;
                            }
                        }
                        cap = "";

                        float[] fontSizes = { 16f, 20f, 22f };
                        textSize = fontSizes[AGActionBarActivity.deviceSizeClass];
                        // Only captions of fewer than four words are shown; longer ones leave cap
                        // empty, and the caption view gets an empty text.
                        if (tokens.length < 4) {
                            cap = sb.toString();

                            // Side margins of 32, 40 and 60 dp per size class, in pixels.
                            float[] margins = { 32f * AGActionBarActivity.displayMetrics.density, 40f * AGActionBarActivity.displayMetrics.density, 60f * AGActionBarActivity.displayMetrics.density };
                            // Available caption width in pixels
                            int width = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density) - (int) margins[AGActionBarActivity.deviceSizeClass];

                            float[] minSize = { 10f, 12f, 14f };
                            Paint mPaint = new Paint();
                            float scaledSizeInPixels = textSize;
                            // Shrink the font until the longest word fits or the minimum size is reached
                            for (int i = 0; i < 100; i++) {
                                // Each pass is 2 sp smaller. At size class 0, a word too wide at
                                // 16 and 14 but fitting at 12 stops at 12 and uses 11; at the 10
                                // sp minimum the loop stops anyway, giving 9.
                                scaledSizeInPixels = fontSizes[AGActionBarActivity.deviceSizeClass] - (i * 2f);
                                mPaint.setTextSize(scaledSizeInPixels * AGActionBarActivity.displayMetrics.density);
                                int wrd = (int) mPaint.measureText(tokens[ind]);
                                if (wrd > width && scaledSizeInPixels > minSize[AGActionBarActivity.deviceSizeClass]) {
                                    continue;
                                }else{
                                    textSize = scaledSizeInPixels - 1f;
                                    break;
                                }
                            }
                        }

                        // The loader also receives the caption, caption view, banner and size; a
                        // null result leaves the switcher and caption unchanged.
                        Drawable resource = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(mediaUrl, cityImageSwitcher, 0, 0, this, cap, captionView, bannerLayout, textSize);
                        if (resource != null) {
                            cityImageSwitcher.setImageDrawable(resource);

                            SpannableString content = new SpannableString(cap);
                            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                            captionView.setText(content);
                            captionView.setTextSize(textSize);

                            // The banner becomes visible only once the first image is there.
                            if (bannerLayout.getVisibility() == View.GONE) {
                                bannerLayout.setVisibility(View.VISIBLE);
                                bannerLayout.invalidate();
                            }
                        }

                        if (layoutMode == 2) {
                            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                // The condition reduces to citiesLoaded. Then the banner takes the
                                // whole weight and a left margin of 6, 10 or 14 dp by size class,
                                // and the bottom panel is hidden; otherwise banner and bottom
                                // panel share the space half and half.
                                if (this.citiesLoaded || (this.citiesLoaded && !this.bannerPending)) {
                                    // Hide bottom panel
                                    LinearLayout.LayoutParams bannerParams = (LinearLayout.LayoutParams) bannerLayout.getLayoutParams();
                                    bannerParams.weight = 1f;
                                    LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) bottomPanel.getLayoutParams();
                                    bp.weight = 0f;

                                    bottomPanel.setVisibility(View.GONE);

                                    float left = 6f;
                                    if (AGActionBarActivity.deviceSizeClass == 1) {
                                        left = 10f;
                                    }
                                    if (AGActionBarActivity.deviceSizeClass == 2)
                                        left = 14f;
                                    ViewGroup.LayoutParams lp = bannerLayout.getLayoutParams();
                                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                                        ((ViewGroup.MarginLayoutParams) lp).leftMargin = (int) (AGActionBarActivity.displayMetrics.density * left);
                                        bannerLayout.requestLayout();
                                    }
                                } else {
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerLayout.getLayoutParams();
                                    lp.weight = 0.5f;
                                    LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) bottomPanel.getLayoutParams();
                                    bp.weight = 0.5f;
                                }
                            } else {
                                // In landscape, citiesLoaded gives the banner its computed width
                                // and the bottom panel none; otherwise each gets half of
                                // heightPixels.
                                if (this.citiesLoaded || (this.citiesLoaded && !this.bannerPending)) {
                                    bannerLayout.getLayoutParams().width = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density);
                                    bottomPanel.getLayoutParams().width = 0;
                                    bottomPanel.setVisibility(View.GONE);
                                } else {
                                    bannerLayout.getLayoutParams().width = AGActionBarActivity.displayMetrics.heightPixels / 2;
                                    bottomPanel.getLayoutParams().width = AGActionBarActivity.displayMetrics.heightPixels / 2;
                                }
                            }

                            bannerLayout.invalidate();
                            bottomPanel.invalidate();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
            }
            captionView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
            bannerShown = true;
            currentCityIndex = 0;
            // A single slide needs no rotation timer.
            if (cityEntries.size() > 1) {
                hotelRotationHandler.removeCallbacks(hotelRotationTask);
                hotelRotationHandler.postDelayed(hotelRotationTask, slideIntervalMs);
            }
            slideShowPrepared = true;
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
        }

        // Without a slideshow, layout 2 still needs the bottom bar decision when citiesLoaded is
        // false.
        if (! slideShowPrepared){
            if (layoutMode == 2 && !this.citiesLoaded) {
                // Show the bottom panel
                if (bottomBar != null) {
                    // Hidden first, then shown unless the hotel data says there is no city guide
                    // while the destination is the fixed default id, and hidden again when the
                    // "hide_bottom_rectangle" preference is set.
                    bottomBar.setVisibility(View.GONE);
                    if (AppData.getInstance().getHotelDAO() == null || ! (AppData.getInstance().getHotelDAO().isNoCityGuide() && AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc"))){
                        bottomBar.setVisibility(View.VISIBLE);
                    }

                    if (AppPreferences.instance.preferences.getBoolean("hide_bottom_rectangle", false))
                        bottomBar.setVisibility(View.GONE);
                }
            }
            return;
        }

        try {
            // Show the bottom panel
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
                if (AppData.getInstance().getHotelDAO() == null || ! (AppData.getInstance().getHotelDAO().isNoCityGuide() && AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc"))){
                    bottomBar.setVisibility(View.VISIBLE);
                }

                if (AppPreferences.instance.preferences.getBoolean("hide_bottom_rectangle", false))
                    bottomBar.setVisibility(View.GONE);
            }

            float paddingDpi = 6f;
            if (AGActionBarActivity.deviceSizeClass == 1)
                paddingDpi = 10f;
            if (AGActionBarActivity.deviceSizeClass == 2)
                paddingDpi = 14f;
            // The banner is 0.7 times as tall as it is wide.
            float heightDpi = bannerWidthDp * 0.7f;
            int orientation = this.getResources().getConfiguration().orientation;

            if (layoutMode != 2) {
                // Layout 1 pins the banner to the bottom-end corner with equal margins of 6, 10 or
                // 14 dp.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density), (int) (heightDpi * AGActionBarActivity.displayMetrics.density));
                params.gravity = Gravity.BOTTOM | Gravity.END;
                int paddingPx = (int) (paddingDpi * AGActionBarActivity.displayMetrics.density);
                params.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
                bannerLayout.setLayoutParams(params);
            }
            bannerLayout.invalidate();

            if (cityEntries.size() == 1) // only one element, no scroll needed
                return;
            // Show the arrows to rotate back and forth
            ImageView imageViewScrollLeft = (ImageView) findViewById(R.id.arrow_left);
            ImageView imageViewScrollRight = (ImageView) findViewById(R.id.arrow_right);

            imageViewScrollLeft.setVisibility(View.VISIBLE);
            imageViewScrollRight.setVisibility(View.VISIBLE);

            // String literals with the same text are one interned object, so this lock is the same
            // as the one in showHotelDescription and the MODULE lock in showMmgBanner; together
            // with bannerRequested it keeps the bind to one call.
            synchronized ("HotelInfoHotelAndCityEnterActivity") {
                if ( ! isServiceBound) {
                    if ( ! bannerRequested) {
                        bannerRequested = true;
                        if (bindMusicService()) {
                            isServiceBound = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
        }
    }

    /**
     * Open link @param url in Custom Tab, or with a view intent if that is not possible.
     *
     * @param url String. URL to open.
     */
    public final void openLink(String url)
    {
        // Stays true until a custom tab or the in-app web view has been started; then the plain
        // view intent at the end is skipped.
        boolean open = true;
        CustomTabsSession navigationHandler = getCustomTabSession();
        if (navigationHandler != null && isPartnerMode) {
            if ( ! url.startsWith("http")) {
                url = "https://" + url;
            }
            // Also needs activeDialog to be set and mayLaunchUrl to succeed.
            if (activeDialog != null && navigationHandler.mayLaunchUrl(Uri.parse(url), null, null)) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(navigationHandler);
                    // OR with 0xFF000000 makes the toolbar color fully opaque.
                    int customToolbarColor = (getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border)) | 0xFF000000;
                    int customNavBarColor = (getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));

                    builder.setToolbarColor(customToolbarColor);
                    builder.setSecondaryToolbarColor(customNavBarColor);

                    builder.setShowTitle(true);

                    builder.setUrlBarHidingEnabled(true);

                    builder.setInstantAppsEnabled(true);

                    // The home action button returns to this screen through an immutable
                    // PendingIntent.
                    Intent intent = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.home_7_128);

                    builder.setActionButton(icon, getString(R.string.web_home), pi);

                    builder.setSecondaryToolbarViews(BottomBarManager.buildRemoteViews(this, beaconScanner), BottomBarManager.getClickableIds(), BottomBarManager.createPendingIntent(this));

                    // Animation for open and close - current activity
                    builder.setStartAnimations(this, R.anim.move_in, R.anim.move_out);
                    builder.setExitAnimations(this, R.anim.move_in, R.anim.move_out);

                    final CustomTabsIntent customTabsIntent = builder.build();

                    Uri uri = Uri.parse(url);
                    String packageName = CustomTabsClient.getPackageName(HotelInfoHotelAndCityEnterActivity.this, null);

                    // With no browser package that supports custom tabs, the page opens in
                    // WebviewActivity.
                    if (packageName == null) {
                        Intent webIntent = new Intent(this, WebviewActivity.class);
                        webIntent.putExtra("extra.url", uri.toString());
                        startActivity(webIntent);
                    } else {
                        customTabsIntent.intent.setPackage(packageName);
                        customTabsIntent.launchUrl(this, uri);
                    }
                    open = false;
                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!",e);
                }
            }
        }
        if (open) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Space check before the city download started from the city card. The need is the city's
     * media size in MiB, 200 if unknown; with at least 20 MiB left, the confirm dialog goes on
     * through SelectionClickListener with the city id and tapped view. 0 to 19 MiB left shows the
     * first short-space message with MultiConstantClickListener.fourth on its button; a negative
     * value shows the second message with a no-op button.
     */
    public final void showCityMemoryDialog(String cityId, View view) {
        File path = new File(NetworkUtils.getStoragePath());
        int space = (int) (path.getFreeSpace() / 1048576.0F);
        int needSpace = 200;

        try {
            needSpace = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue() / 1048576.0F);
        } catch (Exception e) { }

        int spaceAfterLoad = space - needSpace;

        Dialog dialog;

        if (spaceAfterLoad >= 20) {
            String msg = getString(R.string.memory_check_result_ok, Integer.valueOf(needSpace),
                    "" + space);
            dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, getString(R.string.memory_check), msg,
                            getString(R.string.going_on), getString(android.R.string.cancel), new SelectionClickListener(this, cityId, view),
                                    NoOpDialogClickListener.instance, R.layout.alert_dialog_3);
        } else if (spaceAfterLoad >= 0) {
            String msg = getString(R.string.memory_check_result_no_ok_1, Integer.valueOf(needSpace),
                    "" + space);
            dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this,
                            getString(R.string.memory_check), msg, getString(android.R.string.cancel),
                                    MultiConstantClickListener.fourth);
        } else {
            String msg = getString(R.string.memory_check_result_no_ok_2, Integer.valueOf(needSpace),
                    "" + space);
            dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this,
                            getString(R.string.memory_check), msg, getString(android.R.string.cancel),
                                    NoOpDialogClickListener.instance);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Hotel version of showCityMemoryDialog: the need is the partner's media size, 50 MiB if
     * unknown. The confirm dialog goes on through DialogOptionClickListener with argument 0, and
     * the 0 to 19 MiB case uses ConstantClickListener.third on its button.
     */
    public final void showHotelMemoryDialog() {
        File path = new File(NetworkUtils.getStoragePath());
        int space = (int) (path.getFreeSpace() / 1048576.0F);
        long needSpace = 50;
        try {
            needSpace = (long) (AppData.getInstance().getContainer().hotelDAO.getMediaSize() / 1048576.0F);
        } catch (Exception e) { }

        long spaceAfterLoad = space - needSpace;

        Dialog dialog;

        if (spaceAfterLoad >= 20) {
            String msg = getString(R.string.memory_check_result_ok, Long.valueOf(needSpace),
                    "" + space);
            dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, getString(R.string.memory_check), msg, getString(R.string.going_on),
                    getString(android.R.string.cancel), new DialogOptionClickListener(this, 0), NoOpDialogClickListener.instance, R.layout.alert_dialog_3);
        } else if (spaceAfterLoad >= 0) {
            String msg = getString(R.string.memory_check_result_no_ok_1, Long.valueOf(needSpace),
                    "" + space);
            dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this,
                    getString(R.string.memory_check), msg, getString(android.R.string.cancel), ConstantClickListener.third);
        } else {
            String msg = getString(R.string.memory_check_result_no_ok_2, Long.valueOf(needSpace),
                    "" + space);
            dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this,
                    getString(R.string.memory_check), msg, getString(android.R.string.cancel), NoOpDialogClickListener.instance);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Writes the hotel name into the title views and sizes it. The stored name is replaced, and
     * saved, by the hotel data's name when both exist and differ; with compareWithPrev, an
     * unchanged name returns early. A null stored name falls back to the first "@@" field of the
     * partner record, and a blank result leaves the views as they are.
     */
    public final void updateTitleText(boolean compareWithPrev) {
        if (AppPreferences.instance.getHotelId() == null)
            return;
        String hotelName = AppPreferences.instance.getHotelName();
        AppDataContainer appContainer = AppData.getInstance().getContainer();
        if (appContainer != null) {
            HotelDAO hotelDAO = appContainer.hotelDAO;
            if (hotelDAO != null) {

                String hotelNameNew = hotelDAO.getName();
                if (hotelName != null && hotelNameNew != null && !hotelNameNew.equals(hotelName)) {
                    AppPreferences.instance.setHotelName(hotelNameNew);
                    hotelName = hotelNameNew;
                } else if (hotelNameNew != null && hotelNameNew.equals(hotelName) && compareWithPrev)
                    return;
            }
        }
        if (hotelName == null) {
            Map<String, String> hotelsNamesMap = AppPreferences.instance.getStringMap("partnersData");
            String currentHotelId = AppPreferences.instance.getHotelId();
            String hotelOfferJSON = hotelsNamesMap.get(currentHotelId);
            if (hotelOfferJSON != null) {
                try {
                    String aPartnerName = hotelOfferJSON.split("@@")[0];
                    hotelName = aPartnerName;
                } catch (Exception e) { }
            }
        }
        if (hotelName == null || hotelName.trim().isEmpty())
            return;
        hotelName = hotelName.trim();

        cityTextView.setText(hotelName);
        if (layoutMode == 2 && hotelSmallTitle != null) {
            hotelSmallTitle.setText(hotelName);
            hotelSmallTitle.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        }

        // Widths of 204, 316 and 404 dp and base sizes of 20, 30 and 32 sp per size class. A name
        // wider than the limit loses 3 sp, one wider than 1.8 times the limit loses 6. At size
        // class 0 and density 2 the limit is 408 px, so a 500 px name is set at 17 sp and an 800
        // px one at 14 sp.
        float maxNameWidth = 204 * AGActionBarActivity.displayMetrics.density;
        if (AGActionBarActivity.deviceSizeClass == 1)
            maxNameWidth = 316 * AGActionBarActivity.displayMetrics.density;
        else if (AGActionBarActivity.deviceSizeClass == 2)
            maxNameWidth = 404 * AGActionBarActivity.displayMetrics.density;
        Paint paint = new Paint();
        float[] textSizesSp = {20f, 30f, 32f};
        float cityTitleSizeSp = textSizesSp[AGActionBarActivity.deviceSizeClass];
        paint.setTextSize(textSizesSp[AGActionBarActivity.deviceSizeClass] * AGActionBarActivity.displayMetrics.density);
        // notice: paint must have the same text size which used for display!!!
        float measureTextWidth = paint.measureText(hotelName);
        if (measureTextWidth > (1 * maxNameWidth))
            cityTitleSizeSp = textSizesSp[AGActionBarActivity.deviceSizeClass] - 3;
        if (measureTextWidth > (1.8f * maxNameWidth))
            cityTitleSizeSp = textSizesSp[AGActionBarActivity.deviceSizeClass] - 6;

        cityTextView.setTextSize(cityTitleSizeSp);
        cityTextView.invalidate();
        if (layoutMode == 2 && hotelSmallTitle != null)
            hotelSmallTitle.invalidate();
    }

    /**
     * Toggles the city's offline content from the city card. After the restart and data checks it
     * cancels both city timers and drops the stored total. A numeric entry below 100, a download
     * in progress, is removed at once, and 100 asks before deleting through
     * CityEnterDialogClickListener. A missing, "online" or non-numeric entry starts a download,
     * behind a network check and the memory dialog. For example, "57" is cancelled, "100" asks,
     * and "online" offers the download.
     */
    public void loadOrRemoveCityOffline(View view) {
        // restart from the start page when filling the app container has taken more than six minutes
        if (isDataIncomplete()) {
            long currentTimeMillis = System.currentTimeMillis();
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0) {
                if ((currentTimeMillis - AppPreferences.instance.getLastTimeStartFillAppContainer()) > ((long)6 * 1000 * 60)) {
                    Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }

        if (!dataReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }

        final String cityId = AppPreferences.instance.getDestinationId();
        Timer timer1 = AppData.getInstance().getCheckDlsTimerForMap2().get(cityId);
        if (timer1 != null) {
            timer1.cancel();
            AppData.getInstance().getCheckDlsTimerForMap2().remove(cityId);
        }
        Timer timer2 = AppData.getInstance().getCheckDlsTimer2().get(cityId);
        if (timer2 != null) {
            timer2.cancel();
            AppData.getInstance().getCheckDlsTimer2().remove(cityId);
        }
        AppData.getInstance().getCitiesTotalPercents().remove(cityId);
        Map<String, String> citiesViewModeMap = AppPreferences.instance.getStringMap("citiesViewMode");
        int loadPercent = -1;
        if (citiesViewModeMap.get(cityId) != null) {
            try {
                if (!citiesViewModeMap.get(cityId).equals("online"))
                    loadPercent = Integer.parseInt(citiesViewModeMap.get(cityId));
            } catch (Exception e) { }
        }
        if (loadPercent > -1) {
            if (loadPercent < 100)
                removeCityOffline(view, cityId, citiesViewModeMap);
            else {
                String msg = getString(R.string.delete_content);
                Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this,
                        getString(R.string.delete_offline_content), msg, getString(R.string.going_on),
                        getString(android.R.string.cancel), new CityEnterDialogClickListener(this, view, cityId, citiesViewModeMap), NoOpDialogClickListener.instance, R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
            } else {
                // Below Build.VERSION_CODES.R the storage permission is asked first and the dialog
                // follows on grant; a denial does nothing. From R on, the dialog comes at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {}

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity.this.showCityMemoryDialog(cityId, view);
                        }
                    });
                else
                    showCityMemoryDialog(cityId, view);
            }
        }
    }

    /**
     * Partner version of loadOrRemoveCityOffline on "hotelsLoad". A number below 100 is cancelled
     * and 100 asks through ConfirmCityClickListener. Anything else, "online" included since
     * parseInt fails on it, offers the download through showHotelMemoryDialog.
     */
    public void loadOrRemovePartnerOffline(View view) {
        // restart from the start page when filling the app container has taken more than six minutes
        if (isDataIncomplete()) {
            long currentTimeMillis = System.currentTimeMillis();
            if (AppPreferences.instance.getLastTimeStartFillAppContainer() > 0) {
                if ((currentTimeMillis - AppPreferences.instance.getLastTimeStartFillAppContainer()) > ((long)6 * 1000 * 60)) {
                    Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }

        final String hotelId = AppPreferences.instance.getHotelId();

        if (hotelId == null)
            return;

        if (!dataReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }

        Timer timer = AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
        if (timer != null) {
            timer.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
        }
        AppData.getInstance().getHotelsPercents().remove(hotelId);

        Map<String, String> hotelsLoadMap = AppPreferences.instance.getStringMap("hotelsLoad");
        int loadPercent = -1;
        if (hotelsLoadMap.get(hotelId) != null) {
            try {
                loadPercent = Integer.parseInt(hotelsLoadMap.get(hotelId));
            } catch (Exception e) { }
        }
        if (loadPercent > -1) {
            if (loadPercent < 100) {
                removePartnerOffline(view, hotelId, hotelsLoadMap);
            } else {
                String msg = getString(R.string.delete_content);
                Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this,
                        getString(R.string.delete_offline_content), msg, getString(R.string.going_on), getString(android.R.string.cancel),
                        new ConfirmCityClickListener(this, view, hotelId, hotelsLoadMap), NoOpDialogClickListener.instance, R.layout.alert_dialog_3);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequestListener() {
                        @Override
                        public final void onPermissionsDenied() {}

                        @Override
                        public final void onPermissionsGranted() {
                            HotelInfoHotelAndCityEnterActivity.this.showHotelMemoryDialog();
                        }
                    });
                else
                    showHotelMemoryDialog();
            }
        }
    }

    /**
     * Copies the hotel node's gallery colors into preferences as overrides of the destination
     * colors. Within three seconds of the last successful run it returns at once. Otherwise both
     * overrides are cleared first, so they are set again only when the hotel data asks for
     * overwriting and the node with the hotel's id has those colors. The timestamp moves only when
     * that node is found, so a missing node allows another try right away; commit writes each
     * change before returning.
     */
    public final synchronized void applyDestinationColors() {
        if ((System.currentTimeMillis() - lastColorUpdateMillis) < 3000)
            return;
        AppDataContainer appContainer = AppData.getInstance().getContainer();
        AppPreferences.instance.preferences.edit().putString("overwrite_dest_color_text", null).commit();
        AppPreferences.instance.preferences.edit().putString("overwrite_dest_color", null).commit();
        if (appContainer == null || AppPreferences.instance.getHotelId() == null)
            return;
        HotelInfoDoc hotelInfoDoc = appContainer.hotelInfoDoc;
        if (hotelInfoDoc != null && hotelInfoDoc.overwriteDestinationColor) {
            String hotelId = AppPreferences.instance.getHotelId();
            Node node = AppData.getInstance().getNodeById(hotelId);

            if (node != null) {
                if (node.getGalleryFontColor() != null) {
                    AppPreferences.instance.preferences.edit().putString(
                            "overwrite_dest_color_text", node.getGalleryFontColor()).commit();
                }
                if (node.getGalleryGradientBGColor() != null) {
                    AppPreferences.instance.preferences.edit().putString(
                            "overwrite_dest_color", node.getGalleryGradientBGColor()).commit();
                }
                lastColorUpdateMillis = System.currentTimeMillis();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1666 carries the list of available voices; a missing list throws in
        // requireNonNull.
        if (requestCode == 1666 && data != null) {
            ArrayList<String> availableVoicesFromJson = data.getStringArrayListExtra("availableVoices");
            NetworkUtils appUtils = NetworkUtils.instance;
            Objects.requireNonNull(availableVoicesFromJson);
            appUtils.availableVoices = availableVoicesFromJson;
        }

        // A cancelled result for request 1002 calls finishAffinity and then ends the process.
        if (requestCode == 1002 && resultCode == RESULT_CANCELED) {
            finishAffinity();
            System.exit(0);
        }
    }

    /**
     * Back first closes a visible service list. Without a city to return to, it stops location
     * updates and finishes. Otherwise it opens the multi-city loader for the return city with
     * "autoReturnToCitiesList" set, guarded by cityImageLoading so that, while online, a second
     * press does not start it twice.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = findViewById(R.id.serviceListContainer);
        Fragment serviceListFragment = this.serviceListFragment;
        if (serviceListFragment != null && serviceListFragment.getView() != null
                && this.serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null)
            hideServiceList();
        else {
            if (AppData.getInstance().getReturnToCityInfo() == null) {
                if (DelayScheduler.instance != null) {
                    DelayScheduler scheduler = DelayScheduler.instance;
                    try {
                        ((android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(scheduler);
                    } catch (Exception e) { }
                }
                finish();
                return;
            }
            if (cityImageLoading)
                return;
            if (NetworkUtils.isNetworkAvailable())
                cityImageLoading = true;
            AppData.getInstance().setSelectedCurrencyTo(null);
            Intent intent = new Intent(this, HotelInfoStartPageLoadMultiCityActivity.class);
            Bundle extras = new Bundle();
            // The city to return to goes under the "cityId" key.
            extras.putString("cityId", AppData.getInstance().getReturnToCityInfo().destinationId);
            extras.putBoolean("autoReturnToCitiesList", true);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    public CardView cityCard;
    public ImageView cityImage;
    public LinearLayout cityOfflineLayout;
    /**
     * titleView and citiesIcon show the city's offline state, hotelsPercentText and avatarView the
     * partner's; onStart, showProgress and the download methods write them.
     */
    public TextView titleView;
    public ImageView citiesIcon;
    public LinearLayout layoutHeader;
    public TextView hotelsPercentText;
    public ImageView avatarView;

    /**
     * From the "autoReturnToCitiesList" extra; checkStartupState then opens the start page as from
     * the menu when there is no last page id.
     */
    public boolean autoReturnToCities;

    /**
     * Set when field 7 or 8 of the partner record is missing; onStart then skips its layout
     * recheck.
     */
    public boolean hasParseError;
    public boolean viewsReady = false;
    public boolean citySwitchPending = false;
    /**
     * From the "refreshBasesImmediately" extra; when an app data update is already running,
     * checkStartupState calls checkAppDataUpdate.
     */
    public boolean isDownloading = false;

    /**
     * Picks the layout from the partner record, wires the views, switchers, gestures and splash,
     * sizes the cards, and reads the launch extras. With the full-load extra it then calls
     * checkStartupState, or starts a polling timer behind a spinner while the container is still
     * being filled. Without that extra it marks data ready and checks for an update, and without
     * any extras it only checks push permission.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appRestartCheckDone = false;
        this.isServiceBound = false;
        loadingInProgress = false;

        int currentOrientation = getResources().getConfiguration().orientation;
        // Stored statically; every sizing method reads these metrics.
        AGActionBarActivity.displayMetrics = getResources().getDisplayMetrics();
        Bundle b = getIntent().getExtras();

        // layoutMode 2 is used when citiesLoaded or when field 7 of the partner record is
        // "fullpage", and only with a hotel id and a stored record; otherwise it stays 1. For
        // example, a record with "fullpage" in field 7 and "contain" in field 8 gives layout 2 in
        // contain mode.
        layoutMode = 1;
        if (AppPreferences.instance.getDestinationId().equals("6013cb190c0ab3a3829adfdc")) {
            this.citiesLoaded = true;
        } else {
            this.citiesLoaded = false;
        }

        if ("6013cb190c0ab3a3829adfdc".equals(AppPreferences.instance.getHotelCityId())) {
            this.bannerPending = true;
        } else {
            this.bannerPending = false;
        }

        this.containLayout = false;
        this.isPendingRefresh = false;
        if (AppPreferences.instance.getHotelId() != null) {
            Map<String, String> dataHolder = AppPreferences.instance.getStringMap("partnersData");
            String id = AppPreferences.instance.getHotelId();
            // Partner settings are stored as one "@@"-separated record per hotel
            String data = dataHolder.get(id);
            if (data != null) {
                this.calendar = Calendar.getInstance();
                this.hasParseError = false;
                String[] dataParts = data.split("@@");

                try {
                    this.containLayout = "contain".equals(dataParts[8]);
                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    this.hasParseError = true;
                }
                if (!this.citiesLoaded) {
                    try {
                        if (dataParts[7].equals("fullpage"))
                            layoutMode = 2;
                    } catch (Exception e) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        this.hasParseError = true;
                    }
                } else {
                    layoutMode = 2;
                }
            }
        }

        setContentView(layoutMode == 2 ? R.layout.activity_hotel_city_enter_2 : R.layout.activity_hotel_city_enter);

        // In layout 2 the web container is shown for partners listed as having an HTML start page.
        if (layoutMode == 2 && AppPreferences.instance.getHotelId() != null) {
            if (AppPreferences.instance.getPartnersHtmlStartPage().contains(AppPreferences.instance.getHotelId())) {
                FrameLayout webContainer = (FrameLayout) findViewById(R.id.web_container);
                if (webContainer != null) {
                    webContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        // A return city equal to the current destination is cleared, so back finishes instead of
        // reopening the same city.
        if (AppData.getInstance().getReturnToCityInfo() != null && AppData.getInstance().getReturnToCityInfo().destinationId != null) {
            if (AppData.getInstance().getReturnToCityInfo().destinationId.equals(AppPreferences.instance.getDestinationId()))
                AppData.getInstance().setReturnToCityInfo(null);
        }

        if (savedInstanceState == null) {
            File servicesCacheFile = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");
            // && binds tighter than ||, so the fragment is added when the cache file exists and is
            // not empty, or when a network is up.
            if (servicesCacheFile.exists() && servicesCacheFile.length() != 0 || NetworkUtils.isNetworkAvailable()) {
                ServiceListFragment fragment = new ServiceListFragment();
                serviceListFragment = fragment;
                fragment.activity = this;
                // Retained so it survives a configuration change; the tag "777" finds it again
                // after a restore.
                fragment.setRetainInstance(true);
                serviceListFragment.cacheFile = servicesCacheFile;

                FragmentManager fragmentManager = getSupportFragmentManager();

                FragmentTransaction slft = fragmentManager.beginTransaction();
                slft.add(R.id.serviceListContainer, serviceListFragment, "777");
                slft.commit();
            } else {
                hasServiceList = false;
            }
        } else {
            // After a restore, the retained fragment gets this activity again.
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                serviceListFragment = (ServiceListFragment) fragmentManager.findFragmentByTag("777");
                if (serviceListFragment != null) {
                    serviceListFragment.activity = this;
                }
            } catch (Exception exceptio) {
                // a restored fragment of another type is ignored
            }
        }

        parentActivity = this;
        updateToolbar(getString(R.string.main_app_host));

        cityCard = (CardView) findViewById(R.id.cityLayoutCV);
        hotelCard = (CardView) findViewById(R.id.hotelLayoutCV);
        cityTextView = (TextView) findViewById(R.id.hotelTitle);
        cityTextView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        hotelSmallTitle = (TextView) findViewById(R.id.hotelTitleSmall);
        backPictureView = (ImageView) findViewById(R.id.cityLogoImage);
        bannerImage = (ImageView) findViewById(R.id.cityLogoImageSmall);
        cityListCard = (CardView) findViewById(R.id.cityLogoSmallCV);
        bannerCard = (CardView) findViewById(R.id.citiesSwitchCV);
        cityDetailCard = (CardView) findViewById(R.id.hotelLogoSmallCV);
        hotelSmallLogoImage = (ImageView) findViewById(R.id.hotelLogoImageSmall);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_small_height_LL);
        bottomPanel = (RelativeLayout) findViewById(R.id.cityAndHotelContainerSmallRL);
        cityImage = (ImageView) findViewById(R.id.restoreNoCityState_IV);
        bannerView = (ImageView) findViewById(R.id.mmg_link_banner_IV);

        RelativeLayout clip = (RelativeLayout) findViewById(R.id.substrate);
        // Layout 2 starts with the hotel in the upper card and the small city card; in landscape
        // the bottom panel is 0.8 of heightPixels wide.
        if (layoutMode == 2) {
            VideoView videoView = (VideoView) findViewById(R.id.myVideo);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);

            cityListCard.setVisibility(View.VISIBLE);
            cityDetailCard.setVisibility(View.GONE);
            hotelCard.setVisibility(View.VISIBLE);
            cityCard.setVisibility(View.GONE);
            if (cityImage != null) cityImage.setVisibility(View.VISIBLE);

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int width = (int)(AGActionBarActivity.displayMetrics.heightPixels * 0.8f);
                bottomPanel.getLayoutParams().width = width;
            }
        }

        backgroundSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);

        // Outside contain mode this activity makes the switcher's views through makeView.
        if (!containLayout) {
            backgroundSwitcher.setFactory(this);
        } else {
            ImageView backPictureIV = (ImageView) findViewById(R.id.backPictureIV);
            if (backPictureIV != null) {
                try {
                    String url = AppPreferences.instance.getHotelImage();
                    if (url != null && !url.isEmpty()) {
                        // Swaps "-mobile" or "-tablet" for "-bg" to use the background version of
                        // the hotel image.
                        url = url.replace("-mobile", "-bg").replace("-tablet", "-bg");
                        // The image at hand is shown at once; else the empty placeholder, until
                        // it is fetched.
                        Drawable drawable = getResources().getDrawable(R.drawable.empty);
                        AppData.getInstance().getImageByName(url, backPictureIV, this,
                                drawable, true);
                    }
                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                }
                backPictureIV.setVisibility(View.VISIBLE);
            }
            LinearLayout backPictureShadowLL = (LinearLayout) findViewById(R.id.backPictureShadowLL);
            if (backPictureShadowLL != null) {
                backPictureShadowLL.setVisibility(View.VISIBLE);
            }
            backgroundSwitcher.setFactory(new ContainModeViewFactory(this));
        }

        bannerLayout = (RelativeLayout) findViewById(R.id.cityNodesSwitchRL);
        captionView = (TextView) findViewById(R.id.cityNodesSwitchTV);
        cityImageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher2);
        if (cityImageSwitcher != null) cityImageSwitcher.setFactory(this);

        thirdImageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher3);
        if (thirdImageSwitcher != null) thirdImageSwitcher.setFactory(this);

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.move_in);
        animation = AnimationUtils.loadAnimation(this, R.anim.move_out);
        moveInLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.move_in_left);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.move_out_left);

        hotelGestureDetector = new GestureDetector(this, new HotelInfoGestureListener(this));

        backgroundSwitcher.setOnTouchListener(new HotelTouchListener(this));
        // cityGestureDetector is created only when the second switcher exists in the current
        // layout, and stays null otherwise.
        if(cityImageSwitcher != null) {
            cityGestureDetector = new GestureDetector(this, new HotelInfoSwipeGestureListener(this));
            cityImageSwitcher.setOnTouchListener(new CityTouchListener(this));
        }


        cityOfflineLayout = (LinearLayout) findViewById(R.id.cityOfflineLL);
        titleView = (TextView) findViewById(R.id.cityOfflineText2);
        titleView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        citiesIcon = (ImageView) findViewById(R.id.cityOfflineImg2);

        layoutHeader = (LinearLayout) findViewById(R.id.partnerOfflineLL);
        hotelsPercentText = (TextView) findViewById(R.id.partnerOfflineText2);
        hotelsPercentText.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
        avatarView = (ImageView) findViewById(R.id.partnerOfflineImg2);

        backPictureContainer = (FrameLayout) findViewById(R.id.splashImageFrame);

        // The splash frame is shown only when AppData asks for a splash on this page. Width is the
        // screen width times 0.5, 0.4 or 0.3 by size class, or in landscape the height times 0.4,
        // 0.3 or 0.2; portrait height is 1.42 times that, and landscape height equals it. For
        // example, 1080 px wide in portrait at size class 0 gives 540 by 766 px.
        if (backPictureContainer != null) {
            backPictureContainer.setVisibility(View.GONE);
            if (AppData.getInstance().isSplashForMainPage()) {
                backPictureContainer.setVisibility(View.VISIBLE);

                ImageView splashImageView = (ImageView) findViewById(R.id.splashImage);
                float ratio = 0.5f;

                if (AGActionBarActivity.deviceSizeClass == 1)
                    ratio = 0.4f;

                if (AGActionBarActivity.deviceSizeClass == 2)
                    ratio = 0.3f;

                int width = AGActionBarActivity.displayMetrics.widthPixels;

                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    width = AGActionBarActivity.displayMetrics.heightPixels;
                    ratio = 0.4f;
                    if (AGActionBarActivity.deviceSizeClass == 1)
                        ratio = 0.3f;
                    if (AGActionBarActivity.deviceSizeClass == 2)
                        ratio = 0.2f;
                }

                splashImageView.getLayoutParams().width = (int)(width * ratio);
                splashImageView.getLayoutParams().height = (int)(width * ratio * 1.42f);

                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    splashImageView.getLayoutParams().height = (int)(width * ratio);
                }

                DottedProgressBar dottedProgress = (DottedProgressBar) findViewById(R.id.progress);
                dottedProgress.startProgress();
            }
        }

        this.selectedHotelId = null;

        refreshCityHeader();
        int orientation = getResources().getConfiguration().orientation;
        final float density = AGActionBarActivity.displayMetrics.density;
        final float widthDp = AGActionBarActivity.displayMetrics.widthPixels / density;
        final float heightDp = AGActionBarActivity.displayMetrics.heightPixels / density;
        // Card margins are 6 dp, or 10 dp on screens under 340 dp in either direction, 10 dp for
        // size class 1 and 14 dp for size class 2. layoutHeight becomes 14 only after the
        // small-screen check, so a small screen at size class 0 gets 10 dp.
        int margin = (int) (6 * density);

        float layoutHeight = 10;

        // small screens get wider margins
        if ((widthDp < 340) || (heightDp < 340)) margin = (int) (layoutHeight * density);

        if (AGActionBarActivity.deviceSizeClass == 2) layoutHeight = 14;

        if (AGActionBarActivity.deviceSizeClass == 1 || AGActionBarActivity.deviceSizeClass == 2)
            margin = (int) (layoutHeight * density);

        final String hotelId = AppPreferences.instance.getHotelId();
        final float weightTot = 1;

        // Without a hotel the hotel card is hidden and the city card takes all the weight; in
        // landscape the horizontal city row gets the margins and the card none.
        if (hotelId == null) {
            hotelCard.setVisibility(View.GONE);
            LinearLayout.LayoutParams linearParams = null;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                linearParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                linearParams.weight = weightTot;
                linearParams.setMargins(margin, margin, margin, margin);
                LinearLayout someLL = (LinearLayout) findViewById(R.id.cityLayoutLL_H);
                if (someLL != null) {
                    someLL.setLayoutParams(linearParams);
                }
                linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                linearParams.weight = weightTot;
                linearParams.setMargins(0, 0, 0, 0);
            } else {
                linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                linearParams.weight = weightTot;
                linearParams.setMargins(margin, margin, margin, margin);
            }

            cityCard.setLayoutParams(linearParams);
        } else {
            // Fixed hotel-to-node pairs for mapCache; only these hotels get the special banner.
            this.mapCache.put("5cfa9f6e0c0a6a24c382bf97", "5df869ecdabe34bec65189a1");
            this.mapCache.put("5fa3d1cd0c0a775010ef6991", "5fb38181e87b70bbc7a640ad");
            this.mapCache.put("5fa3d7970c0a775010ef69b4", "5fa94d18b79a7945e436aeca");

            CardView specialBannerCV = (CardView) findViewById(R.id.specialBannerCV);
            // Special banner layout: in landscape the banner takes a quarter of the weight and the
            // city card three quarters; in portrait banner, city card and hotel card share 0.14,
            // 0.46 and 0.40.
            if (specialBannerCV != null && mapCache.containsKey(hotelId)) {
                specialBannerCV.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams linLayoutParams1, linLayoutParams2;

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    linLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams1.weight = weightTot * 1 / 4;
                    linLayoutParams1.setMargins(0, 0, 0, margin);
                    specialBannerCV.setLayoutParams(linLayoutParams1);

                    linLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams2.weight = weightTot * 3 / 4;
                    cityCard.setLayoutParams(linLayoutParams2);
                } else {
                    linLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams1.weight = weightTot * 0.14f;
                    linLayoutParams1.setMargins(margin, margin, margin, margin);
                    specialBannerCV.setLayoutParams(linLayoutParams1);

                    linLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams2.weight = weightTot * 0.46f;
                    linLayoutParams2.setMargins(margin, 0, margin, margin);
                    cityCard.setLayoutParams(linLayoutParams2);

                    LinearLayout.LayoutParams linLayoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    linLayoutParams3.weight = weightTot * 0.4f;
                    linLayoutParams3.setMargins(margin, margin, margin, 0);
                    hotelCard.setLayoutParams(linLayoutParams3);

                }
                ImageView specialBannerIV = (ImageView) findViewById(R.id.specialBannerIV);
                // One listed hotel gets its own banner drawable.
                if (hotelId.equals("5fa3d7970c0a775010ef69b4"))
                    specialBannerIV.setImageResource(R.drawable.victorinox);

            } else {
                if (layoutMode == 2) {
                    hotelCard.setVisibility(View.VISIBLE);
                    cityCard.setVisibility(View.GONE);
                }
            }
        }

        if (b != null) {
            if (layoutMode == 2) {
                isCityInUpperContainer = b.getBoolean("showCityInUpperContainer", false);
            }
            // Saved state overrides the extra: "city" or "hotel" from onSaveInstanceState decides
            // the upper container.
            if (savedInstanceState != null) {
                String upperConStatus = savedInstanceState.getString("currentlyInUpperContainer", null);
                if (upperConStatus != null) {
                    if (upperConStatus.equals("city"))
                        isCityInUpperContainer = true;
                    else if (upperConStatus.equals("hotel"))
                        isCityInUpperContainer = false;
                }

            }

            pendingMediaPath = b.getString("subPartnerCityId", null);
            currentMediaUrl = b.getString("subPartnerHotelId", null);
            if (clip != null) {
                clip.setVisibility(View.GONE);
                if (pendingMediaPath != null && currentMediaUrl != null) {
                    clip.setVisibility(View.VISIBLE);
                }
            }

            autoReturnToCities = b.getBoolean("autoReturnToCitiesList", false);
            isAutoRotating = b.getBoolean("startCityAppInstall", false);
            this.isDownloading = b.getBoolean("refreshBasesImmediately", false);
            this.isTransitioning = b.getBoolean("wasSelfProtectionWarningArrived", false);
            // Clears the last page id so checkStartupState does not reopen an old page.
            if (b.getBoolean("setLastIdToNull", false)) AppPreferences.instance.setLastPageId(null);
            this.selectedHotelId = b.getString("goal");

            // Full-load request: while the container is not yet updated, dataReady is cleared and
            // a timer task runs after 300 ms and then each second, with the spinner shown;
            // checkStartupState later cancels it. An already updated container goes straight to
            // checkStartupState, on a fresh start only.
            if (b.getBoolean("startGetFullCouchJson", false)) {
                if (!AppData.getInstance().getWasContainerUpdated()) {
                    dataReady = false;
                    if (this.refreshTimer == null) {
                        this.refreshTimer = new Timer();
                    }
                    this.refreshTimer.schedule(new HotelInfoTimerTask(this), 300, 1000);
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.spinnerRL);
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (savedInstanceState == null)
                        checkStartupState();
                }

            }

            else {
                // Without the full-load request the data counts as ready and the app update check
                // runs.
                dataReady = true;
                checkForAppUpdate();
            }
        } else {
            checkPushNotificationPermission();
        }

        // launchedWithoutGoal is set only when no "goal" extra came in.
        if (this.selectedHotelId != null)
            return;
        launchedWithoutGoal = true;

    }




    /**
     * Receives CitiesRequestTask results. A holder with a response code is left alone. For
     * "placesRequest" the cities are stored, tagged with the current language, and the
     * cities-switch card is hidden. For "placesRequest_2" they are stored, and the city header is
     * rebuilt when the current destination is now known.
     */
    @Override
    public final void onPostExecute(Object result, String referenceId) {
        ResponseHolder holder = (ResponseHolder) result;

        if (holder == null) return;

        if (holder.getResponseCode() != null) {
        } else if (holder.getResponse() != null) {
            if (referenceId.equals("placesRequest")) {
                try {

                    CitiesContainer newData = (CitiesContainer) holder.getResponse();
                    newData.setLanguage(AppPreferences.instance.getCurrentLanguage());
                    AppData.getInstance().setCitiesInfo(newData);
                    this.hideBannerCard();

                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);

                }
            }
            else if (referenceId.equals("placesRequest_2")) {
                try {

                    CitiesContainer newData = (CitiesContainer) holder.getResponse();
                    newData.setLanguage(AppPreferences.instance.getCurrentLanguage());
                    AppData.getInstance().setCitiesInfo(newData);
                    if (AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId()) != null) {
                        refreshCityHeader();
                    }

                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);

                }
            }

        }
    }

    public boolean bannerCardBound;

    public boolean hotelCardShown = false;
    public boolean hotelImageLoading = false;

    public BroadcastReceiver appDataReceiver;


    /** The update info goes to ChatImageLoader, which offers to finish a downloaded update. */
    @Override
    public OnSuccessListener<AppUpdateInfo> appUpdateListener() {
        return new ChatImageLoader(this);
    }

    /**
     * Clears the one-shot open guards and runs a pending "goal". Once data is ready it starts the
     * hotel slideshow or makes the hotel card clickable, loads the layout 2 description and
     * banner, builds the city slideshow, and hides the banner card. In layout 2 it also puts the
     * city back in the upper container when asked or when lastCityId still matches.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Clears the tap guards of goToMpgSite, the services open and the hotel section open, so
        // each works once more.
        isImageLoaded = servicesOpening = hotelSectionOpened = false;
        // The update info result goes to ChatImageLoader.
        if (appUpdateManager != null && loadCounter == 1) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new ChatImageLoader(HotelInfoHotelAndCityEnterActivity.this));
        }
        if (selectedHotelId != null) {
            if (selectedHotelId.equals("hotel")) {
                selectedHotelId = null;
                openHotelSection();
            } else if (selectedHotelId.equals("city")) {
                selectedHotelId = null;
                openServicesForHotel();
            }
        }
        resumed = true;
        // hotelCardBound is not set here, so each resume tries startImageSlideshow again until
        // checkStartupState sets it; the slideshow removes any pending tick before posting.
        if (dataReady && (!hotelCardBound) && backgroundSwitcher != null) {
            hotelCardShown = true;
            // No slideshow: the hotel card gets a ripple and a GoToServicesOrRate1ClickListener.
            if (!startImageSlideshow()) {
                CardView im = findViewById(R.id.hotelLayoutCV);
                im.setFocusable(true);
                im.setLongClickable(true);
                im.setForeground(getResources().getDrawable(R.drawable.ripple_effect_4, null));
                im.setOnClickListener(new GoToServicesOrRate1ClickListener(HotelInfoHotelAndCityEnterActivity.this, 0));
            }
        }
        if (dataReady && (!firstLoadDone) && backgroundSwitcher != null && layoutMode == 2) {
            showHotelDescription();
            showMmgBanner();
        }
        if (dataReady && !cityCardBound && cityImageSwitcher != null) {
            cityShown = true;
            loadSlideshow();
        }
        if (dataReady && !bannerCardBound && thirdImageSwitcher != null) {
            bannerShown = true;
            if (!bannerCardBound) {
                bannerCardBound = true;
                hideBannerCard();
            }
        }
        if (layoutMode == 2) {
            if (isCityInUpperContainer || (lastCityId != null && AppPreferences.instance.getDestinationId().equals(lastCityId))) {
                isCityInUpperContainer = false;
                showCityInUpperView(null);
            }
        }
    }

    /**
     * Only in layout 2, for a destination other than the fixed default and with a hotel, saves
     * "city" when lastCityId is set and "hotel" otherwise.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (layoutMode == 2) {
            String cityId = AppPreferences.instance.getDestinationIdOrNull();
            if (cityId != null && !cityId.equals("6013cb190c0ab3a3829adfdc")) {
                String hotelId = AppPreferences.instance.getHotelId();
                if (hotelId != null) {
                    outState.putString("currentlyInUpperContainer", lastCityId == null ? "hotel" : "city");
                }
            }
        }
    }

    /**
     * Refreshes the screen each time it becomes visible. It relaunches when the partner record
     * asks for another layout, stops background audio, and writes the city and partner offline
     * labels. It also loads the city picture and name, applies hotel colors, title and image,
     * handles a favorite from a link, starts progress polling, and in layout 2 registers for
     * container updates.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public final void onStart() {
        super.onStart();
        isPendingRefresh = true;

        AppPreferences.instance.getHotelId();
        if (AppPreferences.instance.getHotelId() != null) {
            Calendar lastCal = Calendar.getInstance();
            lastCal.add(Calendar.SECOND, -5);
            // Relaunches without animation when field 7 ("fullpage" or "halfpage") or field 8
            // ("contain") no longer fits the current layout. For example, "halfpage" while
            // layoutMode is 2 finishes and restarts this screen with "setLastIdToNull".
            if (!hasParseError && lastCal.after(calendar)) {
                Map<String, String> extractPartners = AppPreferences.instance.getStringMap("partnersData");
                String id1 = AppPreferences.instance.getHotelId();
                String cStr = extractPartners.get(id1);
                if (cStr != null) {
                    try {
                        String[] predeli = cStr.split("@@");
                        // Relaunch when the partner's page and image settings no longer match the current layout
                        if ((predeli[7].equals("fullpage") && layoutMode != 2) || (predeli[7].equals("halfpage") && layoutMode == 2) ||
                                (("contain".equals(predeli[8])) && !containLayout) || !("contain".equals(predeli[8])) && containLayout) {
                            finish();
                            overridePendingTransition(0, 0);
                            startActivity(getIntent().putExtra("setLastIdToNull", true));
                            overridePendingTransition(0, 0);
                            return;
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }
        }
        cityImageLoading = false;
        hotelImageLoading = false;
        // Playing background music is toggled, running playback is stopped, and the play bar is
        // hidden each time the screen starts.
        if (AppData.getInstance().isBackroundMusicPlaying()) {
            toggleBackgroundMusic();
        }
        if (!PlaybackManager.instance.isStopped()) {
            PlaybackManager.instance.stop();
        }
        AppData.getInstance().setShowPlay(false);
        LinearLayout play = findViewById(R.id.playLL);
        play.setVisibility(View.GONE);
        String cityId = AppPreferences.instance.getDestinationId();
        Map<String, String> citiesViewMode = AppPreferences.instance.getStringMap("citiesViewMode");
        // "online" or a missing entry offers the download; a number shows its percentage with the
        // cancel icon; "100" shows the loaded text without a percent sign and the delete icon.
        if (citiesViewMode.get(cityId) != null) {
            switch (citiesViewMode.get(cityId)) {
                case "online": {
                    titleView.setText(ResourceProvider.getStringForCurrentLocale(R.string.load_for_offline_2));
                    titleView.invalidate();
                    citiesIcon.setImageResource(R.drawable.download1);
                    break;
                }
                default: {
                    String loadPercents = citiesViewMode.get(cityId);
                    citiesIcon.setImageResource(R.drawable.cancel);
                    String result = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent), loadPercents);
                    switch (loadPercents) {
                        case "100": {
                            result = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent_2), "");
                            citiesIcon.setImageResource(R.drawable.delete2);
                            break;
                        }
                    }
                    String resultWithPercent = result + "%";
                    titleView.setText(resultWithPercent);
                    if (loadPercents.equals("100")) {
                        titleView.setText(result);
                    }
                    titleView.invalidate();
                    break;
                }
            }
        } else {
            titleView.setText(ResourceProvider.getStringForCurrentLocale(R.string.load_for_offline_2));
            titleView.invalidate();
            citiesIcon.setImageResource(R.drawable.download1);
        }

        String handleEvent = AppPreferences.instance.getHotelId();
        if (handleEvent != null) {
            Map<String, String> hotelsLoad = AppPreferences.instance.getStringMap("hotelsLoad");
            String hotelLoad = hotelsLoad.get(handleEvent);
            // A missing or "online" entry in hotelsLoad shows the download state. "100" hides the
            // header when there is one; without a header it shows the loaded_percent_2 text, as the city
            // does. Any other value shows the percentage.
            if (hotelLoad != null && !hotelLoad.equals("online")) {
                avatarView.setImageResource(R.drawable.cancel);
                String result0 = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent), hotelLoad);
                switch (hotelLoad) {
                    case "100": {
                        if (layoutHeader != null) {
                            layoutHeader.setVisibility(View.GONE);
                            layoutHeader.invalidate();
                        } else {
                            result0 = String.format(ResourceProvider.getStringForCurrentLocale(R.string.loaded_percent_2), "");
                            avatarView.setImageResource(R.drawable.delete2);
                            avatarView.invalidate();
                            hotelsPercentText.setText(result0);
                            hotelsPercentText.invalidate();
                        }
                        break;
                    }
                    default: {
                        result0 = result0 + "%";
                        hotelsPercentText.setText(result0);
                        hotelsPercentText.invalidate();
                        break;
                    }
                }
            } else {
                String result0 = ResourceProvider.getStringForCurrentLocale(R.string.load_for_offline_2);
                hotelsPercentText.setText(result0);
                hotelsPercentText.invalidate();
                avatarView.setImageResource(R.drawable.download1);
                if (layoutHeader != null) {
                    layoutHeader.setVisibility(View.VISIBLE);
                    layoutHeader.invalidate();
                }
            }
        }
        cityCacheRequested = false;
        // With an updated container, the city picture is read first from the local "city_<id>"
        // folder. The path is the destination's first logo, or the stored image path, in its
        // "tablet" form and cut to the file name after the last "/".
        if (AppData.getInstance().getWasContainerUpdated()){
            if (!citiesLoaded) {
                try {
                    String imagePathCache = null;
                    if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                        String[] logos = AppData.getInstance().getDestination().getLogo();
                        if (logos != null && logos.length > 0) {
                            imagePathCache = logos[0];
                        }
                    } else {
                        imagePathCache = AppPreferences.instance.getDestinationImage();
                    }
                    if (imagePathCache != null && !imagePathCache.isEmpty()) {
                        String cacheFolder = NetworkUtils.getStoragePath() + File.separator + "city_" + AppPreferences.instance.getDestinationId();
                        File cF = new File(cacheFolder);
                        if (cF.exists()) {
                            String imagePathCache0 = imagePathCache.replace("mobile", "tablet");
                            String imagePathCache2 = imagePathCache0;
                            int liof = imagePathCache2.lastIndexOf("/");
                            if (liof > 0) {
                                imagePathCache2 = imagePathCache2.substring(liof + 1);
                            }
                            File purpleFile = new File(cacheFolder + File.separator + imagePathCache2);
                            if (purpleFile != null && purpleFile.exists() && !purpleFile.isDirectory()) {
                                if (purpleFile.canRead()) {
                                    FileInputStream vehiclePathName = new FileInputStream(purpleFile);
                                    int reqIn = 0;
                                    int reqAg = 0;
                                    Drawable nanoTime = BitmapDecoder.decodeDrawable("", vehiclePathName, reqIn, reqAg);
                                    if (nanoTime != null) {
                                        if (backPictureView != null) {
                                            // A decoded image marks the cache as used and goes to
                                            // the picture, and in layout 2 to the small banner
                                            // too; the path is saved to preferences and, when it
                                            // differs, to field 3 of the six-field city record.
                                            cityCacheRequested = true;
                                            backPictureView.setImageDrawable(nanoTime);
                                            if (bannerImage != null && layoutMode == 2) {
                                                bannerImage.setImageDrawable(nanoTime);
                                            }
                                            AppPreferences.instance.setDestinationImage(imagePathCache0);
                                            Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
                                            String id = AppPreferences.instance.getDestinationId();
                                            String cStr = citiesData.get(id);
                                            if (cStr != null) {
                                                try {
                                                    String[] predeli = cStr.split("@@");
                                                    if (predeli.length == 6) {
                                                        if (!imagePathCache0.equals(predeli[3])) {
                                                            String toCommit = predeli[0] + "@@" + predeli[1] + "@@" + predeli[2] + "@@" + imagePathCache0 + "@@" + predeli[4] + "@@" + predeli[5];
                                                            citiesData.put(AppPreferences.instance.getDestinationId(), toCommit);
                                                            AppPreferences.instance.setMap(citiesData, "citiesData");
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                }
            }
        }
        // Fallback when no local image was decoded. A bare file name with no "/" and no "city" is
        // expanded to "/city/1/<destination id>/<name>", so "abc-mobile.jpg" for destination D
        // becomes "/city/1/D/abc-tablet.jpg" after the swap. When the loader sets serFlag, the
        // small banner is fetched by its own call; otherwise it shares the drawable. No image at
        // all shows a bundled placeholder drawable.
        if (!cityCacheRequested && !citiesLoaded) {
            String imagePathCache;
            if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                String[] logos = AppData.getInstance().getDestination().getLogo();
                if (logos != null && logos.length > 0) {
                    imagePathCache = logos[0];
                } else {
                    imagePathCache = null;
                }
            } else {
                imagePathCache = AppPreferences.instance.getDestinationImage();
            }
            Drawable vehicleBitmap = null;
            BooleanHolder serFlag = new BooleanHolder();
            if (imagePathCache != null && !imagePathCache.isEmpty() && !imagePathCache.equals("null")) {
                if (imagePathCache.lastIndexOf("/") < 0 && !imagePathCache.contains("city")) {
                    imagePathCache = "/city/" + 1 + "/" + AppPreferences.instance.getDestinationId() + File.separator + imagePathCache;
                }
                imagePathCache = imagePathCache.replace("mobile", "tablet");
                vehicleBitmap = AppData.getInstance().getBackgroundImageByName2(imagePathCache, null, backPictureView, true, true, true, serFlag);
            }
            if (vehicleBitmap != null) {
                backPictureView.setImageDrawable(vehicleBitmap);
                if (bannerImage != null && layoutMode == 2) {
                    if (serFlag.value) {
                        AppData.getInstance().getBackgroundImageByName(imagePathCache, null, bannerImage, false, false, true, false);
                    } else {
                        bannerImage.setImageDrawable(vehicleBitmap);
                    }
                }
                AppPreferences.instance.setDestinationImage(imagePathCache);
                Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
                String id = AppPreferences.instance.getDestinationId();
                String cStr = citiesData.get(id);
                if (cStr != null) {
                    try {
                        String[] predeli = cStr.split("@@");
                        if (predeli.length == 6) {
                            if (!imagePathCache.equals(predeli[3])) {
                                String toCommit = predeli[0] + "@@" + predeli[1] + "@@" + predeli[2] + "@@" + imagePathCache + "@@" + predeli[4] + "@@" + predeli[5];
                                citiesData.put(AppPreferences.instance.getDestinationId(), toCommit);
                                AppPreferences.instance.setMap(citiesData, "citiesData");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            } else {
                backPictureView.setImageResource(R.drawable.manhattan);
                if (bannerImage != null && layoutMode == 2) {
                    bannerImage.setImageResource(R.drawable.manhattan);
                }
            }
        }
        // Sets the city name from the stored real name or the destination, unless
        // refreshCityHeader already did, and saves it. When it differs from field 0 of the
        // six-field city record, the record is rewritten with the name, the destination language
        // (or the stored one when there is none), and the current language in field 5.
        if (!citiesLoaded) {
            String cityName = null;
            if (AppPreferences.instance.getRealDestinationName() != null) {
                cityName = AppPreferences.instance.getRealDestinationName();
            } else {
                if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getName() != null) {
                    cityName = AppData.getInstance().getDestination().getName();
                }
            }
            if (cityName != null && !cityName.isEmpty()) {
                if (!isSwipeEnabled) {
                    TextView textView = findViewById(R.id.cityTitle);
                    textView.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                    textView.setText(cityName);
                    fitCaptionText(textView, cityName);
                    if (layoutMode == 2) {
                        TextView cityNameSmall = findViewById(R.id.cityTitleSmall);
                        if (cityNameSmall != null) {
                            cityNameSmall.setText(cityName);
                            cityNameSmall.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                        }
                    }
                }
                AppPreferences.instance.setRealDestinationName(cityName);
                Map<String, String> citiesData = AppPreferences.instance.getStringMap("citiesData");
                String id = AppPreferences.instance.getDestinationId();
                String cStr = citiesData.get(id);
                if (cStr != null) {
                    try {
                        String[] predeli = cStr.split("@@");
                        if (predeli.length == 6) {
                            if (!cityName.equals(predeli[0])) {
                                String iName = null;
                                if (AppPreferences.instance.getDestinationLanguage() != null) {
                                    iName = AppPreferences.instance.getDestinationLanguage();
                                } else {
                                    iName = predeli[1];
                                }
                                String toCommit = cityName + "@@" + iName + "@@" + predeli[2] + "@@" + predeli[3] +
                                        "@@" + predeli[4] + "@@" + AppPreferences.instance.getCurrentLanguage();
                                citiesData.put(AppPreferences.instance.getDestinationId(), toCommit);
                                AppPreferences.instance.setMap(citiesData, "citiesData");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }
        }
        // Hotel part: colors, title, then the hotel image, first decoded from the local
        // "hotel_<id>" folder, then from the media loader, and last the spinner drawable.
        if (handleEvent != null) {
            applyDestinationColors();
            updateTitleText(false);
            boolean load;
            if (AppPreferences.instance.getHotelId() != null && AppPreferences.instance.hasHotelId()) {
                load = false;
                try {
                    // The file looked for is the hotel image's file name, in its "tablet" form,
                    // inside the "hotel_<id>" folder.
                    String hotelCache = NetworkUtils.getStoragePath() + File.separator + "hotel_" + AppPreferences.instance.getHotelId();
                    File cacheFolderFile = new File(hotelCache);
                    if (cacheFolderFile.exists()) {
                        String hotelImagePath = AppPreferences.instance.getHotelImage();
                        if (hotelImagePath != null && !hotelImagePath.isEmpty()) {
                            hotelImagePath = hotelImagePath.replace("mobile", "tablet");
                            int lof = hotelImagePath.lastIndexOf("/");
                            if (lof > 0) {
                                hotelImagePath = hotelImagePath.substring(lof + 1);
                            }
                            File purpleFile = new File(hotelCache + File.separator + hotelImagePath);
                            if (purpleFile != null && purpleFile.exists() && !purpleFile.isDirectory()) {
                                if (purpleFile.canRead()) {
                                    FileInputStream vehiclePathName = new FileInputStream(purpleFile);
                                    int reqIn = 0;
                                    int reqAg = 0;
                                    Drawable vehicleBitmap = BitmapDecoder.decodeDrawable("", vehiclePathName, reqIn, reqAg);
                                    if (vehicleBitmap != null) {
                                        backgroundSwitcher.setImageDrawable(vehicleBitmap);
                                        if (layoutMode == 2) {
                                            hotelSmallLogoImage.setImageDrawable(vehicleBitmap);
                                        }
                                        load = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    load = false;
                }
                if (!load) {
                    try {
                        String hotelImagePath = AppPreferences.instance.getHotelImage();
                        Drawable background = null;
                        if (hotelImagePath != null && !hotelImagePath.isEmpty()) {
                            hotelImagePath = hotelImagePath.replace("mobile", "tablet");
                            // The image at hand comes back at once; one still to be fetched is
                            // set on the switcher when it arrives.
                            background = ResourceProvider.getInstance()
                                    .getDrawableResourceByNameFromMedia(hotelImagePath, backgroundSwitcher, 0, 0, HotelInfoHotelAndCityEnterActivity.this);
                            if (hotelSmallLogoImage != null && layoutMode == 2) {
                                AppData.getInstance().getBackgroundImageByName(hotelImagePath, null, hotelSmallLogoImage, true, true, true, false);
                            }
                        }
                        // A null result shows the spinner drawable in the meantime.
                        if (background == null) {
                            background = AppData.getSpinner();
                        }
                        backgroundSwitcher.setImageDrawable(background);
                        if (hotelSmallLogoImage != null && layoutMode == 2) {
                            hotelSmallLogoImage.setImageDrawable(background);
                        }
                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }
        }
        if (hotelNodes != null) {
            hotelCardShown = true;
        }
        // Puts the switchers and contain-layout views back to their normal opacity: 0.6 for the
        // shadow, 1 for the rest.
        if (containLayout) {
            LinearLayout shadow = findViewById(R.id.backPictureShadowLL);
            if (shadow != null && shadow.getVisibility() == View.VISIBLE) {
                shadow.setAlpha(0.6f);
            }
            ImageView slider = findViewById(R.id.backPictureIV);
            if (slider != null && slider.getVisibility() == View.VISIBLE) {
                slider.setAlpha(1f);
            }
        }
        backgroundSwitcher.setAlpha(1f);
        if (cityImageSwitcher != null) {
            cityImageSwitcher.setAlpha(1f);
        }
        if (thirdImageSwitcher != null) {
            thirdImageSwitcher.setAlpha(1f);
        }
        // A favorite poi from a link is saved, opened on the map with "my_points_key", and cleared
        // so it opens once.
        if (AppData.getInstance().getFavoritePoiFromLink() != null) {
            PoiItem item = AppData.getInstance().getFavoritePoiFromLink();
            FavoritesHelper.saveFavoritePoi(item);
            Bundle bundle = new Bundle();
            bundle.putBoolean("my_points_key", true);
            bundle.putString("poiId", FavoritesHelper.getUserFavorite(item.getId()).getId());
            bundle.putInt("key_route_id", 0);
            Intent intent = new Intent().setClassName(this, "com.cyrotia.audioguide.ui.activities.FastMapActivity");
            intent.putExtras(bundle);
            startActivity(intent);
            AppData.getInstance().setFavoritePoiFromLink(null);
        }
        refreshSpinner();
        // Layout 2 listens for "APP_DATA_CONTAINER" broadcasts to reload the description;
        // isMapReady records the registration for onStop.
        if (layoutMode == 2 && AppPreferences.instance.getHotelId() != null) {
            if (appDataReceiver == null) {
                appDataReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        showHotelDescription();
                    }
                };
            }
            LocalBroadcastManager.getInstance(AGApplication.appContext).registerReceiver(appDataReceiver, new IntentFilter("APP_DATA_CONTAINER"));
            isMapReady = true;
            bannerLoaded = false;
        }
    }

    public static boolean isDataLoaded() {
        return dataReady;
    }

    /**
     * Clears the show and bound flags, so the rotations stop at their next tick and onResume
     * builds the city slideshow and description again; it also hides the spinner and unregisters
     * the container receiver.
     */
    @Override
    public final void onStop() {
        super.onStop();
        this.isPendingRefresh = false;
        this.hotelShown = false;
        this.cityShown = false;
        this.bannerShown = false;
        this.cityCardBound = false;
        this.bannerHidden = false;
        this.firstLoadDone = false;

        RelativeLayout spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
        if (spinnerLayout != null) {
            spinnerLayout.setVisibility(View.GONE);
        }

        if (isMapReady && appDataReceiver != null) {
            LocalBroadcastManager.getInstance(AGApplication.appContext).unregisterReceiver(appDataReceiver);
            isMapReady = false;
        }

        bannerLoaded = true;
    }

    /**
     * Switches to the partner stored as the first download partner. Its record gives name,
     * language, password, image and city id in fields 0, 1, 2, 3 and 5; a short record shows an
     * error toast. Offline, the switch goes on only when a ".sqlite" file for
     * "hotel_<id>_<language>" exists and "hotelsLoad" says "100". The old data is then cleared and
     * the new partner saved. AppData is refilled on a new thread, the fill start time is stored,
     * and this screen restarts in a new task with the full-load and last-id-reset extras.
     */
    public void openFDP(View view) {

        if (!dataReady) {
            AGActionBarActivity.showToast(getResources().getString(R.string.wait_for_load));
            return;
        }

        String hotelId = AppPreferences.instance.getFirstDownloadPartner();
        Map<String, String> hotels = AppPreferences.instance.getStringMap("partnersData");
        String currentHotelId = hotels.get(hotelId);

        if (currentHotelId != null) {

            String[] hotelData = currentHotelId.split("@@");

            String hotelLang, hotelPassword, hotelName, hotelImage, hotelCityId;

            try {
                hotelLang = hotelData[1];
                hotelPassword = hotelData[2];
                hotelName = hotelData[0];
                hotelImage = hotelData[3];
                hotelCityId = hotelData[5];
            } catch (Exception ex) {
                Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!", ex);
                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                return;
            }
            if (!NetworkUtils.isNetworkAvailable()) {

                boolean isAlreadyDwnldHotel = false;
                String nameTest = "hotel_" + hotelId + "_" + hotelLang;

                try {
                    // listFiles returns null when the folder cannot be listed; the exception is
                    // caught and the partner counts as not downloaded.
                    for (File file : (new File(NetworkUtils.getStoragePath())).listFiles()) {
                        String configFilePathTest = file.getName();
                        if (configFilePathTest.endsWith(".sqlite") && configFilePathTest.contains(nameTest)) {
                            isAlreadyDwnldHotel = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }

                if (!isAlreadyDwnldHotel) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                } else {

                    Map<String, String> hotelsLoad = AppPreferences.instance.getStringMap("hotelsLoad");
                    String loadState = hotelsLoad.get(hotelId);
                    if (loadState == null || !loadState.equals("100")) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                        return;
                    }
                }

            }

            // Clears the old partner's container, filters and item repository before the new id is
            // saved.
            AppData.getInstance().stopAppDataUpdate();
            AppData.getInstance().setContainer(null);
            AppData.getInstance().setDestination(null);
            AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
            AppData.getInstance().setMapOfNodeFilters(null);
            AppData.getInstance().setMapFilter(null);
            AppData.getInstance().clearAppDataUpdateHandler();
            ItemRepository.clear();

            AppPreferences.instance.setHotelId(hotelId);

            try {
                FirebaseService.cancelWorker(SubscribeWorkerHotelSystemMessages.class);
            } catch (Exception ex) {
                ex.toString();
            }

            AppPreferences.instance.setHotelLanguage(hotelLang);
            AppPreferences.instance.setHotelPassword(hotelPassword);
            AppPreferences.instance.setHotelName(hotelName);
            AppPreferences.instance.setHotelImage(hotelImage);
            AppPreferences.instance.setHotelCityId(hotelCityId);

            AppData.getInstance().setWasContainerUpdated(false);

            // The refill runs on a new HandlerThread named by randomString.
            FillAppDataRunnable runnable = new FillAppDataRunnable();
            HandlerThread handlerThread = new HandlerThread(randomString());
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(runnable);

            // The six-minute restart checks in the open methods compare against this time.
            AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

            // CLEAR_TASK with NEW_TASK starts this screen as the only activity of a new task.
            Intent mStartActivity = new Intent(this, HotelInfoHotelAndCityEnterActivity.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            mStartActivity.putExtra("startGetFullCouchJson", true);
            mStartActivity.putExtra("setLastIdToNull", true);

            startActivity(mStartActivity);
            finish();
            overridePendingTransition(0, 0);


        } else {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Fills the city header, unless citiesLoaded. The city comes from AppData, then from
     * placesCache.json read under CITIES_MONITOR, the lock CitiesRequestTask holds while writing
     * that file. A known city gets the country image as banner background and the stored real
     * name, or the city's name, which is then stored, fitted as title; isSwipeEnabled then tells
     * onStart the title is set. An unknown city, while online, triggers a cities request as
     * "placesRequest_2", whose result rebuilds the header.
     */
    public final void refreshCityHeader() {

        if (citiesLoaded) {
            return;
        }

        City city = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());

        if (city == null) {

            synchronized (AppData.CITIES_MONITOR) {

                File placesCacheJSON = new File(NetworkUtils.getStoragePath() + File.separator + "placesCache.json");

                if (placesCacheJSON.exists()) {

                    try {

                        InputStream input = new FileInputStream(placesCacheJSON);

                        AppData.getInstance().setCitiesInfo(ResourceProvider.getInstance().parseJson(input, CitiesContainer.class));
                        city = AppData.getInstance().getCityInfoById(AppPreferences.instance.getDestinationId());

                    } catch (Exception ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }

                }
            }

        }

        if (city != null) {

            // Измеряем ширину экрана в dp
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;

            // Измеряем высоту экрана в dp
            float heightDp = displayMetrics.heightPixels / displayMetrics.density;

            LinearLayout cityBannerText = (LinearLayout) findViewById(R.id.countryBanner);
            LinearLayout cityBannerText_scr2 = (LinearLayout) findViewById(R.id.countryBannerSmall);

            // The country image is found by the city's country id; in layout 2 the small header
            // gets the same image.
            Drawable cityImage = AppData.getInstance().getBackgroundImageByName("images/countries/" + city.getCountryId() + ".png", cityBannerText, null, true, true, false);
            if (cityBannerText_scr2 != null && layoutMode == 2) {
                AppData.getInstance().getBackgroundImageByName("images/countries/" + city.getCountryId() + ".png", cityBannerText_scr2, null, true, true, false);
            }

            if (cityImage != null) {
                cityBannerText.setBackground(cityImage);
                if (cityBannerText_scr2 != null && layoutMode == 2) {
                    cityBannerText_scr2.setBackground(cityImage);
                }
            }

            String destinationName = city.getName().trim();

            if (AppPreferences.instance.getRealDestinationName() != null) {
                destinationName = AppPreferences.instance.getRealDestinationName();
            } else {
                AppPreferences.instance.setRealDestinationName(destinationName);
            }

            TextView cityTitle = (TextView) findViewById(R.id.cityTitle);
            cityTitle.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
            cityTitle.setText(destinationName);
            fitCaptionText(cityTitle, destinationName);
            isSwipeEnabled = true;
            // Screens under 340 dp in either direction allow the title three lines.
            if (widthDp < 340 || heightDp < 340) {
                cityTitle.setMaxLines(3);
            }

            if (layoutMode == 2) {
                TextView cityTitleSmall = (TextView) findViewById(R.id.cityTitleSmall);
                if (cityTitleSmall != null) {
                    cityTitleSmall.setText(destinationName);
                    cityTitleSmall.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
                }
            }

        } else {
            if (NetworkUtils.isNetworkAvailable()) {

                // Request body listing the scanned city ids, for example {"withDestinationIds":
                // ["a","b"], "getActive":"true"}.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("{\"withDestinationIds\": [");
                int counter = 0;
                Map<String, String> scannedCitiesIds = AppPreferences.instance.getStringMap("scannedCities");
                for (String item : scannedCitiesIds.keySet()) {
                    if (counter > 0) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append("\"");
                    stringBuilder.append(item);
                    stringBuilder.append("\"");
                    counter++;
                }
                stringBuilder.append("], \"getActive\":\"true\"}");
                executeTask(new CitiesRequestTask(), stringBuilder.toString(), "placesRequest_2");
            }
        }
    }

    /**
     * Hash of the last description loaded into the web view; the same HTML is not loaded again.
     */
    public int contentHash;

    /**
     * Shows the hotel's start page HTML in layout 2. The start page node id comes from the hotel
     * data once the container is updated. The node is looked up locally, then across all
     * databases, and its description must be non-empty, otherwise the web container is hidden. The
     * hotel title frame is hidden and the hotel card loses its margins and corner radius. Offline,
     * when any "hotel_" folder exists, media URLs are rewritten to local file URLs; a new WebView
     * then replaces the old one, and the music service is bound once.
     */
    public final synchronized void showHotelDescription() {

        try {

            this.firstLoadDone = true;

            // Any other case hides the web container.
            if (AppPreferences.instance.getHotelId() == null || layoutMode != 2 || backgroundSwitcher == null) {
                FrameLayout webContainer = findViewById(R.id.web_container);
                if (webContainer != null) {
                    webContainer.setVisibility(View.GONE);
                }
                return;
            }

            FrameLayout webBox = findViewById(R.id.web_container);

            if (webBox == null) {
                return;
            }

            final String startPageCustomNodeId;
            AppDataContainer container = AppData.getInstance().getContainer();

            if (AppPreferences.instance.hasHotelId() && AppData.getInstance().getHotelDAO() != null && container != null && AppData.getInstance().getWasContainerUpdated()) {
                startPageCustomNodeId = AppData.getInstance().getHotelDAO().getStartPageCustomNodeId();
            } else {
                startPageCustomNodeId = null;
            }

            if (startPageCustomNodeId == null || startPageCustomNodeId.isEmpty()) {
                webBox.setVisibility(View.GONE);
                return;
            }

            Node node = AppData.getInstance().getNodeById(startPageCustomNodeId);

            if (node == null) {
                // try to find Node in all DBs

                try {
                    // Not in the current data: searched across all local databases by id.
                    ArrayList<Node> list = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(startPageCustomNodeId));

                    if (!list.isEmpty()) {
                        node = list.get(0);
                    }

                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                }
            }

            if (node == null) {
                // ok, hide container
                webBox.setVisibility(View.GONE);
                return;
            }

            String description = node.getDescription();

            if (description == null || description.isEmpty()) {
                webBox.setVisibility(View.GONE);
                return;
            }

            description = AGActionBarActivity.fixFontUrls(description);

            webBox.setVisibility(View.VISIBLE);

            // The container stays visible, but an unchanged description is not reloaded.
            if (description.hashCode() == contentHash) {
                return;
            }

            contentHash = description.hashCode();

            final String filesUrl = "file://" + NetworkUtils.getStoragePath() + File.separator;

            FrameLayout hotelTitleFrame = (FrameLayout) findViewById(R.id.hotelTitle_FL);
            if (hotelTitleFrame != null) {
                hotelTitleFrame.setVisibility(View.GONE);
            }
            CardView hotelLayoutCard = findViewById(R.id.hotelLayoutCV);
            ViewGroup.LayoutParams layoutParams = hotelLayoutCard.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
                hotelLayoutCard.setRadius(0);
                hotelLayoutCard.requestLayout();
            }


            if (NetworkUtils.isNetworkAvailable() == false) {
                try {

                    File hotelsDir = new File(NetworkUtils.getStoragePath());

                    boolean isTherePartnersInternalContentFolder = false;
                    if (hotelsDir.exists()) {
                        try {
                            File[] test = hotelsDir.listFiles();
                            Objects.requireNonNull(test);
                            for (File file : test) {
                                // Any folder whose path contains "hotel_" counts as partner
                                // content.
                                if (file.toString().contains("hotel_") && file.isDirectory()) {
                                    isTherePartnersInternalContentFolder = true;
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                        }
                    }

                    if (isTherePartnersInternalContentFolder) {
                        description = replaceMediaUrlsWithLocalPaths(description, filesUrl);
                    }
                } catch (Exception ex) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                }
            }


            WebView webView = new WebView(this);

            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Offline, cached resources are used even when they are stale.
            if (NetworkUtils.isNetworkAvailable() == false) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            // NodeWebViewClient routes taps on links; the chrome client is the plain default.
            webView.setWebViewClient(new NodeWebViewClient(node));
            webView.setWebChromeClient(new WebChromeClient());

            webBox.removeAllViews();
            webBox.addView(webView);

            webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);

            synchronized ("HotelInfoHotelAndCityEnterActivity") {
                if (!isServiceBound && !bannerRequested) {
                    bannerRequested = true;

                    if (bindMusicService()) {
                        isServiceBound = true;
                    }
                }
            }

        } catch (Exception ex) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
        }

    }

    /**
     * Offers the offline download of the city and the partner, and returns true when the dialog is
     * shown. It returns false when the "hideDownloadDialog" preference is "true", when neither
     * needs a download, or when the city or hotel id is in the "noMoreAskingForTheseIds" list.
     * "Yes" runs the memory check for both, for the city alone, or for the partner alone; "No"
     * adds the ids to that list. "No", or a denied storage permission below Build.VERSION_CODES.R,
     * goes on to the push notification question.
     */
    public final boolean showDownloadDialog(Map<String, String> citiesDwnld, Map<String, String> hotelsDwnld) {

        if ("true".equals(AppPreferences.instance.getPreference("hideDownloadDialog"))) {
            return false;
        }

        boolean isThereCityToDwnld = false;
        boolean isThereHotelToDwnld = false;

        if (citiesDwnld != null) {
            if (AppPreferences.instance.getDestinationId() != null) {
                // A missing entry or "online" means the city still needs a download.
                if (citiesDwnld.get(AppPreferences.instance.getDestinationId()) != null) {
                    String status = citiesDwnld.get(AppPreferences.instance.getDestinationId());
                    Objects.requireNonNull(status);
                    if (status.equals("online")) {
                        isThereCityToDwnld = true;
                    }
                } else {
                    isThereCityToDwnld = true;
                }
            }
        }

        if (hotelsDwnld != null) {
            if (AppPreferences.instance.getHotelId() != null) {
                String status = hotelsDwnld.get(AppPreferences.instance.getHotelId());
                if (status == null || status.equals("online")) {
                    isThereHotelToDwnld = true;
                }
            }
        }

        if (!isThereCityToDwnld && !isThereHotelToDwnld) {
            return false;
        }

        String noMoreIds = AppPreferences.instance.getPreference("noMoreAskingForTheseIds");

        //let's check, that we are not ask user for dowload same town
        if (noMoreIds != null) {

            String cityId = AppPreferences.instance.getDestinationIdOrNull();
            String hotelId = AppPreferences.instance.getHotelId();

            // A plain substring test on the stored "id;" list, so "c1;h1;" stops the question for
            // city c1 or hotel h1.
            if (
                    (cityId != null && noMoreIds.contains(cityId)) ||
                            (hotelId != null && noMoreIds.contains(hotelId))
            ) {
                return false;
            }
        }

        // Names the city, the hotel, or both joined by ", ".
        String msg = (isThereCityToDwnld ? AppPreferences.instance.getRealDestinationName() : "") +
                (isThereCityToDwnld && isThereHotelToDwnld ? ", " : "") +
                (isThereHotelToDwnld ? AppPreferences.instance.getHotelName() : "");

        final boolean askCity = isThereCityToDwnld;
        final boolean askHotel = isThereHotelToDwnld;

        Dialog networkDialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                this,
                "",
                getString(R.string.download_dialog_text, msg),
                getString(R.string.answer_yes),
                getString(R.string.answer_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Both: showCityMemoryCheck counts the city and partner sizes together.
                        if (askCity && askHotel) {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        new PermissionRequestListener() {
                                            @Override
                                            public void onPermissionsGranted() {
                                                showCityMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                                            }

                                            @Override
                                            public void onPermissionsDenied() {
                                                if (checkPushNotificationPermission()) {
                                                    requestPushNotificationPermission();
                                                }
                                            }
                                        });
                            } else {
                                showCityMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                            }

                        } else if (askCity) {

                            // City only: goes through loadOrRemoveCityOffline with the bottom bar
                            // as the tapped view.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        new PermissionRequestListener() {
                                            @Override
                                            public void onPermissionsGranted() {
                                                loadOrRemoveCityOffline(bottomBar);
                                            }

                                            @Override
                                            public void onPermissionsDenied() {
                                                if (checkPushNotificationPermission()) {
                                                    requestPushNotificationPermission();
                                                }
                                            }
                                        });
                            } else {
                                loadOrRemoveCityOffline(bottomBar);
                            }

                        } else {

                            // Partner only: showHotelMemoryCheck counts the partner size alone.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                requestPermissionsWithListener(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        new PermissionRequestListener() {
                                            @Override
                                            public void onPermissionsGranted() {
                                                showHotelMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                                            }

                                            @Override
                                            public void onPermissionsDenied() {
                                                if (checkPushNotificationPermission()) {
                                                    requestPushNotificationPermission();
                                                }
                                            }
                                        });
                            } else {
                                showHotelMemoryCheck(HotelInfoHotelAndCityEnterActivity.this);
                            }

                        }
                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Appends "<city id>;" and "<hotel id>;" to the stored list, so an empty
                        // list becomes, for example, "c1;h1;".
                        String notAskIds = noMoreIds;

                        if (notAskIds == null) {
                            notAskIds = "";
                        }

                        String cityId = AppPreferences.instance.getDestinationIdOrNull();
                        String hotelId = AppPreferences.instance.getHotelId();

                        if (cityId != null) {
                            notAskIds = notAskIds + cityId + ";";
                        }

                        if (hotelId != null) {
                            notAskIds = notAskIds + hotelId + ";";
                        }

                        AppPreferences.instance.setPreference("noMoreAskingForTheseIds", notAskIds);

                        if (checkPushNotificationPermission()) {
                            requestPushNotificationPermission();
                        }

                    }
                },
                R.layout.alert_dialog_checkbox
        );

        networkDialog.setOnDismissListener(new DialogDismissListener2(networkDialog));

        networkDialog.show();

        return true;

    }

    /**
     * Shows the city in the upper card and stores the destination in the static lastCityId, which
     * onResume and onSaveInstanceState use to restore this choice.
     */
    public void showCityInUpperView(View view) {
        cityListCard.setVisibility(View.GONE);
        cityDetailCard.setVisibility(View.VISIBLE);
        hotelCard.setVisibility(View.GONE);
        cityCard.setVisibility(View.VISIBLE);
        HotelInfoHotelAndCityEnterActivity.lastCityId = AppPreferences.instance.getDestinationIdOrNull();
    }

    /**
     * Updates the bottom toolbar only between onStart and onStop, while isPendingRefresh is set.
     */
    public final void onContainerUpdated(AppDataContainer event) {
        if (this.isPendingRefresh && event != null) {
            updateBottomToolbar(null);
        }
    }

    public boolean hotelShown = false;

    public boolean hotelDescriptionShown;
    public boolean startupDone = false;
    public boolean bannerReady = false;

    /**
     * Finishes startup once the data container is ready, under the same instance lock as the
     * synchronized methods. An ERROR status cancels the timer and shows a corrupt-data dialog that
     * finishes the screen; otherwise nothing happens until the container is updated with a
     * destination DAO. Then it sets dataReady, may restart for a partner mode change, and opens
     * notifications or a linked node or poi. It resumes downloads or starts the data update, opens
     * the reminders screen, a saved page or the start page, replays a deferred button tap, fills
     * the cards, and ends with the download, push and update questions.
     */
    public final void checkStartupState() {
        synchronized (this) {
            if (AppData.getInstance().getContainerUpdateStatus() == AppData.ContainerUpdateStatus.ERROR) {
                if (refreshTimer != null)
                    refreshTimer.cancel();
                refreshTimer = null;
                Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this,
                    getString(com.cyrotia.audioguide.spb.R.string.attention),
                    getString(com.cyrotia.audioguide.spb.R.string.corrupt_data), getString(android.R.string.yes),
                    NoOpDialogClickListener.instance);
                dialog.show();
                // Finishing on dismiss closes the screen once the user has closed the message.
                dialog.setOnDismissListener(d -> finish());

            } else {
                if (AppData.getInstance().getWasContainerUpdated() &&
                    AppData.getInstance().getContainer() != null && AppData.getInstance().getContainer().destinationDAO != null) {
                    try {
                        // Data now counts as ready, so the open and download actions work again.
                        dataReady = true;
                        if (refreshTimer != null)
                            refreshTimer.cancel();
                        refreshTimer = null;

                        // wait up to two seconds while the state is still loading
                        int attempts = 0;
                        while (attempts < 2 && FirebaseService.loadingState.get() == 1) {
                            try {
                                Thread.sleep(1000L);
                                attempts++;
                            } catch (InterruptedException ignore) {
                            }
                        }

                        AppPreferences.getInstance().getHotelId();
                        // loadingState is reset whether or not the wait ended early.
                        FirebaseService.loadingState.set(0);

                        if (AppPreferences.getInstance().getHotelId() != null) {
                            // Under FirebaseService.lock: "state_1" moves to "state_2" and
                            // "state_3" to "state_0" when the matching partner mode change
                            // applies, and the task restarts from this screen's intent.
                            synchronized (FirebaseService.lock) {
                                Map<String, String> partnersInAlterMode = AppPreferences.getInstance().getStringMap("partnersInAlterMode");
                                String key = AppPreferences.getInstance().getHotelId();
                                String mode = partnersInAlterMode.get(key);
                                if (mode != null && mode.equals("state_1") && AGActionBarActivity.activatePartnerMode()) {
                                    partnersInAlterMode.put(AppPreferences.getInstance().getHotelId(), "state_2");
                                    AppPreferences.getInstance().setMap(partnersInAlterMode, "partnersInAlterMode");
                                    Intent intent = getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    overridePendingTransition(0, 0);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    FirebaseService.loadingState.set(0);
                                    finishAffinity();
                                    return;
                                }
                                if (mode != null && mode.equals("state_3") && AGActionBarActivity.applyPartnerHotel()) {
                                    partnersInAlterMode.put(AppPreferences.getInstance().getHotelId(), "state_0");
                                    AppPreferences.getInstance().setMap(partnersInAlterMode, "partnersInAlterMode");
                                    Intent intent = getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    overridePendingTransition(0, 0);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    FirebaseService.loadingState.set(0);
                                    finishAffinity();
                                    return;
                                }
                            }
                        }

                        updateTitleText(true);

                        // State 3 opens the notification list at once when it has entries; state 1
                        // starts a thread that waits for state 3.
                        if (FirebaseService.notificationState.get() == 3) {
                            FirebaseService.notificationState.set(0);
                            if (!AppPreferences.getInstance().getNotifications().isEmpty()) {
                                Intent intent = new Intent(AGApplication.appContext, NotificationActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                return;
                            }
                        } else if (FirebaseService.notificationState.get() == 1) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // wait up to ten seconds for the notification to arrive
                                    int i = 0;
                                    while (i < 10) {
                                        try {
                                            Thread.sleep(1000L);
                                            i++;
                                            // Each second, under the lock: state 0 ends the wait,
                                            // any state other than 3 keeps waiting, and 3 is reset
                                            // to 0 before the list opens on the UI thread.
                                            synchronized (FirebaseService.lock) {
                                                if (FirebaseService.notificationState.get() == 0) {
                                                    return;
                                                }
                                                if (FirebaseService.notificationState.get() != 3) {
                                                    continue;
                                                }
                                                FirebaseService.notificationState.set(0);
                                                if (!AppPreferences.instance.getNotifications().isEmpty()) {
                                                    runOnUiThread(() -> {
                                                        Intent intent = new Intent(AGApplication.appContext, NotificationActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                        startActivity(intent);
                                                    });
                                                }
                                                return;
                                            }
                                        } catch (InterruptedException e) {
                                            continue;
                                        } catch (Exception e) {
                                            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                                        }
                                        // Reached only after a non-interrupt exception, which ends
                                        // the wait.
                                        break;
                                    }
                                }
                            };
                            thread.setDaemon(false);
                            thread.start();
                        }


                        // A node from a link goes through handleNodeLink first; failing that, an
                        // existing node opens directly, and the link, last page id and splash are
                        // cleared before returning. A handled link, or an unknown node, goes on
                        // with the rest of startup.
                        if (AppData.getInstance().getNodeIdFromLink() != null) {
                            String nodeId = AppData.getInstance().getNodeIdFromLink();
                            if (handleNodeLink(nodeId, this)) {
                                AppData.getInstance().setNodeIdFromLink(null);
                            } else {
                                Node node = AppData.getInstance().getNodeById(nodeId);
                                if (node != null) {
                                    openNode(node);

                                    AppData.getInstance().setNodeIdFromLink(null);
                                    AppPreferences.getInstance().setLastPageId(null);
                                    AppData.getInstance().setSplashForMainPage(false);
                                    if (backPictureContainer != null)
                                        backPictureContainer.setVisibility(View.GONE);
                                    return;
                                }
                            }
                        } else if (AppData.getInstance().getPoiIdFromLink() != null) {
                            // A poi link opens the hotel location on the map, or the poi itself,
                            // and ends startup after clearing the link.
                            if (AppData.getInstance().getPoiIdFromLink().equals("hotel_location")) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("zoomToPoi", true);
                                params.put("poiId", "hotel_location");
                                params.put("key_route_id", 0);
                                openActivity(".FastMapActivity", params);
                            } else {
                                openPoi(AppData.getInstance().getPoiById(AppData.getInstance().getPoiIdFromLink()));
                            }

                            AppData.getInstance().setPoiIdFromLink(null);
                            AppPreferences.getInstance().setLastPageId(null);
                            AppData.getInstance().setSplashForMainPage(false);
                            if (backPictureContainer != null)
                                backPictureContainer.setVisibility(View.GONE);
                            return;
                        }

                        try {
                            // Links are consumed here so a later pass does not reopen them.
                            AppData.getInstance().setNodeIdFromLink(null);
                            AppData.getInstance().setPoiIdFromLink(null);

                            AppData.getInstance().setSplashForMainPage(false);
                            if (backPictureContainer != null)
                                backPictureContainer.setVisibility(View.GONE);

                            String destinationId = AppPreferences.getInstance().getDestinationId();
                            applyDestinationColors();
                            boolean online = NetworkUtils.isNetworkAvailable();

                            Map<String, String> cities = null;
                            Map<String, String> hotels = null;

                            if (online) {
                                cities = AppPreferences.getInstance().getStringMap("citiesViewMode");
                                String cityMode = cities.get(destinationId);
                                // A number below 100 is a download that stopped, so the map timer
                                // resumes it. Otherwise the city download starts when requested,
                                // the data update starts when not running, or a running one is
                                // checked when "refreshBasesImmediately" came in.
                                if (cityMode != null && !cityMode.equals("online") && !cityMode.equals("100")) {
                                    AppData.getInstance().startTimerForCityMap(destinationId, AppPreferences.getInstance().getDestinationLanguage());
                                } else {
                                    if (isAutoRotating)
                                        checkStorageAndCacheCity(destinationId);
                                    else if (!AppData.getInstance().getAppDataUpdate()) {
                                        AppData.getInstance().startAppDataUpdate();
                                    } else
                                        if (isDownloading) {
                                            AGActionBarActivity.checkAppDataUpdate();
                                        }
                                }

                                String hotelCode = AppPreferences.getInstance().getHotelId();
                                if (hotelCode != null) {
                                    hotels = AppPreferences.getInstance().getStringMap("hotelsLoad");
                                    if (hotels.get(hotelCode) != null) {
                                        // Any stored value other than "100" restarts the partner
                                        // download.
                                        if (!hotels.get(hotelCode).equals("100")) {
                                            startHotelDownload();
                                        }
                                    }
                                }
                                SystemClock.uptimeMillis();

                                // Reminders, a saved page, or the start page take over and end
                                // startup here; offline the same order applies after the data
                                // update step.
                                if (isTransitioning) {
                                    isTransitioning = false;
                                    Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoSelfProtectionActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("topic", "reminders");
                                    bundle.putString("title", getResources().getString(com.cyrotia.audioguide.spb.R.string.incoming_reminders));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                                if (AppPreferences.getInstance().getLastPageId() != null) {
                                    if (handleCommandLink()) {
                                        return;
                                    }
                                } else if (autoReturnToCities) {
                                    Intent intent = new Intent().setClassName(HotelInfoHotelAndCityEnterActivity.this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity");
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isFromMenu", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                            } else {
                                SystemClock.uptimeMillis();

                                if (!AppData.getInstance().getAppDataUpdate()) {
                                    AppData.getInstance().startAppDataUpdate();
                                    } else
                                        if (isDownloading) {
                                            AGActionBarActivity.checkAppDataUpdate();
                                        }
                                if (isTransitioning) {
                                    isTransitioning = false;
                                    Intent intent = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoSelfProtectionActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("topic", "reminders");
                                    bundle.putString("title", getResources().getString(com.cyrotia.audioguide.spb.R.string.incoming_reminders));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }

                                if (AppPreferences.getInstance().getLastPageId() != null) {
                                    if (handleCommandLink()) {
                                        return;
                                    }
                                } else if (autoReturnToCities) {
                                    Intent intent = new Intent().setClassName(HotelInfoHotelAndCityEnterActivity.this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity");
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isFromMenu", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                            }

                            // Replays a button tapped while data was loading: busy from
                            // openServicesForHotel, isLocked from openHotelSection,
                            // pendingCityServices from openServicesIfReady; a successful open ends
                            // startup.
                            if (busy) {
                                if (openServicesForHotel()) return;

                            } else if (isLocked) {
                                if (openHotelSection()) return;

                            } else if (pendingCityServices) {
                                if (openServicesIfReady()) return;

                            } else if (pendingMenuToggle) {
                                if (overlayView != null)
                                    menuToggle(overlayView);
                            }

                            // Hides the loading spinner that onCreate showed.
                            RelativeLayout rl = findViewById(com.cyrotia.audioguide.spb.R.id.spinnerRL);
                            if (rl != null) rl.setVisibility(View.GONE);

                            // hotelCardBound makes this happen once; without a slideshow the hotel
                            // card becomes clickable.
                            if (!hotelCardBound && backgroundSwitcher != null) {
                                hotelCardBound = true;
                                if (!startImageSlideshow()) {
                                    CardView cardView = findViewById(com.cyrotia.audioguide.spb.R.id.hotelLayoutCV);
                                    if (cardView != null) {
                                        cardView.setFocusable(true);
                                        cardView.setLongClickable(true);
                                        cardView.setForeground(ResourcesCompat.getDrawable(getResources(),
                                                R.drawable.ripple_effect_4, null));
                                        cardView.setOnClickListener(new GoToServicesOrRate1ClickListener(this, 0));
                                    }
                                }
                            }

                            if (isDataLoaded()) {
                                if (!hotelDescriptionShown) {
                                    if (backgroundSwitcher != null) {
                                        if (layoutMode == 2) {
                                            showHotelDescription();
                                            showMmgBanner();
                                        }
                                    }
                                }
                            }

                            if (cityImageSwitcher != null) {
                                loadSlideshow();
                            }

                            if (thirdImageSwitcher != null) {
                                hideBannerOnce();
                            }

                            showBnbToolbar(AppData.getInstance().getContainer());
                            onContainerUpdated(AppData.getInstance().getContainer());

                            // The first time, the download question uses freshly read maps; later
                            // the maps read above are reused. The update check runs only when no
                            // download dialog is shown, or citiesLoaded skips it, and no push
                            // dialog is shown.
                            if (!AppPreferences.getInstance().isNetworkPopupShown()) {
                                AppPreferences.getInstance().markNetworkPopupShown();
                                if (online) {
                                    if ((citiesLoaded || !showDownloadDialog(
                                            AppPreferences.getInstance().getStringMap("citiesViewMode"),
                                            AppPreferences.getInstance().getStringMap("hotelsLoad"))
                                    ) && checkPushNotificationPermission())
                                        checkForAppUpdate();
                                }
                            } else {
                                if (online) {
                                    if ((citiesLoaded || !showDownloadDialog(cities, hotels)
                                    ) && checkPushNotificationPermission())
                                        checkForAppUpdate();
                                }
                            }

                        } catch (Exception e) {
                            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                        }

                    } catch (Exception e) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    }
                }
            }
        }
    }

    /**
     * Hides the cities-switch card when it exists.
     */
    public final void hideBannerCard() {
        try {
            if (bannerCard != null && bannerPending) {
                boolean isData = citiesLoaded;
            }
            if (bannerCard != null) bannerCard.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }

    // Returns the view itself, or for a group the group followed by each child's views
    public final ArrayList<View> collectChildViews(View view) {
        if (!(view instanceof ViewGroup)) {
            ArrayList<View> list = new ArrayList<>();
            list.add(view);
            return list;
        }
        ArrayList<View> out = new ArrayList<>();
        ViewGroup vg = (ViewGroup) view;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            ArrayList<View> list = new ArrayList<>();
            list.add(view);
            list.addAll(collectChildViews(child));
            out.addAll(list);
        }
        return out;
    }

    // Ten random lowercase letters
    public final String randomString() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            // nextFloat is in [0, 1), so times 26 and truncated it gives 0 to 25, 'a' to 'z'; 0.5
            // gives 13, the letter 'n'.
            char c = (char) ('a' + (int) (random.nextFloat() * 26));
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Button handler for the special banner; opens the services node mapped to the hotel.
     */
    public void clickOnSpecialBanner(View view) {
        openServicesIfReady();
    }

    /**
     * Tells the user an update has finished downloading; the button calls completeUpdate, which
     * restarts the app to install it. The install state listener is unregistered right after the
     * dialog is shown.
     */
    public final void dialogForCompleteUpdateAndUnregister() {
        Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, null,
                            getString(com.cyrotia.audioguide.spb.R.string.update_just_download),
                            getString(com.cyrotia.audioguide.spb.R.string.restart),
                            (dialog1, button) -> {
                                appUpdateManager.completeUpdate();
                            });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        unregisterInstallStateUpdListener();
    }

    /**
     * Hides the cities-switch card at most once per visible period; onPause and onStop clear the
     * guard.
     */
    public final void hideBannerOnce() {
        if (bannerHidden) return;
        bannerHidden = true;
        hideBannerCard();
    }

    /**
     * City card handler: opens the destination's services through openServicesForHotel.
     */
    public void goToCityServicesActivity(View view) {
        openServicesForHotel();
    }

    /**
     * Hotel card handler: opens the hotel section.
     */
    public void goToHotelServicesActivity(View view) {
        openHotelSection();
    }

    /**
     * With the music service bound, the fixed page opens through openLink, which may use a custom
     * tab; otherwise a plain view intent opens it.
     */
    public void goToMMG(View view) {
        if (isServiceBound) {
            String mpgAddress = "https://vendor-portal.example/";
            openLink(mpgAddress);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-portal.example/"));
            startActivity(intent);
        }
    }

    public void goToMpgSite(View view) {
        // A guard against repeated taps: only the first tap opens the node, until onResume
        // clears it.
        if (!isImageLoaded) {
            isImageLoaded = true;
            openNodeAtIndex();
        }
    }

    /**
     * Advances the city slideshow one entry, wrapping after the last. The slide needs a media URL
     * for its image code; without one it returns and the index stays. The caption joins words with
     * spaces when citiesLoaded and with new lines otherwise; as in loadSlideshow, only captions
     * under four words are shown, with the font shrunk in 2 sp steps until the longest word fits.
     * The index moves once the loader has been called, even when it gives no drawable.
     */
    public final void cycleCityImage() {
        if (cityImageSwitcher == null) return;
        int next = currentCityIndex + 1;
        if (next > cityEntries.size() - 1) next = 0;
        cityImageSwitcher.setInAnimation(slideInAnimation);
        cityImageSwitcher.setOutAnimation(slideOutAnimation);
        CityEntry entry = cityEntries.get(next);
        AppDataContainer c = AppData.getInstance().getContainer();
        if (c == null) return;
        try {
            if (c.cityMediaUrls == null || !c.cityMediaUrls.containsKey(entry.code)) return;
            String bgUrl = c.cityMediaUrls != null && c.cityMediaUrls.containsKey(entry.code)
                    ? c.cityMediaUrls.get(entry.code) + entry.code : null;
            if (bgUrl == null) return;
            String[] words = entry.description.trim().split(" ");
            StringBuilder caption = new StringBuilder();
            int maxWordIndex = 0;
            float captionSize;
            String newline = "";
            int longest = 0;
            for (int i = 0; i < words.length; i++) {
                if (i > 0) {
                    if (citiesLoaded) caption.append(" "); else caption.append("\n");
                }
                caption.append(words[i].trim());
                if (words[i].trim().length() > longest) {
                    longest = words[i].trim().length();
                    maxWordIndex = i;
                }
            }

            float[] fsArray = new float[]{16, 20, 22};
            captionSize = fsArray[AGActionBarActivity.deviceSizeClass];
            if (words.length < 4) {
                int[] px = new int[]{
                        (int) (32 * AGActionBarActivity.displayMetrics.density),
                        (int) (40 * AGActionBarActivity.displayMetrics.density),
                        (int) (60 * AGActionBarActivity.displayMetrics.density)
                };
                int _m = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density) - px[AGActionBarActivity.deviceSizeClass];
                int _step = 2;
                float[] fsMin = new float[]{10, 12, 14};
                Paint paint = new Paint();
                // shrink the font until the longest word fits the banner width
                for (int _cnt = 0; _cnt < 100; _cnt++) {
                    float size = fsArray[AGActionBarActivity.deviceSizeClass] - (_cnt * _step);
                    paint.setTextSize(AGActionBarActivity.displayMetrics.density * size);
                    int width = (int) paint.measureText(words[maxWordIndex]);
                    // Stops at the first size that fits, or at the 10, 12 or 14 sp minimum, and
                    // uses 1 sp less; at size class 0 the sizes tried are 16, 14, 12 and 10, so
                    // the smallest result is 9.
                    if (width <= _m || size <= fsMin[AGActionBarActivity.deviceSizeClass]) {
                        captionSize = size - 1;
                        newline = caption.toString();
                        break;
                    }
                }
            }


            Drawable slideDrawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(
                    bgUrl, cityImageSwitcher, 0, 0, this, newline, captionView, bannerLayout, captionSize);

            if (slideDrawable != null) {
                if (cityImageSwitcher != null) cityImageSwitcher.setImageDrawable(slideDrawable);
                SpannableString ss = new SpannableString(newline);
                ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                if (captionView != null) {
                    captionView.setText(ss);
                }
                if (captionView != null) {
                    captionView.setTextSize(captionSize);
                }
                if (bannerLayout != null && bannerLayout.getVisibility() == View.GONE) {
                    bannerLayout.setVisibility(View.VISIBLE);
                    bannerLayout.invalidate();
                }
            }

            currentCityIndex = next;
        } catch (Exception e) {
            Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
        }
    }

    /**
     * Log tag and lock; as a constant string it is the same interned object as the literal locked
     * in loadSlideshow and showHotelDescription.
     */
    private static final String MODULE = "HotelInfoHotelAndCityEnterActivity";
    /**
     * Install state listener that unregisterInstallStateUpdListener removes from the update
     * manager.
     */
    public CityInstallStateListener adapter;

    /**
     * Steps the city slideshow back one entry, wrapping from the first to the last, with the
     * left-moving animations. Captions follow loadSlideshow: one word per line, shown only under
     * four words, with the font shrunk until the longest word fits. The index moves only when a
     * media URL was found for the entry.
     */
    public final void showPreviousSlide() {
        if (cityImageSwitcher == null) return;

        int idx = currentCityIndex - 1;
        if (idx < 0) {
            idx = cityEntries.size() - 1;  // wrap around to biggest index
        }
        cityImageSwitcher.setInAnimation(moveInLeftAnimation);
        cityImageSwitcher.setOutAnimation(slideOutAnimation);
        CityEntry item = cityEntries.get(idx);

        String fileName = null;
        AppDataContainer data = AppData.getInstance().getContainer();
        try {
            if (data != null && data.cityMediaUrls != null && data.cityMediaUrls.containsKey(item.code)) {
                if (data.cityMediaUrls != null && data.cityMediaUrls.containsKey(item.code)) {
                    fileName = data.cityMediaUrls.get(item.code) + item.code;
                }
                if (fileName != null) {
                    String description = item.description.trim();
                    String[] words = description.split(" ");
                    StringBuilder sb = new StringBuilder();
                    int biggestWordLenght = 0, indexOfBiggestWord = 0;
                    for (int i = 0; i < words.length; i++) {
                        if (i > 0) {
                            sb.append("\n");
                        }
                        sb.append(words[i].trim());
                        if (words[i].trim().length() > biggestWordLenght) {
                            biggestWordLenght = words[i].trim().length();
                            indexOfBiggestWord = i;
                        }
                    }
                    description = "";
                    float fontSize = new float[]{16, 20, 22}[AGActionBarActivity.deviceSizeClass];

                    if (words.length < 4) {
                        final int[] margins = new int[3];
                        margins[0] = (int) (32 * AGActionBarActivity.displayMetrics.density);
                        margins[1] = (int) (40 * AGActionBarActivity.displayMetrics.density);
                        margins[2] = (int) (60 * AGActionBarActivity.displayMetrics.density);

                        int allowedWidth = (int) (bannerWidthDp * AGActionBarActivity.displayMetrics.density) - margins[AGActionBarActivity.deviceSizeClass];
                        final float[] sizes = new float[]{10, 12, 14};
                        Paint paint = new Paint();
                        String text = words[indexOfBiggestWord];
                        // shrink the font until the longest word fits or the minimum size is reached
                        for (int i = 0; i < 100; i++) {
                            fontSize = new float[]{16, 20, 22}[AGActionBarActivity.deviceSizeClass] - (2 * i);
                            paint.setTextSize(fontSize * AGActionBarActivity.displayMetrics.density);
                            int spaceNeeded = (int) paint.measureText(text);
                            boolean smallerFits = spaceNeeded <= allowedWidth;
                            if (smallerFits || (fontSize <= sizes[AGActionBarActivity.deviceSizeClass])) {
                                fontSize -= 1;
                                description = sb.toString();
                                break;
                            }
                        }
                    }

                    Drawable drawable = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(fileName, cityImageSwitcher, 0, 0, this, description, captionView, bannerLayout, fontSize);
                    if (drawable != null) {
                        cityImageSwitcher.setImageDrawable(drawable);
                        SpannableString spanStr = new SpannableString(description);
                        spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
                        captionView.setText(spanStr);
                        captionView.setTextSize(fontSize);
                        if (bannerLayout.getVisibility() == View.GONE) {
                            bannerLayout.setVisibility(View.VISIBLE);
                            bannerLayout.invalidate();
                        }
                    }
                    currentCityIndex = idx;
                }
            }
        } catch (Exception exc) {
            Logger.error(MODULE, "Exception!!!", exc);
        }
    }

    /**
     * Makes each child of the image switchers: a center-cropped image filling its frame, on a
     * white background.
     */
    @Override
    public final View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(getResources().getColor(R.color.color_white_true));
        return imageView;
    }

    /**
     * Manual step forward; manualSlide keeps the next timer tick from advancing again.
     */
    public void nextSlide(View view) {
        cycleCityImage();
        this.manualSlide = true;
    }

    public void noAction(View view) {
    }

    /**
     * Sizes a city title to its space: 172, 266 or 324 dp and 20, 30 or 32 sp by size class, 2 sp
     * less when the text is wider than the space and 4 sp less when wider than 1.8 times it. At
     * size class 0 and density 2 the space is 344 px, so a 400 px name gets 18 sp and a 700 px one
     * 16 sp.
     */
    public final void fitCaptionText(TextView captionView, String caption) {
        Paint paint = new Paint();
        float spaceAvaliable = 172 * AGActionBarActivity.displayMetrics.density;
        switch (AGActionBarActivity.deviceSizeClass) {
            case 1:
                spaceAvaliable = 266 * AGActionBarActivity.displayMetrics.density;
                break;
            case 2:
                spaceAvaliable = 324 * AGActionBarActivity.displayMetrics.density;
                break;
        }
        float fontSize = new float[]{20, 30, 32}[AGActionBarActivity.deviceSizeClass];
        paint.setTextSize(fontSize * AGActionBarActivity.displayMetrics.density);
        float spaceNeeded = paint.measureText(caption);
        if (spaceNeeded > (1 * spaceAvaliable)) {
            fontSize = new float[]{20, 30, 32}[AGActionBarActivity.deviceSizeClass] - 2;
        }
        if (spaceNeeded > (spaceAvaliable * 1.8f)) {
            fontSize = new float[]{20, 30, 32}[AGActionBarActivity.deviceSizeClass] - 4;
        }
        captionView.setTextSize(fontSize);
    }

    /**
     * Stops the hotel background rotation and releases the player and music service; the city
     * rotation stops on its own once onPause has cleared cityShown.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        slideshowRunning = false;
        slideshowHandler.removeCallbacks(cityRotationTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        unbindMusicService();
    }

    /**
     * Clearing the show flags stops the rotations at their next tick; clearing cityCardBound and
     * bannerHidden lets loadSlideshow and hideBannerOnce run again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        hotelShown = cityShown = bannerShown = cityCardBound = bannerHidden = false;
    }

    public void prevSlide(View view) {
        showPreviousSlide();
        this.manualSlide = true;
    }

    /**
     * Asks whether to leave the city. Yes with bannerPending opens the multi-city loader for the
     * fixed default city with "removing" set and calls finishAffinity. Yes without it hides the
     * bottom bar and saves that choice. Cancel does nothing.
     */
    public void restoreNoCityState(View view) {

        final String startButtonTitle = getString(R.string.answer_yes);
        final String cancelButtonTitle = getString(R.string.cancel);
        DialogInterface.OnClickListener answCommand = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                if (bannerPending) {
                    AppData.getInstance().setReturnToCityInfo(null);
                    AppData.getInstance().setSelectedCurrencyTo(null);

                    Intent mainPage = new Intent(HotelInfoHotelAndCityEnterActivity.this, HotelInfoStartPageLoadMultiCityActivity.class);
                    Bundle extras = new Bundle();
                    String defaultCityId = "6013cb190c0ab3a3829adfdc";
                    extras.putString("cityId", defaultCityId);
                    extras.putBoolean("removing", true);
                    mainPage.putExtras(extras);
                    startActivity(mainPage);
                    finishAffinity();
                } else {
                    if (bottomBar != null) {
                        bottomBar.setVisibility(View.GONE);
                        AppPreferences.instance.setHideBottomRectangle(true);
                    }
                }
            }
        };
        DialogInterface.OnClickListener closeCommand = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
            }
        };
        Dialog dia1 = DialogFactory.DialogBuilders.INSTANCE.createDialog(HotelInfoHotelAndCityEnterActivity.this, null, getString(R.string.state_no_city_dialog_text), startButtonTitle, cancelButtonTitle, answCommand, closeCommand, R.layout.alert_dialog);
        dia1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        dia1.show();
    }

    /**
     * Shows the banner unless the hotel data turns it off, and binds the music service once, under
     * the shared string lock.
     */
    public final synchronized void showMmgBanner() {
        try {
            if (bannerView != null && AppData.getInstance().getHotelDAO() != null && !AppData.getInstance().getHotelDAO().isNoMmgBanner()) {
                bannerView.setVisibility(View.VISIBLE);
                synchronized (MODULE) {
                    if (!isServiceBound && !bannerRequested) {
                        bannerRequested = true;
                        boolean shallConnect = bindMusicService();
                        if (shallConnect) isServiceBound = true;
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(MODULE, "Exception!!!", exc);
        }
    }

    /**
     * Puts the hotel back in the upper card and clears lastCityId, so a recreated screen keeps the
     * hotel there.
     */
    public void showHotelInUpperView(View view) {
        cityListCard.setVisibility(View.VISIBLE);
        cityDetailCard.setVisibility(View.GONE);
        hotelCard.setVisibility(View.VISIBLE);
        cityCard.setVisibility(View.GONE);
        if (cityImage != null) cityImage.setVisibility(View.VISIBLE);
        lastCityId = null;
    }

    public final void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null) {
            if (adapter != null) appUpdateManager.unregisterListener(adapter);
        }
    }

    /**
     * Handles links on the hotel's start page; node is the start page node, used for video titles
     * and for counting external link opens.
     */
    public final class NodeWebViewClient extends WebViewClient {
        public final Node node;

        public NodeWebViewClient(Node node) {
            this.node = node;
        }

        /**
         * Takes over every non-empty URL tapped in the page and returns true, dropping taps within
         * one second of the last. A URL whose "_"-separated parts end in "node" and an id opens
         * that node. tel, mailto, PDF and MP4 links go to the dialer, the mail app, the PDF screen
         * and the video screen. Other links open, online only, in a custom tab or an outside
         * viewer, and any exception falls back to a plain view intent.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (view != null && request != null && request.getUrl() != null) {
                String url = request.getUrl().toString();
                if (url.trim().isEmpty()) {
                    return false;
                }

                try {

                    // ignore repeated clicks within one second
                    long now = SystemClock.elapsedRealtime();

                    if (now - lastClickTime <= 1000) {
                        return true; // ignore
                    }

                    lastClickTime = now;

                    // check if this is a node page
                    String[] splittedURI = url.toLowerCase().split("_");
                    if (splittedURI.length > 1 && splittedURI[splittedURI.length - 2].equals("node")) {
                        String nodeId = splittedURI[splittedURI.length - 1];
                        Intent intent = null;
                        Node nextNode = AppData.getInstance().getNodeById(nodeId);
                        if (nextNode != null) {
                            // INFO nodes open the information screen, from an attachment with
                            // document 0; CUSTOM nodes open the HTML custom node screen; any other
                            // type goes through openNode. An id with no node falls through to the
                            // checks below.
                            if (nextNode.getType().equals(IHotelNode.NODE_TYPE.INFO.name())) {

                                if (nextNode.isFromAttachment()) {
                                    HashMap<String, Object> parameters = new HashMap<String, Object>();
                                    parameters.put("nodeId", nextNode.getId());
                                    parameters.put("documentNumber", "0");
                                    parameters.put("activityTitle", nextNode.getName());
                                    openActivity(".hotels.HotelInfoInformationActivity", parameters);
                                    return true;
                                } else {
                                    intent = new Intent().setClassName(HotelInfoHotelAndCityEnterActivity.this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity");
                                }

                            } else if (nextNode.getType().equals(IHotelNode.NODE_TYPE.CUSTOM.name())) {
                                intent = new Intent().setClassName(HotelInfoHotelAndCityEnterActivity.this, "com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode");
                            }
                            if (intent != null) {
                                intent.putExtra("nodeId", nodeId);
                                startActivity(intent);
                                return true;
                            } else {
                                openNode(nextNode);
                                return true;
                            }
                        }
                    }

                    if (url.toLowerCase().startsWith("tel:")) {
                        String number;
                        try {
                            number = url.toLowerCase().split(":")[1];
                        } catch (Exception e) {
                            number = null;
                        }
                        // The part after the first ":" must be non-empty; ACTION_DIAL opens the
                        // dialer with the number and does not place the call.
                        if (number == null || number.isEmpty()) {
                            AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.wrong_format));
                            return true;
                        }
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(url.toLowerCase()));
                            startActivity(callIntent);
                        } catch (Exception e) {
                            AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.no_phone_app_text));
                        }
                        return true;
                    } else if (url.toLowerCase().startsWith("mailto:")) {
                        try {
                            String emailTo;
                            try {
                                emailTo = url.split(":")[1];
                            } catch (Exception e) {
                                emailTo = null;
                            }
                            // Only an address containing "@" is passed as the recipient of an
                            // ACTION_SENDTO intent.
                            if (emailTo != null && emailTo.contains("@")) {
                                String[] emailAddresses = new String[1];
                                emailAddresses[0] = emailTo;

                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:"));
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                                startActivity(emailIntent);
                            } else {
                                AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.wrong_format));
                            }
                        } catch (Exception e) {
                            AGActionBarActivity.showToast(HotelInfoHotelAndCityEnterActivity.this.getResources().getString(R.string.no_email_app_text));
                        }
                        return true;
                    } else if (url.toLowerCase().contains(".pdf")) {

                        try {
                            // Opens in the PDF screen; if that fails, a plain view intent opens
                            // the URL.
                            Intent intentPdf = new Intent().setClassName(HotelInfoHotelAndCityEnterActivity.this, "com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPdfViewActivity");
                            intentPdf.putExtra("urlForPdf", url);
                            intentPdf.putExtra("isHotelItem", true);
                            startActivity(intentPdf);
                            return true;
                        } catch (Exception e) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                        }
                        return true;
                    } else if (url.toLowerCase().contains(".mp4")) {
                        File videoFile = null;
                        String videoPath = null;
                        // A video whose file name is a hotel media key plays from the matching
                        // local "hotel_" folder when the file exists; otherwise it streams from
                        // the URL when online.
                        String fileName = url.substring(url.lastIndexOf("/") + 1);
                        String subPath = null;
                        AppData appData = AppData.getInstance();
                        AppDataContainer appDataContainer = appData.getContainer();
                        if (appDataContainer != null){
                            if (appDataContainer.hotelMediaUrls != null
                                    && appDataContainer.hotelMediaUrls.containsKey(fileName)){
                                subPath = "hotel_" + AppPreferences.instance.getHotelId();
                            } else if (appDataContainer.hotelLangMediaUrls != null
                                    && appDataContainer.hotelLangMediaUrls.containsKey(fileName)){
                                subPath = "hotel_" + AppPreferences.instance.getHotelId() + "_"
                                        + AppPreferences.instance.getHotelLanguage();
                            }
                        }
                        if (subPath != null) {
                            videoPath = NetworkUtils.getStoragePath() + File.separator + subPath + File.separator + fileName;
                            videoFile = new File(videoPath);
                        }
                        if (subPath != null && videoFile.exists()) {
                            HashMap<String, Object> videoParameters = new HashMap<String, Object>();
                            videoParameters.put("videoPath", videoPath);
                            videoParameters.put("activityTitle", node.getName());
                            videoParameters.put("isFromHtmlCustomNode", true);
                            openActivity(".hotels.SlideShowVideoHelpActivity", videoParameters);
                            overridePendingTransition(R.anim.move_in, R.anim.move_out);
                        } else {
                            if (NetworkUtils.isNetworkAvailable()) {
                                HashMap<String, Object> videoParameters = new HashMap<String, Object>();
                                videoParameters.put("videoPath", url);
                                videoParameters.put("activityTitle", node.getName());
                                videoParameters.put("isFromHtmlCustomNode", true);
                                openActivity(".hotels.SlideShowVideoHelpActivity", videoParameters);
                                overridePendingTransition(R.anim.move_in, R.anim.move_out);
                            } else {
                                AGActionBarActivity.showToast(getString(R.string.network_connection_reqired));
                            }
                        }
                        return true;
                    } else if (NetworkUtils.isNetworkAvailable()) {
                        // Links for which useEmbededBrowser is true open in an outside viewer; the
                        // rest are counted for hotel-owned ("HTL") nodes and open through openLink
                        // when the music service is bound.
                        if (AppData.useEmbededBrowser(url) && !url.contains("tel") && !url.contains("mailto")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                        } else {
                            // count openings of external links from hotel-owned nodes
                            if (AppPreferences.instance.getHotelId() != null && node != null) {
                                try {
                                    if (node.getOwnerType() != null && node.getOwnerType().equals("HTL")) {
                                        PushHistoryDB.getInstance().insertOrUpdateExternalLinkCounter(node.getId(), url);
                                    }
                                } catch (Exception e) {
                                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                                }
                            }

                            if (isServiceBound){
                                openLink(url);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                            }
                        }
                        return true;
                    } else {
                        AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                        return true;
                    }
                } catch (Exception e) {
                    Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", e);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    HotelInfoHotelAndCityEnterActivity.this.startActivity(i);
                }

                return true;
            } else {
                return false;
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // This runs after every page load. It passes the full document markup, rewrapped in
            // <html> tags, to no callback: nothing reads it.
            view.evaluateJavascript(
                    "(function() { return ('<html>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                    null
            );

            view.loadUrl("javascript: Object.prototype.each = function (fn, bind) {\n" +
                    "                console.log(bind);\n" +
                    "                for (var i = 0; i < this.length; i++) {\n" +
                    "                    if (i in this) {\n" +
                    "                        fn.call(bind, this[i], i, this);\n" +
                    "                    }\n" +
                    "                }\n" +
                    "            };\n" +
                    "\n" +
                    "            var _addListener = document.addEventListener || document.attachEvent,\n" +
                    "                _eventClick = window.addEventListener ? 'click' : 'onclick';\n" +
                    "\n" +
                    "            var elements = document.getElementsByTagName(\"a\");\n" +
                    "\n" +
                    "            elements.each(function (el) {\n" +
                    "               _addListener.call(el, _eventClick, function () {\n" +
                    "               const href = el.getAttribute('href'); \n" +
                    "                }, false);\n" +
                    "            })");
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (handler != null)
                handler.cancel();
        }
    }

    /**
     * Загрузчик для списка городов отелей
     */
    public static final class CitiesRequestTask extends AGAsyncTask {
        /**
         * Posts the JSON body in params[0] to the cities service for the current language and
         * returns the response holder for onPostExecute. A response with cities is also written to
         * placesCache.json, which refreshCityHeader reads when AppData has no city info.
         */
        @Override
        public final Object doInBackground(Object[] params) {
            ResponseHolder<CitiesContainer> responseHolder = HttpRequestHelper.sendHttpRequestForCities(
                    "https://tourapp.example/rest/datapub/mobdestinations/" + AppPreferences.instance.getCurrentLanguage(), (String)params[0]);
            if (responseHolder != null && responseHolder.getResponse() != null) {
                CitiesContainer citiesContainer = responseHolder.getResponse();

                // The cache file is rewritten only while CITIES_MONITOR is held, so code locking
                // the same monitor never reads it half-written. FileWriter truncates, and each
                // response replaces the whole file. A null holder or a null response skips the
                // write.
                synchronized (AppData.CITIES_MONITOR) {
                    // Gson writes the whole container as JSON.
                    String jsonCities = new Gson().toJson(citiesContainer);
                    File outputFile = new File(NetworkUtils.getStoragePath()
                            + File.separator + "placesCache.json");
                    BufferedWriter bufferedWriter = null;

                    try {
                        bufferedWriter = new BufferedWriter(new FileWriter(outputFile));
                        bufferedWriter.write(jsonCities);
                        bufferedWriter.close();
                    } catch (IOException ex) {
                        Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
                    }
                }
            }

            return responseHolder;
        }
    }
}
