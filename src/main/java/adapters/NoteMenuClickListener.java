/*
 * Opens a popup menu anchored at the clicked view, fills it from the note menu resource and hands
 * item clicks to the planning row's holder. Before the popup is shown, reflection reaches its
 * internal helper so that menu item icons are displayed.
 */
package adapters;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;

import com.cyrotia.audioguide.spb.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class NoteMenuClickListener implements View.OnClickListener {
    public final PlanningAdapter.PlanningViewHolder holder;


    public NoteMenuClickListener(PlanningAdapter.PlanningViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        {
            //Creating the instance of the popup menu

            PopupMenu popup = new PopupMenu(v.getContext(), v);
            //Inflating the popup using xml file

            SupportMenuInflater mf = new SupportMenuInflater(v.getContext());

            mf.inflate(R.menu.note_popup_menu, popup.getMenu());


            //registering the holder as the popup's menu item click listener

            popup.setOnMenuItemClickListener(holder);

            // Force the popup to show the icons of its menu items
            try {
                // Scans PopupMenu's declared fields for one named mPopup, makes it accessible and
                // calls the helper's public setForceShowIcon(true); the loop stops at the first
                // match.
                Field[] fields = PopupMenu.class.getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        @SuppressLint("PrivateApi")
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any reflection failure is only printed, so the popup still opens, just without
                // forced icons.
                e.printStackTrace();
            }
            popup.show();

        }
    }
}
