/*
 * A text-only screen whose whole layout is one TextView with the password hint, built in code with
 * no layout file, under a toolbar titled for the forgotten password.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/** Opened from the admin login's "forgot password": tells the admin how to get a new password. */
public class HotelInfoForgotPasswordActivity extends AGActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setText(R.string.hotel_info_forgot_password_hint);
        setContentView(hint);
        updateToolbar(getString(R.string.hotel_info_forgot_password));
    }
}
