/*
 * When the dialog closes, stores hideGPSDialog as the string "true" if the dialog's check box
 * exists and is ticked. A missing or unticked box leaves the preference unchanged.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.cyrotia.audioguide.spb.R;

import app.prefs.AppPreferences;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final Dialog dialog;

    public DialogDismissListener2(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CheckBox cb = this.dialog.findViewById(R.id.dialog_check_box);
        if (cb != null && cb.isChecked()) {
            AppPreferences.instance.setPreference("hideGPSDialog", "true");
        }
    }
}
