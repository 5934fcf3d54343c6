/*
 * Rebuilds its whole column of TextViews from the stored Contact on each setInfo or refresh, so
 * calling either again never duplicates lines. Address parts are joined with commas and phones are
 * placed one per line. Each line gets Linkify links for its kind, so a tap can dial, mail or open
 * the site, and blank lines are left out.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Phone;

/** A POI's contact: address, phones, email and web site, each line shown only when it is given. */
public class DetailsView extends LinearLayout {

    public Activity activity;
    public Context context;
    private Contact contact;

    public DetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        this.context = context;
    }

    /**
     * After this call, context and activity hold the same Activity; before it, activity is null.
     */
    public void setContext(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public void setInfo(Contact contact) {
        this.contact = contact;
        refresh();
    }

    /** Shows the contact again, for instance when the connection comes or goes. */
    public void refresh() {
        removeAllViews();
        if (contact == null) return;
        // Empty or missing parts are dropped: "Main St 1", null and " Town " give "Main St 1,
        // Town".
        String address = join(contact.getStreet(), contact.getPostCode(), contact.getCity());
        addLine(R.id.detailAddress, address, 0);
        StringBuilder phones = new StringBuilder();
        if (contact.getPhones() != null) {
            // Each Phone appears in its string form, one per line; a null phone list produces no
            // phone line.
            for (Phone phone : contact.getPhones()) phones.append(phones.length() > 0 ? "\n" : "").append(phone);
        }
        addLine(R.id.detailPhone, phones.toString(), Linkify.PHONE_NUMBERS);
        addLine(R.id.detailEmail, contact.getEmail(), Linkify.EMAIL_ADDRESSES);
        addLine(R.id.detailWeb, contact.getWeb(), Linkify.WEB_URLS);
    }

    private void addLine(int id, String text, int links) {
        // Blank or whitespace-only text adds nothing, so absent fields leave no empty line.
        if (text == null || text.trim().isEmpty()) return;
        TextView line = new TextView(getContext());
        line.setId(id);
        line.setText(text.trim());
        if (links != 0) Linkify.addLinks(line, links);
        addView(line);
    }

    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) text.append(text.length() > 0 ? ", " : "").append(part.trim());
        }
        return text.toString();
    }
}
