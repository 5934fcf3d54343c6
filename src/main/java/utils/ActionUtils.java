package utils;

import android.app.Activity;

import dialogs.DialogFactory;

/** Small actions that several screens share. */
public final class ActionUtils {

    private ActionUtils() {
    }

    /** Shows the information text of an image (its author, licence or caption) in a dialog. */
    public static void showInfo(Activity activity, String info) {
        DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(activity, "", info,
                activity.getString(android.R.string.ok), null).show();
    }
}
