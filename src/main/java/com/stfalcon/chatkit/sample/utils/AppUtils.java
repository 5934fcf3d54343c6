/*
 * Shows a toast with the given text, long when isLong is true and short otherwise.
 */
package com.stfalcon.chatkit.sample.utils;

import android.content.Context;
import android.widget.Toast;

/** The sample screens' toast. */
public final class AppUtils {

    private AppUtils() {
    }

    public static void showToast(Context context, String text, boolean isLong) {
        Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
