/*
 * Handles taps on links in a TextView by opening them outside the text: an ACTION_UP touch is
 * mapped to a character offset, and the first URLSpan there gives the URL. That URL goes either to
 * WebActivity or to an ACTION_VIEW intent. Everything runs through the static appContext, which
 * has to be assigned before a link is tapped, and the shared instance serves as the movement
 * method.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;

import utils.BitmapDecoder;
import utils.NetworkUtils;

public final class ExternalLinkMovementMethod extends LinkMovementMethod {
    /**
     * Starts every link activity and decides whether the offline toast can be shown, so it must be
     * set before any tap that reaches startActivity.
     */
    public static Context appContext;
    public static ExternalLinkMovementMethod instance = new ExternalLinkMovementMethod();

    @Override
    public boolean onTouchEvent(TextView widget,
                                Spannable buffer, MotionEvent event) {

        boolean isHttp;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            // Touch coordinates are view-relative; removing padding and adding scroll gives layout
            // coordinates, e.g. a tap at x=50 with 16 px left padding and no scroll hits layout
            // x=34.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                String url = link[0].getURL();
                // Only tel: and mailto links skip the network check; offline, the tap is consumed,
                // and a toast shows only when appContext is an AGActionBarActivity.
                if (!url.startsWith("tel:") && !url.contains("mailto")) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        if (appContext instanceof AGActionBarActivity) {
                            AGActionBarActivity.showToast(appContext.getString(R.string.network_connection_reqired));
                        }
                        return true;
                    }
                }
                isHttp = url.contains("https") | url.startsWith("tel:")
                        | url.contains("mailto") | url.contains("http");
                // Links containing none of http, tel:, mailto or www are consumed without opening
                // anything.
                if (url.contains("https") | isHttp | url.contains("www")) {

                    Intent intent;

                    // The embedded WebActivity is used only when AppData allows it for this URL
                    // and the link is neither a phone nor a mail link.
                    if (AppData.useEmbededBrowser(url) && !url.startsWith("tel:") && !url.contains("mailto")) {
                        intent = new Intent(appContext, WebActivity.class);
                        intent.putExtra("key_url", url);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, BitmapDecoder.toUri(url));
                    }

                    appContext.startActivity(new Intent(intent));
                }
                return true;
            }
        }

        // Other actions and taps outside links keep the default link movement behaviour.
        return super.onTouchEvent(widget, buffer, event);
    }
}
