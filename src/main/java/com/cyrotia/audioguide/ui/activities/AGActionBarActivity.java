package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotia.audioguide.AGApplication;

/** The base of every screen: the display's size class and metrics, toasts and the tap animation. */
public class AGActionBarActivity extends AppCompatActivity {

    /** 0 phone, 1 small tablet, 2 large tablet: an index into the size arrays. */
    public static int deviceSizeClass;
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static final AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.5f);

    static {
        alphaAnimation.setDuration(150);
    }

    public static void showToast(String text) {
        Toast.makeText(AGApplication.appContext, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        int smallestDp = getResources().getConfiguration().smallestScreenWidthDp;
        deviceSizeClass = smallestDp >= 720 ? 2 : smallestDp >= 600 ? 1 : 0;
    }

    /** Set by the showMenu extra: the screen was opened from the menu. */
    public boolean isLoading;
    public boolean isLoading2;
    public ServiceListFragment serviceListFragment;
    public boolean hasServiceList = true;

    public void updateToolbar(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
        else setTitle(title);
    }

    public void hideServiceList() {
        if (serviceListFragment != null && serviceListFragment.getView() != null) {
            serviceListFragment.getView().setVisibility(View.GONE);
        }
    }
}
