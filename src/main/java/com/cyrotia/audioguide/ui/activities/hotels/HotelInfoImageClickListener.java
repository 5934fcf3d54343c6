/*
 * Opens the image viewer for one picture of the activity's news node. The extras carry its index,
 * the node name as title, and the push and owner ids. The activity's lastClickTime4 timestamp
 * throttles launches, so a tap less than two seconds after the last accepted one is ignored.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

public final class HotelInfoImageClickListener implements View.OnClickListener
{
	public final HotelInfoHotelNotificationViewActivity activity;
	public final int imageIndex;

	public HotelInfoImageClickListener(HotelInfoHotelNotificationViewActivity activity, int imageIndex)
	{
		this.activity = activity;
		this.imageIndex = imageIndex;
	}

	@Override
	public void onClick(View v)
	{
		final HotelInfoHotelNotificationViewActivity hotelInfoHotelNotificationViewActivity = this.activity;
		final int imageIndex = this.imageIndex;
		boolean startImageView = false;
		// ignore repeated clicks within two seconds
		long uptimeMillis = SystemClock.uptimeMillis();
		// Zero or less means no click has been accepted yet, so the first tap always launches.
		if( hotelInfoHotelNotificationViewActivity.lastClickTime4 <= 0 )
		{
			startImageView = true;
			hotelInfoHotelNotificationViewActivity.lastClickTime4 = uptimeMillis;
		}
		else if( uptimeMillis >= hotelInfoHotelNotificationViewActivity.lastClickTime4 + 2000 )
		{
			// Example: with the last accepted tap at 10000 ms uptime, a tap at 11500 is dropped. A
			// tap at 12000 launches and becomes the new reference.
			startImageView = true;
			hotelInfoHotelNotificationViewActivity.lastClickTime4 = uptimeMillis;
		}
		if( startImageView )
		{
			final Intent pictureView = new Intent(hotelInfoHotelNotificationViewActivity,
					HotelInfoHotelNotificationViewActivity.class);
			final Bundle bundle = new Bundle();
			bundle.putInt("node_image_index", imageIndex);
			bundle.putString("documentNumber", "images_from_node");
			bundle.putString("activityTitle", hotelInfoHotelNotificationViewActivity.newsNode.getName());
			bundle.putString("push_id", hotelInfoHotelNotificationViewActivity.pushId);
			bundle.putString("owner_id", hotelInfoHotelNotificationViewActivity.ownerId);

			pictureView.putExtras(bundle);

			hotelInfoHotelNotificationViewActivity.isPlaying = true;
			// open image view
			hotelInfoHotelNotificationViewActivity.startActivity(pictureView);
		}
	}
}
