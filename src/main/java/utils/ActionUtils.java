package utils;

import android.content.Context;

import com.cyrotia.audioguide.spb.R;

import dialogs.DialogFactory;

/** Small actions of the lists and pages. */
public final class ActionUtils {

    private ActionUtils() {
    }

    /** Shows an image's info text (its source or author) in a dialog. */
    public static void showImageInfo(Context context, String text) {
        DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(context, "", text, context.getString(R.string.dialog_ok), null).show();
    }
}
