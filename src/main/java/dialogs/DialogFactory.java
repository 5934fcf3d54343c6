/*
 * Builds dialogs by inflating a given layout and filling the views it finds under fixed ids: a
 * title, a message, a positive button and a negative button. The shared INSTANCE keeps the dialog
 * under construction in its dialog field, which the private helpers read, so they only work during
 * a create call. A view whose id the layout lacks is skipped, and a null or empty text hides its
 * view.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;

/** Builds the app's dialogs from its dialog layouts: a title, a message and one or two buttons. */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static final class DialogBuilders {

        public static final DialogBuilders INSTANCE = new DialogBuilders();
        /** The dialog built last. */
        public Dialog dialog;

        /** A question with a yes and a no button, in the given layout. */
        public Dialog createDialog(Context context, String title, String message, String yes, String no,
                                   DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, int layout) {
            dialog = new Dialog(context);
            dialog.setContentView(layout);
            setText(R.id.dialog_title, title);
            setText(R.id.dialog_message, message);
            setButton(R.id.dialog_positive, yes, yesListener, DialogInterface.BUTTON_POSITIVE);
            setButton(R.id.dialog_negative, no, noListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /** A message with one button. */
        public Dialog createInfoDialog(Context context, String title, String message, String button, DialogInterface.OnClickListener listener) {
            // Passing null as the no text hides the negative button, leaving one button.
            return createDialog(context, title, message, button, null, listener, null, R.layout.alert_dialog);
        }

        private void setText(int id, String text) {
            TextView view = dialog.findViewById(id);
            if (view == null) return;
            view.setText(text);
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        private void setButton(int id, String text, DialogInterface.OnClickListener listener, int which) {
            TextView button = dialog.findViewById(id);
            if (button == null) return;
            setText(id, text);
            // Copied because the dialog field is replaced by the next create call; without this
            // local, a click could dismiss a newer dialog.
            Dialog shown = dialog;
            button.setOnClickListener(v -> {
                // The listener runs before the dismiss, with BUTTON_POSITIVE or BUTTON_NEGATIVE as
                // which.
                if (listener != null) listener.onClick(shown, which);
                shown.dismiss();
            });
        }

        /** A yes/no question from string resources; no only closes it. */
        public Dialog createYesNoDialog(Context context, int title, int message, int yes, int no,
                                        DialogInterface.OnClickListener yesListener) {
            // Every id must name a string resource, since getString throws for an unknown one.
            return createDialog(context, context.getString(title), context.getString(message), context.getString(yes),
                    context.getString(no), yesListener, null, R.layout.alert_dialog);
        }
    }
}
