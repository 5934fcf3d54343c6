/*
 * Opens a link when its span of text is tapped, with the url trimmed on every path. It uses the
 * in-app WebActivity when AppData.useEmbededBrowser accepts the url, and a plain VIEW intent when
 * the DetailsView has no activity or context. Otherwise it tries a branded custom tab, or
 * WebviewActivity when no custom tabs browser is found. If the custom tab path is not taken or
 * throws, it sends a VIEW intent from the DetailsView's context.
 */
package app.hotels.filter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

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
import utils.BitmapDecoder;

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
        if (AppData.useEmbededBrowser(this.url.trim())) {
            intent = new Intent(view.getContext(), WebActivity.class);
            intent.putExtra("key_url", this.url.trim());
        } else {
            DetailsView detailsView = this.detailsView;
            // Without both an activity and a context there is nothing to host a custom tab, so the
            // link goes to whatever app handles VIEW.
            if (detailsView.activity == null || detailsView.context == null) {
                intent = new Intent("android.intent.action.VIEW", BitmapDecoder.toUri(this.url.trim()));
            } else {
                String trim = this.url.trim();
                CustomTabsSession navigationHelper = ((AGActionBarActivity) detailsView.activity).getCustomTabSession();
                // Outside partner mode or without a session the custom tab is skipped and
                // openExternally stays true, which leads to the VIEW intent below.
                if (navigationHelper == null || !((AGActionBarActivity) detailsView.activity).isPartnerMode) {
                    canLaunchCustomTab = false;
                } else {
                    if (!trim.startsWith("http")) {
                        trim = "https://" + trim;
                    }
                    // A custom tab needs four conditions together: a navigation helper, partner
                    // mode, an active dialog, and navigationHelper.mayLaunchUrl accepting the uri.
                    canLaunchCustomTab = ((AGActionBarActivity) detailsView.activity).activeDialog != null ? navigationHelper.mayLaunchUrl(Uri.parse(trim), null, null) : false;
                }
                if (canLaunchCustomTab) {
                    try {
                        final CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder(navigationHelper);
                        Integer toolbarColor = Integer.valueOf(detailsView.context.getResources().getColor(R.color.color_gray_border));
                        Integer secondaryToolbarColor = Integer.valueOf(detailsView.context.getResources().getColor(R.color.color_gray_border));
                        customTabsIntentBuilder.setToolbarColor(toolbarColor.intValue() | -16777216);
                        customTabsIntentBuilder.setSecondaryToolbarColor(secondaryToolbarColor.intValue());
                        customTabsIntentBuilder.setShowTitle(true);
                        customTabsIntentBuilder.setUrlBarHidingEnabled(true);
                        customTabsIntentBuilder.setInstantAppsEnabled(true);
                        // The action button's pending intent opens
                        // HotelInfoHotelAndCityEnterActivity, and FLAG_IMMUTABLE keeps the
                        // receiving browser from altering that intent.
                        Intent homeIntent = new Intent(detailsView.activity, HotelInfoHotelAndCityEnterActivity.class);
                        homeIntent.setFlags(268435456);
                        customTabsIntentBuilder.setActionButton(BitmapFactory.decodeResource(detailsView.context.getResources(), com.cyrotia.audioguide.spb.R.drawable.home_7_128),
                                detailsView.context.getString(com.cyrotia.audioguide.spb.R.string.web_home), PendingIntent.getActivity(detailsView.activity, 0, homeIntent, PendingIntent.FLAG_IMMUTABLE));
                        Activity hostActivity = detailsView.activity;
                        // The bottom bar's views, clickable ids and shared pending intent all come
                        // from BottomBarManager, using the host activity's beaconScanner.
                        customTabsIntentBuilder.setSecondaryToolbarViews(BottomBarManager.buildRemoteViews(hostActivity, ((AGActionBarActivity) hostActivity).beaconScanner), BottomBarManager.getClickableIds(), BottomBarManager.createPendingIntent(detailsView.activity));
                        // The tab slides in and out as the app's screens do.
                        customTabsIntentBuilder.setStartAnimations(AGApplication.appContext, com.cyrotia.audioguide.spb.R.anim.move_in, com.cyrotia.audioguide.spb.R.anim.move_out);
                        customTabsIntentBuilder.setExitAnimations(AGApplication.appContext, com.cyrotia.audioguide.spb.R.anim.move_in, com.cyrotia.audioguide.spb.R.anim.move_out);
                        Activity launchActivity = detailsView.activity;
                        CustomTabsIntent launchIntent = customTabsIntentBuilder.build();
                        Uri uri = Uri.parse(trim);
                        // The found browser package is set on the intent so that launchUrl opens
                        // the link in that provider.
                        String browserPackage = CustomTabsClient.getPackageName(launchActivity, null);
                        if (browserPackage != null) {
                            launchIntent.intent.setPackage(browserPackage);
                            launchIntent.launchUrl(launchActivity, uri);
                        } else {
                            // No custom tabs browser available, fall back to the in-app web view
                            Intent webviewIntent = new Intent(launchActivity, WebviewActivity.class);
                            webviewIntent.putExtra("extra.url", uri.toString());
                            launchActivity.startActivity(webviewIntent);
                        }
                        // Cleared only after a launch finishes without throwing; an exception is
                        // logged and leaves it true, so the link still opens through the VIEW
                        // intent.
                        openExternally = false;
                    } catch (Exception e) {
                        Logger.error(this.detailsView.activity.toString(), "Exception!!!", e);
                    }
                }
                if (openExternally) {
                    // trim may already carry the https prefix added above, when partner mode was
                    // on but the custom tab was not allowed.
                    Intent viewIntent = new Intent("android.intent.action.VIEW", BitmapDecoder.toUri(trim));
                    detailsView.context.startActivity(new Intent(viewIntent));
                }
                // Returning here means the final startActivity runs only for the embedded browser
                // and no-activity branches, the two that assign intent.
                return;
            }
        }
        // Uses the tapped view's context, because in the no-activity branch the DetailsView's
        // context may be null.
        view.getContext().startActivity(intent);
    }
}
