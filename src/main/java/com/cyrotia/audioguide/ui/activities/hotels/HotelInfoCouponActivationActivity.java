/*
 * Builds its one view in code: a centred TextView at 24 sp that shows the activation hint, a blank
 * line, and then the coupon id from the intent.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/** Shows a coupon's code (extra "couponId") to be shown at the counter. */
public class HotelInfoCouponActivationActivity extends AGActionBarActivity {

    public TextView codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateToolbar(getString(R.string.coupons_title));
        codeView = new TextView(this);
        codeView.setGravity(Gravity.CENTER);
        codeView.setTextSize(24);
        // The two newlines leave one empty line between the hint and the code.
        codeView.setText(getString(R.string.coupon_activation_hint) + "\n\n" + getIntent().getStringExtra("couponId"));
        setContentView(codeView);
    }
}
