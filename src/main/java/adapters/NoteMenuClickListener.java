package adapters;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.appcompat.widget.n0_2;

import com.cyrotia.audioguide.spb.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Opens the note popup menu for a row, with the holder receiving menu item clicks.
 */
public final class NoteMenuClickListener implements View.OnClickListener {
    public final PlanningAdapter.PlanningViewHolder holder;


    public NoteMenuClickListener(PlanningAdapter.PlanningViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        {
            //Creating the instance of the popup menu

            n0_2 popup = new n0_2(v.getContext(), v);
            //Inflating the popup using xml file

            k.f_2 mf = new k.f_2(v.getContext());

            mf.inflate(R.menu.note_popup_menu, popup.a);


            //registering the holder as the popup's menu item click listener

            popup.c = holder;

            // Force the popup to show the icons of its menu items
            try {
                // Looked up by name through reflection. If no field is called mPopup nothing
                // happens, and any reflection failure is only printed, so the menu still opens
                // without forced icons.
                Field[] fields = n0_2.class.getDeclaredFields();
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
                        // Only the first matching field is used.
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popup.b.e();

        }
    }
}
