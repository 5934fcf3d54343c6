/*
 * Holds one button whose click starts WebActivity with the partner's web address under the
 * "key_url" extra. setInfo stores that address and hides the whole view when the contact is null
 * or gives no address.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.mtg.model.mobile.contact.Contact;

/** The business POI's button to its partner's own web site, shown when its contact gives one. */
public class LoadPartnerButtonView extends LinearLayout {

    public final Button loadButton;
    private String web;

    public LoadPartnerButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadButton = new Button(context);
        loadButton.setText(R.string.poi_load_partner);
        loadButton.setOnClickListener(v -> getContext().startActivity(
                new Intent(getContext(), WebActivity.class).putExtra("key_url", web)));
        addView(loadButton);
    }

    public void setInfo(Contact contact) {
        web = contact == null ? null : contact.getWeb();
        setVisibility(web == null || web.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
