/*
 * Loads chat images into views and also handles an app update check result for a hotel screen.
 * loadImage picks a source by type: message images come from a local file, or from a background
 * ImageDownloadTask when the file is absent; avatar, empty and arrowUp go straight through Glide.
 * The single activity field serves both methods, so its runtime type must suit whichever one is
 * called.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import logging.Logger;
import utils.NetworkUtils;
import app.prefs.AppPreferences;

public final class ChatImageLoader implements ImageLoader, OnSuccessListener<AppUpdateInfo> {
	public final AGActionBarActivity activity;

	public ChatImageLoader(AGActionBarActivity activity) {
		this.activity = activity;
	}

	@Override
	public void loadImage(ImageView imageView, String url, Object payload, String type, String mediaId) {
		// The cast runs before the null check, so loadImage needs a ChatMessagesBaseActivity even
		// when url is null.
		ChatMessagesBaseActivity activity = (ChatMessagesBaseActivity) this.activity;
		if (url != null) {
			RequestBuilder<?> builder = null;
			if (type == null || type.equals("message")) {
				File file = new File(url);
				boolean fileExists = file.exists();
				// With no local copy, the view shows a spinner and the fetch moves off the UI
				// thread. If there is no network, or either key is missing, no task is posted and
				// the spinner stays.
				if (!fileExists) {
					ChatRoom chatRoom = activity.chatDb.getChatRoomById(activity.roomId3);
					Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");
					String publicKey = cipherKeys.get(activity.roomId3);
					// set "loading" spinner
					imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.spinner_frame_transparent, null));
					String cipherKey = chatRoom.publicKey;
					if (NetworkUtils.isNetworkAvailable()) {
						if (cipherKey != null && publicKey != null) {
							HandlerThread workerThread = new HandlerThread("HandlerThread_random_" + UUID.randomUUID().toString());
							workerThread.start();
							new Handler(workerThread.getLooper()).post(new ImageDownloadTask(workerThread, url, activity, imageView,
									mediaId, cipherKey, publicKey));
						}
					}
					// Returning here skips the Glide call below, because builder is still null on
					// this path.
					return;
				}

				builder = Glide.with(activity).load(file);
			} else {
				if (type.equals("avatar")) {
					// Avatar and empty treat url as a remote image, cropped to fill the view.
					builder = Glide.with(activity).load(url).centerCrop().placeholder(R.drawable.user_silhouette_2);
				} else if (type.equals("empty")) {
					builder = Glide.with(activity).load(url).centerCrop().placeholder(R.drawable.empty);
				} else if (type.equals("arrowUp")) {
					builder = Glide.with(activity).load(R.drawable.back_arrow_grey).centerCrop();
				} else {
					// nothing
					return;
				}
			}

			builder.into(imageView);
		}
	}

	@Override
	public void onSuccess(AppUpdateInfo info) {
		// This cast sits outside the try, so onSuccess needs a HotelInfoHotelAndCityEnterActivity;
		// any other install status does nothing.
		HotelInfoHotelAndCityEnterActivity activity = (HotelInfoHotelAndCityEnterActivity) this.activity;
		try {
			// update has been downloaded
			if (info.installStatus() == 11) {
				activity.dialogForCompleteUpdateAndUnregister();
			}
		} catch (Exception ex) {
			Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", ex);
		}
	}
}
