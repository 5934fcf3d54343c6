package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;

import logging.Logger;

/** The strip of the partner's services under a screen, read from the services cache file. */
public class ServiceListFragment extends Fragment {

    public AGActionBarActivity activity;
    public File cacheFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        if (cacheFile != null && cacheFile.exists()) {
            try {
                JSONArray services = new JSONArray(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < services.length(); i++) {
                    TextView item = new TextView(inflater.getContext());
                    item.setText(services.getJSONObject(i).optString("name"));
                    list.addView(item);
                }
            } catch (Exception e) {
                Logger.error("ServiceListFragment", "Exception!!!", e);
            }
        }
        return list;
    }
}
