/*
 * Dialog click handler with an empty body, for buttons needing no action.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
