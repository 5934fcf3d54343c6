/*
 * A base activity that, on destroy, walks its content view tree to clear drawable callbacks and
 * empty every view group. On create, it also enables vector drawables from resources for
 * AppCompat.
 */
package app.listeners;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class ViewRecycleActivity extends AppCompatActivity {
    /**
     * Detaches drawable callbacks and removes child views of the given hierarchy.
     */
    public final void recycleViews(View view) {

        // Recursion reaches this case for a null content child, which ends the walk quietly.
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {

            Drawable background = view.getBackground();

            if (background != null) {
                background.setCallback(null);
            }
        }

        if (view instanceof ImageView && (((ImageView) view).getDrawable() != null)) {

            Drawable drawable = (((ImageView) view).getDrawable());


            if (drawable != null) {
                drawable.setCallback(null);
            }
        }

        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
            int i = 0;
            // Children are recursed into before this group is emptied, so the whole subtree is
            // cleared bottom-up.
            while (i < ((ViewGroup) view).getChildCount()) {

                recycleViews(((ViewGroup) view).getChildAt(i));
                ++i;
            }

            ((ViewGroup) view).removeAllViews();
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This AppCompatDelegate switch is static and applies to the whole process, not only to
        // this activity.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public void onDestroy() {
        super.onDestroy();
        // The first child of android.R.id.content is the layout set through setContentView, and
        // the walk starts there after super.onDestroy.
        this.recycleViews(((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)));
    }
}
