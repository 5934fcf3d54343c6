/*
 * Shows a service list inside a browser-style layout. On each creation it reuses a retained
 * ServiceListFragment found by tag or adds a new one. It then rebinds the fragment to this
 * activity and to a services cache file in storage. A main-thread handler polls every 500 ms until
 * the fragment's view and its container exist, then makes the view visible and caps its width.
 */
package com.cyrotia.audioguide.ui.activities.customtab;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import utils.NetworkUtils;
import logging.Logger;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;

import java.io.File;

public class AppServicesActivity extends AGActionBarActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        isLoading2 = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_4);

        final File cacheFile = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");

        FragmentManager fm = getSupportFragmentManager();
        // The retained fragment survives activity recreation, so it is looked up by tag first and
        // added only when absent, which keeps a second copy out of the container.
        serviceListFragment = (ServiceListFragment) fm.findFragmentByTag("777");
        boolean alreadyAdded = serviceListFragment != null;
        if (!alreadyAdded)
            serviceListFragment = new ServiceListFragment();
        // Reassigned even for a reused fragment, since after recreation the fragment would
        // otherwise still point at the old activity instance.
        serviceListFragment.activity = this;
        serviceListFragment.setRetainInstance(true);
        serviceListFragment.cacheFile = cacheFile;
        if (!alreadyAdded)
            fm.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();

        // Created on the main thread in onCreate, so its runnables run on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FrameLayout frameLayout = (FrameLayout)findViewById(R.id.serviceListContainer);
                    if ((serviceListFragment != null) && (serviceListFragment.getView() != null) &&
                            (frameLayout != null)) {
                        serviceListFragment.getView().setVisibility(View.VISIBLE);

                        // Caps the width at the shorter screen side: on a 1080x2340 display a
                        // 1200-pixel width becomes 1080, while MATCH_PARENT and WRAP_CONTENT are
                        // negative and stay unchanged.
                        int maxWidth = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels,
                                Resources.getSystem().getDisplayMetrics().heightPixels);
                        if (serviceListFragment.getView().getLayoutParams().width > maxWidth)
                            serviceListFragment.getView().getLayoutParams().width = maxWidth;
                    } else
                        handler.postDelayed(this, 500L);
                } catch (Exception e) {
                    // An exception ends the polling, because the runnable is not reposted from
                    // here.
                    Logger.error("AppServicesActivity", "Exception!!!", e);
                }
            }
        }, 500L);
    }

}
