/*
 * Shows the intro layout, whose continue button opens the hotel start page and closes this screen.
 * If the "hidAndCid" preference is set, it also shows an info dialog at once, and closing that
 * dialog hands control to IntroCancelListener.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.os.Bundle;

import com.cyrotia.audioguide.spb.R;

import java.util.HashMap;
import java.util.Map;

import app.listeners.IntroCancelListener;
import app.prefs.AppPreferences;
import dialogs.DialogFactory;

/**
 * The welcome of a first start with no partner yet. When the site has already named a partner for
 * this device (preference hidAndCid), the welcome dialog leads to that partner's loader when it is
 * closed; otherwise the button leads to the cities list.
 */
public class AnimatedIntroActivity extends AGActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animated_intro);
        // The start page is opened with "isFromMenu" set to true, and finish() takes the intro off
        // the back stack.
        findViewById(R.id.introContinueButton).setOnClickListener(v -> {
            Map<String, Object> params = new HashMap<>();
            params.put("isFromMenu", true);
            openActivity(".hotels.HotelInfoStartPageActivity", params);
            finish();
        });
        if (AppPreferences.instance.getPreference("hidAndCid") != null) {
            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(this, getString(R.string.information),
                    getString(R.string.intro_partner_found), getString(R.string.dialog_ok), (d, which) -> d.cancel());
            dialog.setOnCancelListener(new IntroCancelListener(this));
            dialog.show();
        }
    }
}
