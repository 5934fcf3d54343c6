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
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.Node;
import dialogs.DialogFactory;
import app.listeners.DialogActionListener2;
import app.listeners.DialogButtonListener;
import app.listeners.DispatchClickListener;
import listeners.HotelCancelClickListener;
import app.listeners.PlaceholderClickListener;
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

public class HotelInfoHotelAndCityEnterActivity extends BaseHotelActivity
		implements ViewSwitcher.ViewFactory {

	public static final class CityEntry {
		public String name;
		public String id;
		public String title;

		public CityEntry(String name, String id, String title) {
			this.name = name;
			this.id = id;
			this.title = title;
		}
	}

	public static boolean dataReady = true;
	public static String lastCityId;
	public boolean hotelsLoaded;
	public boolean cityCardBound;
	public boolean hotelCardBound;
	public boolean isCityInUpperContainer;
	public RelativeLayout bottomPanel;
	public float bannerWidthDp;
	public CardView hotelCard;
	public CardView hotelCard2;
	public ImageView hotelSmallLogoImage;
	public int currentMediaTypeId;
	public RelativeLayout bannerLayout;
	public CardView cityDetailCard;
	public CardView cityListCard;
	public CardView bannerCard;
	public ImageView bannerView;
	public String selectedHotelId;
	public ImageView bannerImage;
	public TextView hotelSmallTitle;
	public LinearLayout buttonsContainer;
	public String pendingMediaPath;
	public TextView captionView;
	public String currentMediaUrl;
	public ImageSwitcher backgroundSwitcher;
	public boolean containLayout;
	public ImageSwitcher cityImageSwitcher;
	public ImageSwitcher thirdImageSwitcher;
	public ImageView backPictureView;
	public FrameLayout backPictureContainer;
	public Timer refreshTimer;
	public AppUpdateManager appUpdateManager;
	public HotelInfoHelper hotelInfoHelper;
	public boolean firstLoadDone;
	public GestureDetector cityGestureDetector;
	public Calendar calendar;
	public GestureDetector hotelGestureDetector;
	public boolean isImageLoaded;
	public Animation slideInAnimation;
	public boolean bannerPending;
	public Animation animation;
	public boolean isPendingRefresh;
	public Animation moveInLeftAnimation;
	public boolean bannerLoaded;
	public Animation slideOutAnimation;
	public int pendingMediaTypeId;
	public ArrayList<Node> hotelNodes;
	public ArrayList<CityEntry> cityEntries;
	public UpdateCallback updateCallback;
	public ImageView bannerImage2;
	public boolean bannerHidden;
	public boolean isWorking;
	public MediaPlayer mediaPlayer;
	public volatile boolean bannerRequested;
	public TextView cityTextView;
	public boolean citiesLoaded;
	public boolean cityCacheRequested = false;
	public boolean hotelCacheRequested = false;
	public boolean isAutoRotating = false;
	public boolean smoothAnimate = false;
	public int currentImageIndex = 0;
	public int currentCityIndex = 0;
	public int cityCycleIndex = -1;
	public int selectedIndex = -1;
	public int pendingIndex = -1;
	public boolean slideshowRunning = false;
	public boolean cityShown = false;
	public boolean bannerShown = false;
	public boolean skipCityRotation = false;
	public boolean manualSlide = false;
	public long lastColorUpdateMillis = 0L;
	public boolean isTransitioning = false;
	public boolean isSwipeEnabled = false;
	public final HashMap<String, String> mapCache = new HashMap<>();
	public boolean isMapReady = false;
	public final Handler slideshowHandler = new Handler(Looper.getMainLooper());
	public final Runnable cityRotationTask = new Runnable() {
		@Override
		public void run() {
			// Clearing slideshowRunning stops the loop on the next tick instead of rescheduling
			// it.
			if (!slideshowRunning) { slideshowHandler.removeCallbacks(cityRotationTask); return; }

			// A set skipCityRotation swallows exactly one tick and is then cleared.
			if (skipCityRotation) {
				skipCityRotation = false;
			} else {
				showNextImage(HotelInfoHotelAndCityEnterActivity.this);
			}

			// Removing pending copies before posting keeps at most one instance of this task
			// queued.
			slideshowHandler.removeCallbacks(cityRotationTask);
			slideshowHandler.postDelayed(this, cityCycleIndex);
		}
	};
	public final Handler hotelRotationHandler = new Handler(Looper.getMainLooper());
	public final Runnable hotelRotationTask = new Runnable() {
		@Override
		public void run() {
			// Clearing cityShown ends this loop. A set manualSlide skips one tick in the same way
			// as skipCityRotation does above.
			if (!cityShown) { hotelRotationHandler.removeCallbacks(hotelRotationTask); return; }

			if (manualSlide) {
				manualSlide = false;
			} else {
				cycleCityImage();
			}

			hotelRotationHandler.removeCallbacks(hotelRotationTask);
			hotelRotationHandler.postDelayed(this, selectedIndex);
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
	public volatile int pendingMinCacheId = 0;
	public boolean tooltipRequest = false;
	public long lastClickTime = 0L;

	public static void showCityMemoryCheck(HotelInfoHotelAndCityEnterActivity a) {
		String cityId = AppPreferences.instance.getDestinationId();
		File dir = new File(NetworkUtils.getMediaDirectoryPath());
		// Bytes to whole megabytes (2^20 bytes each), truncated: 524288000 bytes gives 500.
		int freeSpaceMb = (int) (dir.getFreeSpace() / 1048576f);
		int neededMbCity = 200;
		try {
			// If the city or its media size cannot be read, the 200 MB estimate stays. The hotel
			// estimate below falls back to 50 MB the same way.
			neededMbCity = (int) (AppData.getInstance().getCityInfoById(cityId).getMediaSize().intValue() / 1048576f);
		} catch (Exception e) {
			// keep the default estimate
		}
		int neededMbHotel = 50;
		try {
			neededMbHotel = (int) ((int) AppData.getInstance().getContainer().hotelDAO.getMediaSize() / 1048576f);
		} catch (Exception e) {
			// keep the default estimate
		}
		int neededMb = neededMbCity + neededMbHotel;
		int freeSpace = freeSpaceMb - neededMb;
		final int threshold = 20;
		Dialog dialog;
		// Three outcomes by the margin left after download. At least 20 MB offers to continue.
		// From 0 to 19 MB only warns. Below zero reports too little space. Example: 300 MB free
		// minus 200 + 50 needed leaves 50, so the continue dialog is shown. With 260 MB free the
		// margin is 10 and only the warning appears.
		if (freeSpace >= threshold) {
			String message = a.getString(R.string.memory_check_result_ok, neededMb,
					androidx.appcompat.widget.v.c("", freeSpaceMb));
			dialog = DialogFactory.DialogBuilders.factory.createDialog(a, a.getString(R.string.memory_check),
					message, a.getString(R.string.going_on),
					a.getString(android.R.string.cancel), new DispatchClickListener(a, cityId, 2), DialogActionListener2.FOURTH,
					R.layout.alert_dialog_3);
		} else {
			String message;
			DialogFactory dialogFactory;
			String title;
			String cancelText;
			DialogInterface.OnClickListener clickListener;
			if (freeSpace >= 0) {
				message = a.getString(R.string.memory_check_result_no_ok_1, neededMb,
						androidx.appcompat.widget.v.c("", freeSpaceMb));
				dialogFactory = DialogFactory.DialogBuilders.factory;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = NoOpDialogClickListener.instance;
			} else {
				message = a.getString(R.string.memory_check_result_no_ok_2, neededMb,
						androidx.appcompat.widget.v.c("", freeSpaceMb));
				dialogFactory = DialogFactory.DialogBuilders.factory;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = DialogButtonListener.FIFTH;
			}
			dialog = dialogFactory.createSimpleDialog(a, title, message, cancelText, clickListener);
		}
		// A tap outside the dialog does not dismiss it, so the user has to answer through its
		// buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Same check as for the city, but only the hotel media size counts toward the space needed.
	 */
	public static void showHotelMemoryCheck(HotelInfoHotelAndCityEnterActivity a) {
		File dir = new File(NetworkUtils.getMediaDirectoryPath());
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
					androidx.appcompat.widget.v.c("", freeSpaceMb));
			dialog = DialogFactory.DialogBuilders.factory.createDialog(a, a.getString(R.string.memory_check),
					message, a.getString(R.string.going_on),
					a.getString(android.R.string.cancel), new DialogPositiveListener(a, 0), PlaceholderClickListener.hotelInstance,
					R.layout.alert_dialog_3);
		} else {
			String message;
			DialogFactory dialogFactory;
			String title;
			String cancelText;
			DialogInterface.OnClickListener clickListener;
			if (freeSpace >= 0) {
				message = a.getString(R.string.memory_check_result_no_ok_1, neededMb,
						androidx.appcompat.widget.v.c("", freeSpaceMb));
				dialogFactory = DialogFactory.DialogBuilders.factory;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = HotelDismissClickListener.instance;
			} else {
				message = a.getString(R.string.memory_check_result_no_ok_2, neededMb,
						androidx.appcompat.widget.v.c("", freeSpaceMb));
				dialogFactory = DialogFactory.DialogBuilders.factory;
				title = a.getString(R.string.memory_check);
				cancelText = a.getString(android.R.string.cancel);
				clickListener = HotelCancelClickListener.INSTANCE;
			}
			dialog = dialogFactory.createSimpleDialog(a, title, message, cancelText, clickListener);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Advances the background to the next hotel image, wrapping from the last index back to 0. The
	 * index is saved only after the image step finishes without an exception. A failure is logged
	 * and the current image stays.
	 */
	public static void showNextImage(HotelInfoHotelAndCityEnterActivity a) {
		if (a.backgroundSwitcher != null) {

			int currentIndex = a.currentImageIndex;
			currentIndex++;
			if (currentIndex > a.hotelNodes.size() - 1) {
				currentIndex = 0;
			}

			try {
				a.backgroundSwitcher.setInAnimation(a.slideInAnimation);
				a.backgroundSwitcher.setOutAnimation(a.animation);

				Drawable drawable = null;
				// Slot 0 of a hotel with a root node shows the stored hotel image, with "mobile"
				// in its path replaced by "tablet".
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
							// The media key is the third element of the node's main images. The
							// file name used is the mapped base URL followed by that key.
							String key = hotelNode.getMainImages()[2];
							final Map<String, String> map = container.hotelMediaUrls;
							if (map != null && map.containsKey(key)) {
								imageName = container.hotelMediaUrls.get(key) + key;
							}
						}
					} else if (container != null) {
						// Nodes without main images fall back to the key of their first image
						// entry.
						String key = ((String[]) hotelNode.getImages().get(0))[2];
						final Map<String, String> map = container.hotelMediaUrls;
						if (map != null && map.containsKey(key)) {
							imageName = container.hotelMediaUrls.get(key) + key;
						}
					}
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
	 * Mirror of showNextImage: steps backward, wraps from 0 to the last node, and uses the
	 * left-moving animations.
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
						String key = ((String[]) hotelNode.getImages().get(0))[2];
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

	public final void startDefaultCityMapDownload() {
		String cityId = "6013cb190c0ab3a3829adfdc";
		HashMap<String, String> viewModes = (HashMap<String, String>) AppPreferences.instance.getStringMap("citiesViewMode");
		// Reset the view mode to "0" unless a numeric one is already stored
		boolean validMode = false;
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
		// The map is written back even when the stored mode was already numeric. The city map
		// timer then starts in the current language.
		AppPreferences.instance.putStringMap(viewModes, "citiesViewMode");
		AppData.getInstance().startTimerForCityMap(cityId, AppPreferences.instance.getLanguage());
	}

	public final void startHotelDownload() {
		if (!NetworkUtils.isNetworkAvailable()) {
			AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
			return;
		}
		String hotelId = AppPreferences.instance.getHotelId();
		if (hotelId == null) {
			return;
		}
		// While the shared static dataReady flag is false, no download starts, with no message to
		// the user.
		if (!dataReady) {
			return;
		}
		// Any existing check timer for this hotel is cancelled and removed before a new one
		// starts, so two timers never track the same hotel. Clearing the stored percent makes
		// progress start from nothing.
		Timer timer = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
		if (timer != null) {
			timer.cancel();
			AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
		}
		AppData.getInstance().getHotelsPercents().remove(hotelId);
		ImageView icon = this.downloadIcon;
		if (icon != null) {
			icon.setImageResource(R.drawable.cancel);
		}
		AppData.getInstance().startTimerForHotel();
		refreshDownloadState();
	}

	/**
	 * Rewrites media URLs whose file name is listed in the hotel media maps into local paths under
	 * localPrefix. Unlisted URLs stay as they are, and a null container returns the input
	 * unchanged.
	 */
	public final String replaceMediaUrlsWithLocalPaths(String html, String localPrefix) {
		String result = html;
		AppDataContainer container = AppData.getInstance().getContainer();
		if (container == null) {
			return html;
		}
		// The lookahead makes every match zero-width, so each occurrence of the media prefix
		// yields its start position even when one URL directly follows another.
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
				String extension = ".mp4";
				int end;
				// For every URL but the last, an extension is accepted only if it occurs before
				// the next URL begins. Otherwise it belongs to a later URL and this one is left
				// alone. The order tried is .jpg, then .png, then .mp4.
				if (index < lastIndex) {
					// The media file must end before the next URL begins
					end = html.indexOf(".jpg", start);
					int next = index + 1;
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
					// The last URL has no following URL, so the first extension found anywhere
					// after it is used.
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
					// indexOf points at the dot, so adding 4 takes in the four-character
					// extension: ".../abc.jpg" ends just after "g".
					end += 4;
					String url = html.substring(begin, end);
					String fileName = url.substring(url.lastIndexOf("/") + 1);
					Map<String, String> hotelMediaUrls = container.hotelMediaUrls;
					// Shared hotel media go to "hotel_<hotelId>". Language-specific media go to
					// "hotel_<hotelId>_<language>", e.g. "hotel_h1_en/abc.jpg" for hotel h1 in
					// "en".
					if (hotelMediaUrls != null && hotelMediaUrls.containsKey(fileName)) {
						folder = "hotel_" + AppPreferences.instance.getHotelId();
					} else {
						Map<String, String> hotelLangMediaUrls = container.hotelLangMediaUrls;
						if (hotelLangMediaUrls != null && hotelLangMediaUrls.containsKey(fileName)) {
							folder = "hotel_" + AppPreferences.instance.getHotelId() + "_"
									+ AppPreferences.instance.getLanguage();
						}
					}
					if (folder != null) {
						// String.replace swaps every copy of this URL in result at once, so a URL
						// repeated later in the text is already local when its own turn comes.
						result = result.replace(url, localPrefix + folder + "/" + fileName);
					}
				}
			} catch (Exception e) {
				// leave this URL unchanged
			}
		}
		return result;
	}
}
