/*
 * Dialog click handler whose empty body lets a button take no action.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
