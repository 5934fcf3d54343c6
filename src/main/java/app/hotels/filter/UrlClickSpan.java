package app.hotels.filter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.lifecycle.x_2;

import com.stfalcon.chatkit.R;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.customtab.BottomBarManager;
import com.cyrotia.audioguide.ui.activities.customtab.WebviewActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.components.hotels.DetailsView;

import logging.Logger;
import p.k_2;
import p.m_2;
import utils.BitmapDecoder;

/**
 * Opens a link from a DetailsView in one of three ways: the embedded WebActivity, a partner-mode
 * custom tab, or a generic ACTION_VIEW intent. Every route uses the trimmed url.
 */
public final class UrlClickSpan extends ClickableSpan {
    public final DetailsView detailsView;
    public final String url;

    public UrlClickSpan(DetailsView detailsView, String str) {
        this.detailsView = detailsView;
        this.url = str;
    }

    @Override
    public final void onClick(View view) {
        Intent intent;
        boolean canLaunchCustomTab;
        boolean openExternally = true;
        // The embedded browser takes priority over every other route and does not need the host
        // activity.
        if (AppData.useEmbededBrowser(this.url.trim())) {
            intent = new Intent(view.getContext(), WebActivity.class);
            intent.putExtra("key_url", this.url.trim());
        } else {
            DetailsView detailsView = this.detailsView;
            // The custom-tab setup needs both the activity and the context, so without either the
            // link goes straight to ACTION_VIEW from the clicked view's context.
            if (detailsView.activity == null || detailsView.context == null) {
                intent = new Intent("android.intent.action.VIEW", BitmapDecoder.parseUri(this.url.trim()));
            } else {
                String trim = this.url.trim();
                // The host activity must be an AGActionBarActivity; any other activity throws
                // ClassCastException here.
                m_2 navigationHelper = ((AGActionBarActivity) detailsView.activity).getNavigationHelper();
                if (navigationHelper == null || !((AGActionBarActivity) detailsView.activity).isPartnerMode) {
                    canLaunchCustomTab = false;
                } else {
                    if (!trim.startsWith("http")) {
                        trim = androidx.concurrent.futures.a_2.c("https://", trim);
                    }
                    // A custom tab needs four conditions together: a navigation helper, partner
                    // mode, an active dialog, and navigationHelper.b accepting the uri.
                    canLaunchCustomTab = ((AGActionBarActivity) detailsView.activity).activeDialog != null ? navigationHelper.b(Uri.parse(trim)) : false;
                }
                if (canLaunchCustomTab) {
                    try {
                        final k_2.a_2 customTabsIntentBuilder = new k_2.a_2();
                        Integer toolbarColor = Integer.valueOf(detailsView.context.getResources().getColor(R.color.color_gray_border));
                        Integer secondaryToolbarColor = Integer.valueOf(detailsView.context.getResources().getColor(R.color.color_gray_border));
                        Bundle bundle = new Bundle();
                        if (toolbarColor != null) {
                            // -16777216 is 0xFF000000, so the toolbar color is forced fully
                            // opaque. The secondary color keeps its own alpha.
                            bundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor.intValue() | -16777216);
                        }
                        if (secondaryToolbarColor != null) {
                            bundle.putInt("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", secondaryToolbarColor.intValue());
                        }
                        customTabsIntentBuilder.e = bundle;
                        customTabsIntentBuilder.g();
                        customTabsIntentBuilder.h();
                        customTabsIntentBuilder.j();
                        Intent homeIntent = new Intent(detailsView.activity, HotelInfoHotelAndCityEnterActivity.class);
                        // 268435456 is 0x10000000, Intent.FLAG_ACTIVITY_NEW_TASK.
                        homeIntent.setFlags(268435456);
                        customTabsIntentBuilder.b(BitmapFactory.decodeResource(detailsView.context.getResources(), com.cyrotia.audioguide.spb.R.drawable.home_7_128),
                                PendingIntent.getActivity(detailsView.activity, 0, homeIntent, PendingIntent.FLAG_IMMUTABLE));
                        Activity hostActivity = detailsView.activity;
                        customTabsIntentBuilder.d(BottomBarManager.buildRemoteViews(hostActivity, ((AGActionBarActivity) hostActivity).beaconScanner), BottomBarManager.getClickableIds(), BottomBarManager.createPendingIntent(detailsView.activity));
                        customTabsIntentBuilder.i(AGApplication.appContext);
                        customTabsIntentBuilder.c(AGApplication.appContext);
                        k_2 customTabsIntent = customTabsIntentBuilder.a();
                        x_2.b(detailsView.activity, customTabsIntent.a);
                        Activity launchActivity = detailsView.activity;
                        k_2 launchIntent = customTabsIntentBuilder.a();
                        Uri uri = Uri.parse(trim);
                        String browserPackage = x_2.e(launchActivity);
                        if (browserPackage != null) {
                            launchIntent.a.setPackage(browserPackage);
                            launchIntent.b(launchActivity, uri);
                        } else {
                            // No custom tabs browser available, fall back to the in-app web view
                            Intent webviewIntent = new Intent(launchActivity, WebviewActivity.class);
                            webviewIntent.putExtra("extra.url", uri.toString());
                            launchActivity.startActivity(webviewIntent);
                        }
                        // This is reached only when the launch above returned normally. An
                        // exception anywhere in the try leaves openExternally true, so the link
                        // still opens through ACTION_VIEW.
                        openExternally = false;
                    } catch (Exception e) {
                        // The host activity was checked non-null above, so its toString can serve
                        // as the log tag.
                        Logger.error(this.detailsView.activity.toString(), "Exception!!!", e);
                    }
                }
                if (openExternally) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", BitmapDecoder.parseUri(trim));
                    // This uses the possibly https-prefixed url, not this.url.
                    detailsView.context.startActivity(new Intent(viewIntent));
                }
                // The return is required: this branch starts its own activity and never assigns
                // intent.
                return;
            }
        }
        view.getContext().startActivity(intent);
    }
}
