package utils;

import android.content.Context;

import dialogs.DialogFactory;

/** Small actions that several screens share. */
public final class ActionUtils {

    private ActionUtils() {
    }

    /** Shows the information text of an image (its author, licence or caption) in a dialog. */
    public static void showInfo(Context context, String info) {
        DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(context, "", info,
                context.getString(android.R.string.ok), null).show();
    }
}
