/*
 * Handles taps on links inside a TextView hosted by an Activity and routes each URL by its
 * content. Phone links go to the dialer, mail links to a compose screen and PDF links to a viewer;
 * everything else goes to WebActivity, a Custom Tab or an ACTION_VIEW intent. onTouchEvent finds
 * the tapped URLSpan, checks the network, normalises bare ".com" hosts and then branches, while
 * openUrl chooses between the custom tab and the implicit view. The hotelItem and linkSourceId
 * fields live on the shared singleton, so callers set them before the text is tapped, and they
 * stay until changed.
 */
package app.ui.listeners;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.customtab.BottomBarManager;
import com.cyrotia.audioguide.ui.activities.customtab.WebviewActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPdfViewActivity;

import app.prefs.AppPreferences;
import utils.BitmapDecoder;
import logging.Logger;
import utils.NetworkUtils;

public final class InternalLinkMovementMethod extends LinkMovementMethod {
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static InternalLinkMovementMethod instance;
    /**
     * Marks the tapped text as hotel content; it is passed to the PDF viewer and is required for
     * the link counter.
     */
    public boolean hotelItem;
    /**
     * Identifies where the link came from when its tap is counted in PushHistoryDB; null skips
     * counting.
     */
    public String linkSourceId;

    public static InternalLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new InternalLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget,
                                Spannable buffer, MotionEvent event) {

        boolean isHttp;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            final Context context = widget.getContext();
            // The widget's context is cast to Activity, so this movement method only works on a
            // TextView inside an Activity; openUrl narrows it further to AGActionBarActivity.
            final Activity activity = (Activity) context;
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Convert the view-relative touch point to layout space before asking which line and
            // character it hit.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // A zero-width range at the offset returns every URLSpan covering that character; only
            // the first is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                String url = link[0].getURL();
                // A URL that is neither a "tel:" link nor contains "mailto" needs a network, and
                // offline it is consumed with a toast.
                if (!url.toLowerCase().startsWith("tel:") && !url.contains("mailto")) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        if (context instanceof AGActionBarActivity) {
                            AGActionBarActivity.showToast(context.getString(com.cyrotia.audioguide.spb.R.string.network_connection_reqired));
                        }
                        return true;
                    }
                }
                if (url.endsWith(".com") && !url.contains("http") &&
                        !url.contains("www") && !url.contains("mailto") &&
                        !url.contains("email")) {
                    url = "www." + url;
                }
                // These are plain substring tests, not prefix tests; a URL matching none of them
                // ends in the wrong-format toast at the bottom.
                isHttp = url.contains("http") |
                        url.contains("tel") |
                        url.contains("mailto") |
                        url.contains("email") |
                        url.contains("www");
                if (isHttp) {
                    // Checked before the tel and mail handling, so when AppData picks the embedded
                    // browser for a web URL, no PDF detection or link counting happens.
                    if (AppData.useEmbededBrowser(url) &&
                            !url.toLowerCase().startsWith("tel:") &&
                            !url.contains("mailto") &&
                            !url.contains("email")) {

                        Intent myIntent = new Intent(context,
                                WebActivity.class);
                        myIntent.putExtra("key_url", url);
                        Intent chooserIntent = new Intent(myIntent);
                        context.startActivity(chooserIntent);
                    } else {
                        String telPrefix = "tel:";
                        String mailPrefix = "mailto:";
                        String emailPrefix = "email:";

                        // The number is the piece after the first colon of the lowercased URL;
                        // "tel:" alone splits to one element, and the index error is caught, which
                        // shows the wrong-format toast.
                        if (url.toLowerCase().startsWith(telPrefix)) {
                            String num;
                            try {
                                num = url.toLowerCase().split(":")[1];
                                if (num == null || num.isEmpty()) {
                                    AGActionBarActivity.showToast(context.getResources().getString(com.cyrotia.audioguide.spb.R.string.wrong_format));
                                    return true;
                                }
                            } catch (Exception e) {
                                AGActionBarActivity.showToast(context.getResources().getString(com.cyrotia.audioguide.spb.R.string.wrong_format));
                                return true;
                            }
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                // ACTION_DIAL only fills in the dialer; when no app can take it,
                                // startActivity throws and the no-phone-app toast is shown
                                // instead.
                                intent.setData(Uri.parse(url.toLowerCase()));
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                AGActionBarActivity.showToast(context.getResources().getString(com.cyrotia.audioguide.spb.R.string.no_phone_app_text));
                            }
                            return true;
                        }
                        // Both mailto: and email: prefixes are matched case-insensitively, but the
                        // address is split from the URL in its original case.
                        if (url.toLowerCase().startsWith(mailPrefix) ||
                                url.toLowerCase().startsWith(emailPrefix)) {
                            try {
                                String email;
                                try {
                                    email = url.split(":")[1];
                                    if (email == null || !email.contains("@")) {
                                        AGActionBarActivity.showToast(context.getResources().getString(com.cyrotia.audioguide.spb.R.string.wrong_format));
                                        return true;
                                    }
                                } catch (Exception e) {
                                    AGActionBarActivity.showToast(context.getResources().getString(com.cyrotia.audioguide.spb.R.string.wrong_format));
                                    return true;
                                }
                                Intent mailIntent =
                                        new Intent(Intent.ACTION_SENDTO);
                                // SENDTO with a bare mailto: URI limits handling to mail apps, and
                                // the address travels in EXTRA_EMAIL as a one-element array.
                                mailIntent.setData(Uri.parse("mailto:"));
                                mailIntent.putExtra(Intent.EXTRA_EMAIL,
                                        new String[]{email});
                                context.startActivity(mailIntent);
                            } catch (Exception e) {
                                AGActionBarActivity.showToast(context.getResources().getString(com.cyrotia.audioguide.spb.R.string.no_email_app_text));
                            }
                            return true;
                        } else {
                            // A ".pdf" anywhere in the URL, in any case, opens the in-app viewer
                            // with the hotelItem flag; if starting it throws, control falls
                            // through to openUrl.
                            if (url.toLowerCase().contains(".pdf")) {
                                try {
                                    Intent pdfIntent = new Intent(context,
                                            HotelInfoPdfViewActivity.class);
                                    pdfIntent.putExtra("urlForPdf", url);
                                    pdfIntent.putExtra("isHotelItem", hotelItem);
                                    context.startActivity(pdfIntent);
                                    return true;
                                } catch (Exception e) {
                                }
                            } else if (AppPreferences.instance.getHotelId() != null && linkSourceId != null && hotelItem) {
                                try {
                                    PushHistoryDB.getInstance().insertOrUpdateExternalLinkCounter(linkSourceId, url);
                                } catch (Exception e) {
                                    Logger.error("InternalBrowserMovementMethod3", "Exception!!!", e);
                                }
                            }

                            openUrl(url, activity, context);
                        }
                    }
                } else {
                    // Reached when isHttp is false.
                    if (context instanceof AGActionBarActivity) {
                        AGActionBarActivity.showToast(context.getString(com.cyrotia.audioguide.spb.R.string.wrong_format));
                    }
                }
                // Every tap that lands on a link is consumed, whichever branch ran.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Opens url in a Custom Tab when the activity has a custom-tab session, is in partner mode and
     * has an active dialog. Otherwise, or if building or launching the tab throws, it falls back
     * to an ACTION_VIEW intent. activity must be an AGActionBarActivity.
     */
    public void openUrl(String url, Activity activity, Context context) {
        boolean implicit = true;
        final AGActionBarActivity actionBarActivity = (AGActionBarActivity)activity;
        final CustomTabsSession navigationHelper = actionBarActivity.getCustomTabSession();
        if(navigationHelper != null && actionBarActivity.isPartnerMode) {
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
            // With no active dialog the condition is false without calling mayLaunchUrl, and the
            // implicit intent opens the link; mayLaunchUrl returning false has the same effect.
            if (actionBarActivity.activeDialog != null ? navigationHelper.mayLaunchUrl(Uri.parse(url), null, null) : false) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                    //set toolbar colors
                    final Integer color = context.getResources().getColor(R.color.color_gray_border) | 0xFF000000;
                    final Integer colorSecondary = context.getResources().getColor(R.color.color_gray_border);
                    // The primary color is OR-ed with 0xFF000000 to force full opacity, e.g.
                    // 0x80CCCCCC becomes 0xFFCCCCCC; the secondary color keeps its own alpha.
                    builder.setToolbarColor(color);
                    builder.setSecondaryToolbarColor(colorSecondary);

                    builder.setShowTitle(true);
                    builder.setUrlBarHidingEnabled(true);
                    builder.setInstantAppsEnabled(true);
                    // The action button starts HotelInfoHotelAndCityEnterActivity in a new task
                    // through an immutable PendingIntent with request code 0.
                    Intent pendingIntent = new Intent(activity, HotelInfoHotelAndCityEnterActivity.class);
                    pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.setActionButton(BitmapFactory.decodeResource(context.getResources(), com.cyrotia.audioguide.spb.R.drawable.home_7_128), context.getString(R.string.web_home), PendingIntent.getActivity(activity, 0, pendingIntent, PendingIntent.FLAG_IMMUTABLE));
                    // The bottom toolbar views are built by BottomBarManager from the activity's
                    // beacon scanner, and their clickable ids and click intent come from the same
                    // helper.
                    builder.setSecondaryToolbarViews(BottomBarManager.buildRemoteViews(activity, actionBarActivity.beaconScanner), BottomBarManager.getClickableIds(), BottomBarManager.createPendingIntent(activity));
                    // The tab slides in and out as the app's screens do.
                    builder.setStartAnimations(AGApplication.appContext, R.anim.move_in, R.anim.move_out);
                    builder.setExitAnimations(AGApplication.appContext, R.anim.move_in, R.anim.move_out);
                    CustomTabsIntent customTabsIntent = builder.build();

                    Uri uri = Uri.parse(url);

                    // A null package means no installed browser supports Custom Tabs, so the
                    // in-app WebviewActivity loads the URL instead.
                    final String packageName = CustomTabsClient.getPackageName(activity, null);

                    if (packageName == null) {
                        Intent intent = new Intent(activity, WebviewActivity.class);
                        intent.putExtra("extra.url", uri.toString());

                        activity.startActivity(intent);
                    } else {
                        // Pinning the package makes the tab open in the browser found above.
                        customTabsIntent.intent.setPackage(packageName);
                        customTabsIntent.launchUrl(activity, uri);
                    }
                    // Cleared only after a launch succeeds, so an exception anywhere in this block
                    // leaves the implicit fallback to run.
                    implicit = false;
                } catch (Exception e) {
                    Logger.error(activity.toString(), "Exception!!!", e);
                }
            }
        }

        if (implicit) {
            Intent intent = new Intent(Intent.ACTION_VIEW, BitmapDecoder.toUri(url));
            context.startActivity(new Intent(intent));
        }
    }

    /**
     * The value stays on the shared instance and applies to every later tap until it is set again.
     */
    public void setHotelItem(final boolean hotelItem) {
        this.hotelItem = hotelItem;
    }

    /**
     * A null id turns off link counting for hotel links.
     */
    public void setLinkSourceId(String linkSourceId) {
        this.linkSourceId = linkSourceId;
    }
}
