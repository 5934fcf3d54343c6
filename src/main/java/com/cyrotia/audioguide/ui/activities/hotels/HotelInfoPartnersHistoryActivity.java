/*
 * Shows the user's partner and hotel history, which is kept in preferences as a map from partner
 * id to an "@@"-joined record, and lets the user open an entry, remove it from history or delete
 * its offline content. onCreate sets up voice search and the service list fragment. onStart
 * fetches city info when there is none in memory or on disk, and task results come back through
 * onPostExecute into setupList. setupList may first send the device code to the server, then
 * builds the grid, the search field and a repeating search timer. reloadPartners rebuilds the
 * shared partners list in place; the adapter, the span lookup and the action handlers all index
 * into that same list.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.cyrotia.audioguide.workers.SubscribeWorkerHotelSystemMessages;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import adapters.PartnerHistoryAdapter;
import dialogs.DialogFactory;
import logging.Logger;
import app.prefs.AppPreferences;
import repository.ItemRepository;
import utils.NetworkUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Implements both the list item callback and the speech recognizer listener, so recognized speech
 * is written straight into the search field of this screen.
 */
public class HotelInfoPartnersHistoryActivity extends HotelInfoParentForLoadPartnerActivity implements OnChatItemClickListener, RecognitionListener {
	/**
	 * Backing list of the adapter. After reloadPartners, index 0 is always the header item with
	 * view type 1, so list positions equal adapter positions.
	 */
	public ArrayList partners;
	public PartnerHistoryAdapter partnersAdapter;
	public boolean screenTracked;
	public int columnCount;
	/**
	 * Static so that RemovePartnersTask can clear it. It is set when a removal is confirmed and
	 * cleared when there is no network, on failure, when the task ends, and in onStart.
	 */
	public static volatile boolean removingPartner = false;

	public ImageView voiceButton;


	/**
	 * Created at most once, by setupList, to run PartnerSearchTimerTask every 2000 ms; onDestroy
	 * cancels it.
	 */
	public Timer refreshTimer;
	/**
	 * Uptime of the last edit in the search field; an explicit search or a clear sets it back to
	 * 0.
	 */
	public long lastSearchTime;
	public HotelInfoPartnersHistoryActivity activityRef;
	public RelativeLayout spinnerLayout;

	public SpeechRecognizer speechRecognizer;
	public Intent recognizerIntent;

	/**
	 * True while the recognizer runs; the microphone icon is red while true and grey otherwise.
	 */
	public boolean listening;
	/**
	 * Once set, setupList stops resending the device code, which ends the loop in which a failed
	 * "getLoadDates" result calls setupList again.
	 */
	private boolean deviceCodeRequestFailed;
	public boolean flagX;
	public boolean isVibrateEnabled;


	/**
	 * Dispatches on which child view was tapped. The remove and delete-offline cases prepare a
	 * confirmation dialog that is shown at the end of the method, while the open case acts at once
	 * and returns early.
	 */
	@Override
	public final void onPartnerAction(View ob, final String partnerId) {
		if (ob == null || partnerId == null || partnerId.isEmpty())
			return;
		AppData.getInstance().setSkipAskingAfterScan(false);
		boolean foundLoadedAndRemoved = false;
		String title = "";
		String text = "";
		String actionName = getString(R.string.answer_yes);
		String answerName = getString(R.string.answer_no);
		DialogInterface.OnClickListener yesListener;
		DialogInterface.OnClickListener noListener;
		// Relies on the view's string form containing the resource id name of the tapped layout.
		if (ob.toString().contains("removePartnerFromHistoryLL")) {
			// delete partner from history
			title = getString(R.string.remove_from_history);
			text = getString(R.string.remove_from_history_confirm);
			actionName = getString(R.string.going_on);
			answerName = getString(android.R.string.cancel);
			yesListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removingPartner = true;
					try {
						// save removed to store and remove from data
						Map removedMap = AppPreferences.instance.getStringMap("removedPartners");
						Map partnersMap = AppPreferences.instance.getStringMap("partnersData");

						// The counter i follows the adapter position of the entry, so the list
						// removal and notifyItemRemoved stay in step. Only the first entry with a
						// matching id is removed.
						int i = 0;
						Iterator iter = partners.iterator();
						while (iter.hasNext()) {
							PartnerHistoryData partner = (PartnerHistoryData) iter.next();
							if (partner.getId() != null && partnerId.equals(partner.getId()))  {
								iter.remove();
								partnersAdapter.notifyItemRemoved(i);
								((HashMap) removedMap).put(partner.getId(), partner.getTitle());
								((HashMap) partnersMap).remove(partner.getId());
								break;
							}
							i++;
						}
						// The removal is written to preferences before any network step, so the
						// entry stays hidden locally even if sending it fails.
						AppPreferences.instance.setMap(removedMap, "removedPartners");
						AppPreferences.instance.setMap(partnersMap, "partnersData");

						// send partners to be removed
						if (!NetworkUtils.isNetworkAvailable()) {
							removingPartner = false;
							return;
						}

						// The body is empty because the task reads the ids to send from the
						// removedPartners preference itself.
						executeTask(new RemovePartnersTask(), "", "partnersRemove");
					} catch (Exception e) {
						Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
						showToast(getResources().getString(R.string.something_went_wrong));
						removingPartner = false;
					}
				}
			};
			noListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			};
		} else if (ob.toString().contains("deleteOfflineStuffLL")) {
			// Deletion is offered only for partners whose content is stored offline.
			if (!AppData.isHotelAvaliableOffline(partnerId))
				return;
			title = getString(R.string.delete_offline_content);
			text = getString(R.string.delete_content);
			actionName = getString(R.string.going_on);
			answerName = getString(android.R.string.cancel);

			yesListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// clear data from updater
					Timer t = AppData.getInstance().getCheckDlsTimerForHotel2().get(partnerId);
					// Cancels and drops this hotel's download check timer and its progress
					// percentage, and marks its loading as interrupted, so no download work
					// continues for it.
					if (t != null) {
						t.cancel();
						t = null;
						AppData.getInstance().getCheckDlsTimerForHotel2().remove(partnerId);
					}
					AppData.getInstance().getHotelsPercents().remove(partnerId);
					AppData.getInstance().isInterruptLoading.put(partnerId, true);

					// update data map for partner
					Map loadedMap = AppPreferences.instance.getStringMap("hotelsLoad");
					((HashMap) loadedMap).remove(partnerId);
					// Removing the entry clears the "100" marker that reloadPartners and openHotel
					// read as "fully loaded".
					AppPreferences.instance.setMap(loadedMap, "hotelsLoad");

					// remove data from storage
					ArrayList<String> bases = new ArrayList();
					bases.add(partnerId);
					// Deletes this partner's ".sqlite" files through the download manager.
					DMDownloadManager.getInstance().cleanSystemDM(bases, ".sqlite");
					// Clears the loaded flag on the matching list item and refreshes only that
					// row.
					int i = 0;
					for (PartnerHistoryData data : (ArrayList<PartnerHistoryData>) partners) {
						if (data.getId() != null && partnerId.equals(data.getId())) {
							((PartnerHistoryData) partners.get(i)).setLoaded(false);
							partnersAdapter.notifyItemChanged(i);
							break;
						}
						i++;
					}
					showToast(getResources().getString(R.string.delete_content_success));
				}
			};
			noListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
		} else {
			// process open partner
			for (PartnerHistoryData data : (ArrayList<PartnerHistoryData>) partners) {
				// The flag becomes true when the list holds this id marked as loaded.
				if (partnerId.equals(data.getId()) && (data.isLoaded()))
					foundLoadedAndRemoved = true;
			}
			// Opening without network is allowed only for a loaded entry while a destination id is
			// set. For example, being offline with a loaded entry but no destination still shows
			// the network toast.
			if (!(NetworkUtils.isNetworkAvailable()) && (!foundLoadedAndRemoved || AppPreferences.instance.getDestinationId().isEmpty())) {
				showToast(getResources().getString(R.string.network_unavailable));
				return;
			}
			// check if this is the hotel we are staying currently
			String startedHotelID = AppPreferences.instance.getHotelId();
			
			Map partnersMap = AppPreferences.instance.getStringMap("partnersData");
			
			// Field 5 of the record is the city id. A record that is missing or too short leaves
			// cityId null, which ends in the "partner not found" toast below.
			String current = (String) ((HashMap) partnersMap).get(partnerId);
			String cityId = null;
			if (current != null) {
				String[] separated = current.split("@@");
				try {
					cityId = separated[5];
				} catch (Exception e) {
					Logger.error("AGActionBarActivity", "Exception!", e);
				}
			}


			// Tapping the hotel that is already active, in the current city, returns home instead
			// of reloading it.
			if ((startedHotelID != null) && (startedHotelID.equals(partnerId) && (cityId != null && cityId.equals(AppPreferences.instance.getDestinationId())))) {
				goHome(null);
				return;
			}
			screenTracked = false;
			if (cityId == null) {
				showToast(getString(R.string.partner_not_found));
				return;
			}
			String currentCityID = AppPreferences.instance.getDestinationIdOrNull();
			// A different city normally asks for confirmation first, but the fixed city id skips
			// the dialog. If the target has that id, openHotel runs; if the current city has it,
			// openPartner runs.
			if (currentCityID != null && !currentCityID.isEmpty() && !cityId.equals(currentCityID)) {
				// handle city change request
				if (currentCityID.equals("6013cb190c0ab3a3829adfdc") || cityId.equals("6013cb190c0ab3a3829adfdc")) {
					if (!currentCityID.equals("6013cb190c0ab3a3829adfdc")) {
						openHotel(partnerId);
					} else {
						openPartner(cityId, partnerId);
					}
					return;
				}

				City city = AppData.getInstance().getCityInfoById(cityId);
				String cityName = null;
				if (city != null)
					cityName = city.getName();
				DialogFactory.DialogBuilders df = DialogFactory.DialogBuilders.INSTANCE;
				Dialog alertDialog = df.createDialog(this,
						title,
						getString(R.string.change_city_dialog_text, (cityName != null ? " " + getString(R.string.to) + " " + cityName : "")),
						actionName,
						answerName,
						new PartnerActionClickListener(this, cityId, partnerId),
						new PartnerDialogClickListener(this, partnerId, 0),
						R.layout.alert_dialog_3);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				return;
			}

			// The city is the current one, so the hotel can be switched directly; with no current
			// city, openPartner handles the whole entry.
			if (currentCityID != null && !currentCityID.isEmpty()) {
				openHotel(partnerId);
				return;
			}

			openPartner(cityId, partnerId);
			return;
		}


		// This dialog is shared by the remove and delete-offline branches, with the listeners
		// chosen above.
		DialogFactory.DialogBuilders df = DialogFactory.DialogBuilders.INSTANCE;
		Dialog alertDialog = df.createDialog(this,
				title,
				text,
				actionName,
				answerName,
				yesListener,
				noListener,
				R.layout.alert_dialog_3);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Switches the app to a hotel from history. It refreshes the record's load time, cancels any
	 * pending removal, checks offline availability, resets the app data, stores the hotel settings
	 * and restarts into the hotel entry screen. An id without a record only shows a toast.
	 */
	public final void openHotel(String partnerId) {
		Map partnersMap = AppPreferences.instance.getStringMap("partnersData");
		String current = (String) ((HashMap) partnersMap).get(partnerId);
		if (current != null) {
			String[] separated = current.split("@@");
			String hotelLanguage = "";
			String hotelPassword = "";
			String hotelName = "";
			String hotelImage = "";
			String partnerCityId = "";
			try {
				hotelLanguage = separated[1];
				hotelPassword = separated[2];
				hotelName = separated[0];
				hotelImage = separated[3];
				partnerCityId = separated[5];

				// update loading time
				((HashMap) partnersMap).put(partnerId, separated[0] + "@@" + separated[1]  + "@@" + separated[2]  + "@@" + separated[3]  + "@@" + System.currentTimeMillis() + "@@" + separated[5]   + "@@" + separated[6] + "@@" + separated[7] + "@@" + separated[8]);
				Map removedMap = AppPreferences.instance.getStringMap("removedPartners");

				((HashMap) removedMap).remove(partnerId);
				AppPreferences.instance.setMap(removedMap, "removedPartners");
				AppPreferences.instance.setMap(partnersMap, "partnersData");
			} catch (Exception e) {
				Logger.error("HotelInfoPartnersHistoryActivity", "Exception!", e);
				showToast(getResources().getString(R.string.something_went_wrong));
				return;
			}

			// Offline, two things are both needed: a ".sqlite" file whose name contains
			// "hotel_<id>_<language>" in the storage folder, and a "100" value in hotelsLoad.
			if (!NetworkUtils.isNetworkAvailable()) {

				boolean offlineMapAvailable = false;
				try {
					File cacheDir = new File(NetworkUtils.getStoragePath());
					File files[] = cacheDir.listFiles();
					if (files != null) {
						for (File file : files) {
							String name = file.getName();
							if (name.endsWith(".sqlite") && name.contains("hotel_" + partnerId + "_" + hotelLanguage)) {
								offlineMapAvailable = true;
								break;
							}
						}
					}
				} catch (Exception e) {
					Logger.error("HotelInfoPartnersHistoryActivity", "Exception!", e);
				}

				if (!offlineMapAvailable) {
					showToast(getResources().getString(R.string.network_unavailable));
					return;
				}

				Map loadedMap = AppPreferences.instance.getStringMap("hotelsLoad");
				String value = (String) ((HashMap) loadedMap).get(partnerId);
				if (value == null || !value.equals("100")) {
					showToast(getResources().getString(R.string.network_unavailable));
					return;
				}
			}

			// Drops the current container, destination and filters so that the next screen builds
			// its data for the newly chosen hotel.
			AppData.getInstance().stopAppDataUpdate();
			AppData.getInstance().setContainer(null);
			AppData.getInstance().setDestination(null);
			AppData.getInstance().setListOfAllPossibleFilterMenuItems(null);
			AppData.getInstance().setMapOfNodeFilters(null);
			AppData.getInstance().setMapFilter(null);
			AppData.getInstance().clearAppDataUpdateHandler();

			ItemRepository.clear();

			AppPreferences.instance.setHotelId(partnerId);

			// The subscription worker is enqueued after the hotel id is stored; a failure to
			// enqueue is ignored and the switch goes on.
			try {
				FirebaseService.enqueueWorker(SubscribeWorkerHotelSystemMessages.class);
			} catch (Exception e) {
				e.toString();
			}
			AppPreferences.instance.setHotelLanguage(hotelLanguage);
			AppPreferences.instance.setHotelPassword(hotelPassword);
			AppPreferences.instance.setHotelName(hotelName);
			AppPreferences.instance.setHotelImage(hotelImage);
			AppPreferences.instance.setHotelCityId(partnerCityId);
			AppData.getInstance().setWasContainerUpdated(false);

			// A new HandlerThread is started on each switch, so the posted runnable runs off the
			// main thread.
			HandlerThread handlerThread = new HandlerThread(HotelInfoParentForLoadPartnerActivity.getHandlerThreadName());
			handlerThread.start();
			Handler handlerSync = new Handler(handlerThread.getLooper());
			// The chat sync of HotelSyncRunnable(handlerThread) waits for chat.HttpUtility to build: the content fill alone meanwhile.
			Runnable rn = new DataRefreshRunnable();
			handlerSync.post(rn);

			FirebaseService.pendingSync.set( 1);
			FirebaseService.subscribe();



			AppPreferences.instance.setLastTimeStartFillAppContainer(System.currentTimeMillis());

			screenTracked = false;
			// The target class name is built from this class's package, so that activity must stay
			// in the same package. NEW_TASK together with CLEAR_TASK clears the back stack, and
			// finish ends this screen without an animation.
			Intent intent = new Intent().setClassName(this, getClass().getPackage().getName() + ".HotelInfoHotelAndCityEnterActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("startGetFullCouchJson", true);
			intent.putExtra("setLastIdToNull", true);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else {
			showToast(getResources().getString(R.string.something_went_wrong));
		}
	}

	@SuppressLint("LongLogTag")
	@Override
	public final void onPostExecute(Object result, String requestType) {
		ResponseHolder<Object> response = (ResponseHolder<Object>) result;

		if (response != null) {
			if (response.getResponseCode() == null) {
				if (response.getResponse() != null) {
					switch (requestType) {
						case "placesRequest":
							AppData.getInstance().setCitiesInfo((CitiesContainer) response.getResponse());
							setupList();
							break;
						case "scan":
							handleScanResponse((QRResponseDataHolder) response.getResponse());
							break;
						case "getLoadDates":
							buildPartnersData((QRResponseDataHolder)response.getResponse());
							setupList();
							break;
						// This case is reached only after RemovePartnersTask succeeded, because it
						// returns null on every other path. Its pruning is repeated here, and the
						// pending removals are then cleared.
						case "partnersRemove":
							// remove removed partners from removed partners storage
							removeDeletedPartners();
							Map removedMap = new HashMap();
							AppPreferences.instance.setMap(removedMap, "removedPartners");
							break;
					}
					return;
				}
			} else {
				showToast(getString(R.string.wrong_response) + ", " + response.getResponseCode());
				if (spinnerLayout != null)
					spinnerLayout.setVisibility(View.GONE);
				if ("getLoadDates".equals(requestType)) {
					deviceCodeRequestFailed = true;
					setupList();
				}
				return;
			}
		}
		showToast(getString(R.string.wrong_response));
		if ("getLoadDates".equals(requestType)) {
			deviceCodeRequestFailed = true;
			setupList();
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		screenTracked = true;
		removingPartner = false;
		deviceCodeRequestFailed = false;
		if (spinnerLayout != null)
			spinnerLayout.setVisibility(View.VISIBLE);

		File cacheFileForCities = new File(NetworkUtils.getStoragePath() + File.separator + "placesCache.json");


		// Cities are requested only when none are in memory and placesCache.json does not exist;
		// otherwise reloadPartners can fill them from the cache.
		if ((AppData.getInstance().getCitiesInfo() == null || (AppData.getInstance().getCitiesInfo().isEmpty())) &&
				(!cacheFileForCities.exists())) {
			if (NetworkUtils.isNetworkAvailable()) {
				// get information about scanned cities
				int index = 0;
				StringBuilder sb = new StringBuilder();
				String jsonBody = "{\"withDestinationIds\": [";
				sb.append(jsonBody);

				Map currentMap = AppPreferences.instance.getStringMap("scannedCities");

				HashMap scanned = (HashMap) currentMap;
				// Builds a JSON array of the scanned city ids. For example, the ids a and b give
				// {"withDestinationIds": ["a","b"], "getActive":"true"}, and an empty map gives an
				// empty array.
				for (String cityID : (Set<String>) scanned.keySet()) {

					if (index > 0) {
						sb.append(",");
					}
					sb.append("\"");
					sb.append(cityID);
					sb.append("\"");
					index = index + 1;
				}

				// get only for actives
				sb.append("], \"getActive\":\"true\"}");
				executeTask(new PlacesRequestTask(), sb.toString(), "placesRequest");
			} else {
				showToast(getResources().getString(R.string.network_unavailable));
				if (spinnerLayout != null)
					spinnerLayout.setVisibility(View.GONE);
			}
		} else {
			setupList();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (screenTracked)
			AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoPartnersHistoryActivity");
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	// column count depends on orientation and device size class
	public final AGActionBarActivity.ColumnConfig computeLayoutParams() {
		// Writes the display metrics into the shared static field that the width calculation below
		// reads.
		AGActionBarActivity.displayMetrics = getResources().getDisplayMetrics();
		AGActionBarActivity.ColumnConfig config = new AGActionBarActivity.ColumnConfig();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int sizeClass = AGActionBarActivity.deviceSizeClass;
			if (sizeClass == 0 || sizeClass == 1) {
				config.columnCount = 1;
			} else {
				config.columnCount = 2;
			}
		} else {
			int sizeClass = AGActionBarActivity.deviceSizeClass;
			if (sizeClass != 0 && sizeClass != 1) {
				config.columnCount = 3;
			} else {
				config.columnCount = 2;
			}
		}
		float screenWidth = AGActionBarActivity.displayMetrics.widthPixels;
		int spacing = AGActionBarActivity.gridSpacing;
		config.itemWidth = (screenWidth - spacing) / config.columnCount - spacing;
		return config;
	}

	// prepare list for work, listeners etc
	public final void setupList() {

		// firstly update data on server passing device code there
		if (!deviceCodeRequestFailed
				&& !AppPreferences.instance.preferences.getBoolean("partners_list_updated", false)
				&& !(HotelInfoPreferences.getToken().isEmpty())
				&& !(HotelInfoPreferences.getUserId().isEmpty())
				&& NetworkUtils.isNetworkAvailable()) {
			String deviceCode = NetworkUtils.getDeviceId();
			if (deviceCode != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("{\"deviceCode\"");
				sb.append(":");
				sb.append("\"");
				sb.append(deviceCode);
				sb.append("\"");
				sb.append("}");
				executeTask(new UpdateDeviceCodeTask(), sb.toString(), "getLoadDates");
				return;
			}
			// Without a device id, no request is sent, and the list is built right away.
			if (spinnerLayout != null)
				spinnerLayout.setVisibility(View.GONE);
		}

		try {
			RecyclerView partnersRV = (RecyclerView) findViewById(R.id.partnersRecyclerView);
			partnersRV.setNestedScrollingEnabled(false);
			// Must run before the adapter is created, because the adapter is given this same list
			// object.
			reloadPartners(AppData.getInstance().getPartnersHistorySearchWord());
			AGActionBarActivity.ColumnConfig config = computeLayoutParams();
			this.columnCount = config.columnCount;
			final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, this.columnCount);
			gridLayoutManager.setSmoothScrollbarEnabled(true);
			// The header item (view type 1) spans the whole row, and every other item takes one
			// cell; positions past the end of the list count as one cell.
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(final int n) {
					if (n >= HotelInfoPartnersHistoryActivity.this.partners.size()) {
						return 1;
					}
					if (((PartnerHistoryData) HotelInfoPartnersHistoryActivity.this.partners.get(n)).getGuiViewType() == 1 ) {
						return HotelInfoPartnersHistoryActivity.this.columnCount;
					}
					return 1;
				}
			});
			// Recomputed for the adapter, while keeping the column count already given to the
			// layout manager.
			config = this.computeLayoutParams();
			config.columnCount = this.columnCount;
			partnersAdapter = new PartnerHistoryAdapter(this, partners, config, AGActionBarActivity.deviceSizeClass);
			partnersRV.setLayoutManager(gridLayoutManager);
			partnersRV.setAdapter(partnersAdapter);
			// show edit text
			findViewById(R.id.simpleSearchViewRL).setVisibility(View.VISIBLE);
			EditText searchView = (EditText) findViewById(R.id.simpleSearchView);
			// set textChangeListener
			TextWatcher searchWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					ImageView clearImage = (ImageView) findViewById(R.id.clear_icon);
					if (searchView.getText().length() == 0)
						clearImage.setVisibility(View.GONE);
					else
						clearImage.setVisibility(View.VISIBLE);
					clearImage.invalidate();
					lastSearchTime = SystemClock.uptimeMillis();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			};
			searchView.addTextChangedListener(searchWatcher);
			// load current search text
			searchView.setText(AppData.getInstance().getPartnersHistorySearchWord() != null ? AppData.getInstance().getPartnersHistorySearchWord() : "");
			searchView.invalidate();
			searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						searchPartners(v);
						return true;
					}
					return false;
				}
			});
			// The timer is created only once per activity even when setupList runs twice; it runs
			// at once and then every 2 s.
			if (refreshTimer == null) {
				refreshTimer = new Timer();
				refreshTimer.schedule(new PartnerSearchTimerTask(this), 0, 2000);
			}
		} catch (Exception e) {
			Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
		} finally {
			// Runs in the finally block, so the spinner is hidden whether the list was built or an
			// exception was logged.
			if (spinnerLayout != null)
				spinnerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes ids pending removal from partnersData locally. removedPartners itself is left as it
	 * is, so those ids can still be sent to the server.
	 */
	public final void removeDeletedPartners() {
		Map removedMap = AppPreferences.instance.getStringMap("removedPartners");
		if (!((HashMap) removedMap).isEmpty()) {
			Map partnersMap = AppPreferences.instance.getStringMap("partnersData");

			for (String id : (Set<String>) ((HashMap) removedMap).keySet()) {
				((HashMap) partnersMap).remove(id);
			}

			AppPreferences.instance.setMap(partnersMap, "partnersData");
		}
	}

	@Override
	public final void onBackPressed() {
		FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
		if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && fragmentContainer != null) {
			hideServiceList();
			return;
		}
		super.onBackPressed();

		overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}

	@Override
	public final void onReadyForSpeech(Bundle params) {

	}

	@Override
	public final void onBeginningOfSpeech() {

	}

	@Override
	public final void onRmsChanged(float rmsdB) {

	}

	@Override
	public final void onBufferReceived(byte[] buffer) {

	}

	@Override
	public final void onEndOfSpeech() {

	}

	@Override
	public final void onError(int error) {
		listening = false;
		voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
	}

	@Override
	public final void onResults(Bundle results) {
		// The intent asks for one result, so the first match is the text used. Writing it into the
		// field fires the search watcher like typing does.
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// processing ASR results
		EditText searchEditText = (EditText) findViewById(R.id.simpleSearchView);
		searchEditText.setText(matches.get(0));
		listening = false;
		voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
	}

	@Override
	public final void onPartialResults(Bundle partialResults) {

	}

	@Override
	public final void onEvent(int eventType, Bundle params) {

	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 100 matches the permission request in processSpeechRecognizer. When
		// permission is granted, listening starts as if the button had been tapped again.
		if (requestCode == 100) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					speechRecognizer.startListening(recognizerIntent);
					listening = true;
					voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_red));
				} catch (Exception e) {
					showToast(getResources().getString(R.string.something_went_wrong));
				}
			} else {
				listening = false;
				voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
			}
		}
	}


	/**
	 * Toggles listening. When the audio permission is missing, it asks for it first, and listening
	 * starts from onRequestPermissionsResult.
	 */
	public void processSpeechRecognizer(View view) {
		if (voiceButton == null)
			return;
		if (listening) {
			speechRecognizer.stopListening();
			listening = false;
			voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_grey));
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO},
						100);
			} else {
				speechRecognizer.startListening(recognizerIntent);
				listening = true;
				voiceButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.microphone_keyboard_red));
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_info_partners_list);
		spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
		voiceButton = (ImageView) findViewById(R.id.voice_recognition);

		try {
			listening = false;
			// The recognizer is created only if some activity handles the speech intent. Otherwise
			// the button is hidden and speechRecognizer stays null.
			recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(recognizerIntent, 0);

			if (activities.size() == 0) {
				voiceButton.setVisibility(View.GONE);
			} else {
				speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
				speechRecognizer.setRecognitionListener(this);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.current_language));
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				voiceButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
			voiceButton.setVisibility(View.GONE);
		}

		flagX = false;
		isVibrateEnabled = false;
		activityRef = this;
		if (savedInstanceState == null) {
			File tmpDataFile = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");
			// The && binds first, so the fragment is added when a non-empty services cache exists
			// or the network is up.
			if (tmpDataFile.exists() && tmpDataFile.length() != 0l || NetworkUtils.isNetworkAvailable()) {
				serviceListFragment = new ServiceListFragment();
				// pass self as context
				serviceListFragment.activity = this;
				serviceListFragment.setRetainInstance(true);
				serviceListFragment.cacheFile = tmpDataFile;
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// The tag "777" is how the retained fragment is found again after the activity is
				// recreated.
				transaction.add(R.id.serviceListContainer, serviceListFragment, "777");
				transaction.commit();
			} else {
				hasServiceList = false;
			}
		} else {
			// After recreation, the retained fragment is linked back to the new activity; if no
			// fragment with that tag exists, the error is ignored.
			try {
				FragmentManager fragmentManager = getSupportFragmentManager();
				serviceListFragment = (ServiceListFragment) fragmentManager.findFragmentByTag("777");
				serviceListFragment.activity = this;
			} catch (Exception ignored) {}
		}
		updateToolbar(getResources().getString(R.string.coop_partners));
	}

	// method to clear search field and process clearing in list of partners
	public void clearSearch(View ob) {
		EditText searchView = (EditText) findViewById(R.id.simpleSearchView);
		searchView.setText("");
		searchView.invalidate();
		lastSearchTime = 0l;
		applySearchFilter("");
	}

	// handle search
	public void searchPartners(View ob) {
		try {
			EditText searchView = (EditText) findViewById(R.id.simpleSearchView);
			String input = null;
			if (searchView != null) {
				input = searchView.getText().toString().trim();
				if (ob != null) {
					// hide keyboard right after pressed enter
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ob.getWindowToken(), 0);
					// clear focus from editing text
					searchView.clearFocus();
				}
				// reset last timestamp used for updating gui as if has been long time updating,
				lastSearchTime = 0;
				applySearchFilter(input);
			}
		} catch (Exception e) {
			Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
		}
	}

	// method to apply search filter
	public final synchronized void applySearchFilter(String input) {
		if (input == null || input.trim().isEmpty())
			input = "";
		reloadPartners(input);
		partnersAdapter.notifyDataSetChanged();
		((RecyclerView) findViewById(R.id.partnersRecyclerView)).invalidate();
	}

	/**
	 * Rebuilds the list in place, because the adapter holds the same object. It adds the header,
	 * turns each valid record into an item, sorts and reverses the list, and puts the
	 * first-download partner at index 1.
	 */
	public final synchronized void reloadPartners(String input) {
		// reload from store
		if (partners != null) {
			partners.clear();
		} else {
			partners = new ArrayList();
		}
		// firstly process removing deleted partners,
		removeDeletedPartners();


		PartnerHistoryData customHeader = new PartnerHistoryData();
		customHeader.setGuiViewType(1);
		// save time for adding to make it be added to first,
		customHeader.setHotelLoadDate(System.currentTimeMillis() + 60000l);
		partners.add(customHeader);

		PartnerHistoryData savedFirstDownload = null;
		String firstDownloadPartnerId = AppPreferences.instance.getFirstDownloadPartner();
		// Dates are shown as day.month.year, for example 05.03.2021 for a load time on that day.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		Map loadedMap = AppPreferences.instance.getStringMap("hotelsLoad");
		Map partnersMap = AppPreferences.instance.getStringMap("partnersData");
		for (String partnerId : (Set<String>) ((HashMap) partnersMap).keySet()) {
			String current = (String) ((HashMap) partnersMap).get(partnerId);
			if (current == null)
				continue;
			String[] separated = current.split("@@");
			try {
				City city = null;
				// title
				if (separated[0] == null || separated[0].isEmpty())
					continue;
				// The filter is a case-insensitive substring match on the title only, so "park"
				// matches "Grand Park Hotel".
				if ((input != null && (!input.isEmpty()) && (!(separated[0].toLowerCase().contains(input.toLowerCase())))))
					continue;
				String cityID = separated[5];
				// try to get city
				city = AppData.getInstance().getCityInfoById(cityID);

				// city could be not aviable for some reason
				if (city == null) {

					// try to create it manually
					synchronized (AppData.CITIES_MONITOR) {
						// try full local cache if exist
						String realJsonCachePath = NetworkUtils.getStoragePath() + File.separator + "placesCache.json";
						File realJsonCacheFile = new File(realJsonCachePath);
						if (realJsonCacheFile.exists()) {
							try {
								FileInputStream fis = new FileInputStream(realJsonCacheFile);
								AppData.getInstance().setCitiesInfo(ResourceProvider.getInstance().parseJson(fis, CitiesContainer.class));
								city = AppData.getInstance().getCityInfoById(cityID);
							} catch (Exception e) {
								Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
							}
						}
					}
				}
				// Entries whose city is still unknown are skipped, except those with the fixed
				// city id, which need no city data.
				if (city == null && !(cityID.equals("6013cb190c0ab3a3829adfdc"))) {
					continue;
				}

				// Entries with the fixed city id show only the load date in the city name slot.
				// This check comes before the first-download check, so such an entry is never set
				// aside.
				if (cityID.equals("6013cb190c0ab3a3829adfdc")) {
					PartnerHistoryData newPartner = new PartnerHistoryData();
					long loadTime = Long.parseLong(separated[4]);
					java.util.Date date = new java.util.Date(loadTime);
					newPartner.setId(partnerId);
					newPartner.setTitle(separated[0]);
					newPartner.setHotelImage(separated[3]);
					newPartner.setHotelLoadDate(loadTime);
					newPartner.setCityName(sdf.format(date));
					newPartner.setCityId("6013cb190c0ab3a3829adfdc");
					String loaded = (String) ((HashMap) loadedMap).get(partnerId);
					if (loaded != null && loaded.equals("100"))
						newPartner.setLoaded(true);
					newPartner.setHotelStartpageViewType(separated[7]);
					newPartner.setHotelStartpageImageSize(separated[8]);
					partners.add(newPartner);
					continue;
				}
				// A normal entry shows its city name followed by the load date in brackets.
				if (!partnerId.equals(firstDownloadPartnerId)) {
					PartnerHistoryData newPartner = new PartnerHistoryData();
					long loadTime = Long.parseLong(separated[4]);
					java.util.Date date = new java.util.Date(loadTime);
					newPartner.setId(partnerId);
					newPartner.setTitle(separated[0]);
					newPartner.setHotelImage(separated[3]);
					newPartner.setCountryName(city.getCountryName());
					newPartner.setCityName(city.getName() + " (" + sdf.format(date) + ")");
					newPartner.setHotelLoadDate(loadTime);
					newPartner.setCityId(city.getId());
					String loaded = (String) ((HashMap) loadedMap).get(partnerId);
					if (loaded != null && loaded.equals("100"))
						newPartner.setLoaded(true);
					newPartner.setHotelStartpageViewType(separated[7]);
					newPartner.setHotelStartpageImageSize(separated[8]);
					partners.add(newPartner);
					continue;
				}
				// The first-download partner is kept out of the sort, given view type 2, and
				// inserted at index 1 after sorting, directly below the header. If the filter
				// hides it, it is not added.
				savedFirstDownload = new PartnerHistoryData();
				long loadTime = Long.parseLong(separated[4]);
				savedFirstDownload.setId(partnerId);
				savedFirstDownload.setTitle(separated[0]);
				savedFirstDownload.setHotelImage(separated[3]);
				savedFirstDownload.setCountryName(city.getCountryName());
				savedFirstDownload.setCityName(city.getName());
				savedFirstDownload.setHotelLoadDate(loadTime);
				savedFirstDownload.setCityId(city.getId());
				String loaded = (String) ((HashMap) loadedMap).get(partnerId);
				if (loaded != null && loaded.equals("100"))
					savedFirstDownload.setLoaded(true);
				// set view type
				savedFirstDownload.setGuiViewType(2);

				savedFirstDownload.setHotelStartpageViewType(separated[7]);
				savedFirstDownload.setHotelStartpageImageSize(separated[8]);
			} catch (Exception e) {
				Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
			}
		}
		Collections.sort(partners, PartnerHistoryDateComparator.instance);
		Collections.reverse(partners);
		if (savedFirstDownload != null)
			partners.add(1, savedFirstDownload);
	}

	/**
	 * Requests the city list for the current language. It returns null when there is no answer,
	 * which leads to the generic toast, and otherwise writes the result to placesCache.json before
	 * returning it.
	 */
	public static final class PlacesRequestTask extends AGAsyncTask {
		@Override
		public final Object doInBackground(Object[] objects) {
			String UrlString = "https://guide.example/rest/datapub/mobdestinations/";
			UrlString += AppPreferences.instance.getCurrentLanguage();

			ResponseHolder<CitiesContainer> responseHolder = HttpRequestHelper.sendHttpRequestForCities(UrlString, (String) objects[0]);
			if (responseHolder == null)
				return null;
			// passed
			// save to file in storage
			CitiesContainer placesContainer = responseHolder.getResponse();
			// An error answer has no response and leaves the cached list as it was.
			if (placesContainer == null)
				return responseHolder;
			synchronized (AppData.CITIES_MONITOR) {
				String jsonString = new Gson().toJson(placesContainer);
				String realJsonCachePath = NetworkUtils.getStoragePath() + File.separator + "placesCache.json";
				File realJsonCacheFile = new File(realJsonCachePath);
				BufferedWriter bfWriter = null;
				try {
					bfWriter = new BufferedWriter(new FileWriter(realJsonCacheFile));
					bfWriter.write(jsonString);
					bfWriter.close();
				} catch (IOException e) {

				}
			}
			return responseHolder;
		}
	}

	/**
	 * Sets the stored token on the helper and then posts the device code body; onPostExecute
	 * handles the result as "getLoadDates".
	 */
	public static final class UpdateDeviceCodeTask extends AGAsyncTask {
		@Override
		public final Object doInBackground(Object[] objects) {
			String token = HotelInfoPreferences.getToken();
			HttpRequestHelper.setToken(token);
			return HttpRequestHelper.sendHttpRequest("https://guide.example/rest/auth/updateDeviceCode", objects[0], QRResponseDataHolder.class);
		}
	}

	/**
	 * Sends every pending removal id as {"ids": [...]}. Only a successful answer prunes
	 * partnersData and clears the pending map. removingPartner is cleared on every path, and null
	 * is returned unless the request succeeded.
	 */
	public static final class RemovePartnersTask extends AGAsyncTask {
		@Override
		public final Object doInBackground(Object[] objects) {
			Map removedMap = AppPreferences.instance.getStringMap("removedPartners");
			try {
				if (!((HashMap) removedMap).isEmpty()) {
					// do update
					String token = HotelInfoPreferences.getToken();
					HttpRequestHelper.setToken(token);

					HashMap requestData = new HashMap();

					String url = "https://guide.example/rest/qrresolver/removehistory/";
					ArrayList keys = new ArrayList<String>(((HashMap) removedMap).keySet());
					requestData.put("ids", keys);
					// create response holder data
					ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest(url, requestData, Object.class);

					// check if partners was deleted
					if ((responseHolder != null) && (responseHolder.getResponse() != null) && (responseHolder.getResponseCode() == null)) {
						// partners was removed, clear data in store
						Map partnersMap = AppPreferences.instance.getStringMap("partnersData");
						for (String id :(Set<String>) ((HashMap) removedMap).keySet()) {
							((HashMap) partnersMap).remove(id);
						}
						AppPreferences.instance.setMap(partnersMap, "partnersData");
						AppPreferences.instance.setMap(new HashMap(), "removedPartners");
						removingPartner = false;
						return responseHolder;
					}
				}
			} catch (Exception e) {
				Logger.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
			}
			removingPartner = false;
			return null;
		}
	}
}
