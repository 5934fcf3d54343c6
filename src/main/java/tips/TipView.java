/*
 * Builds the tip when show is called: a vertical LinearLayout with a GradientDrawable background,
 * two TextViews and an OK Button, placed in a focusable PopupWindow under the anchor. The
 * cancelled flag starts true and only OK clears it before dismissing. The dismiss listener
 * therefore reports every other way of closing as cancelled, including an outside touch, the back
 * key and hide. The listener is called once for each dismissal.
 */
package tips;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A tutorial tip beside its view: title, text and an OK button. OK closes it as read; a touch
 * outside (when allowed) closes it as cancelled.
 */
public class TipView {

    public interface TipListener {
        void onDismissed(TipView tipView, boolean cancelled);
    }

    public final PopupWindow window;
    /**
     * Stays true unless OK was pressed, so any other way of closing reports a cancel.
     */
    private boolean cancelled = true;

    private TipView(PopupWindow window) {
        this.window = window;
    }

    public static TipView show(Activity activity, TipBuilder builder, final TipListener listener) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels, for example 36 px at density 3.
        int padding = (int) (12 * density);
        content.setPadding(padding, padding, padding, padding);
        content.setGravity(builder.centered ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        GradientDrawable background = new GradientDrawable();
        // backgroundColor is a resource id, resolved to a colour only here.
        background.setColor(ContextCompat.getColor(activity, builder.backgroundColor));
        if (builder.rounded) background.setCornerRadius(builder.cornerRadius * density);
        content.setBackground(background);
        // 6 dp of elevation, in pixels, gives the card its shadow.
        if (builder.shadowed) content.setElevation(6 * density);
        content.addView(text(activity, builder.title, builder.titleColor, builder.titleSize, builder));
        content.addView(text(activity, builder.text, builder.textColor, builder.textSize, builder));
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setTextColor(ContextCompat.getColor(activity, builder.buttonColor));
        // Transparent, so only the button's coloured text shows.
        ok.setBackgroundColor(0);
        content.addView(ok);

        // The final true makes the window focusable, so it also takes the back key, which closes
        // it as cancelled.
        PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(builder.outsideTouchable);
        final TipView tipView = new TipView(window);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before dismiss, because the dismiss listener reads the flag while
                // dismiss runs.
                tipView.cancelled = false;
                window.dismiss();
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // listener is called without a null check, so show needs a non-null listener.
                listener.onDismissed(tipView, tipView.cancelled);
            }
        });
        // The offsets shift the popup from the anchor's bottom-left corner.
        window.showAsDropDown(builder.anchor, builder.offsetX, builder.offsetY);
        return tipView;
    }

    private static TextView text(Activity activity, String value, int color, int size, TipBuilder builder) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(ContextCompat.getColor(activity, color));
        // Sizes are in sp.
        view.setTextSize(size);
        view.setTypeface(builder.typeface);
        return view;
    }

    /** Closes the tip (if still shown); animated is the caller's wish, the window closes at once. */
    public void hide(boolean animated) {
        // Goes through the same dismiss listener, so a tip hidden this way is reported as
        // cancelled.
        if (window.isShowing()) window.dismiss();
    }
}
