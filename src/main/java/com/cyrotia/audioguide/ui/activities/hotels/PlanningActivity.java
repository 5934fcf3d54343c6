/*
 * Loads the saved plan days from journals.json as a JSON list of Journal and shows them in the
 * first list, then shows the opened day's content in the second list through a PlanningAdapter.
 * deleteJournal removes a day, rewrites the whole file, refreshes the first list and empties the
 * second when the removed day was the one open.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import adapters.JournalAdapter;
import adapters.PlanningAdapter;
import logging.Logger;
import utils.NetworkUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The planning notebook: the days of the plan (journals.json in the app's folder), and the notes,
 * routes and places of the day opened.
 */
public class PlanningActivity extends PlanningView {

    public RecyclerView journalsList;
    public RecyclerView trackersList;
    public List<Journal> journals = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planning);
        updateToolbar(getString(R.string.planning));
        try {
            // When the file is missing, unreadable or unparsable, journals keeps its empty list,
            // so the screen opens with no days.
            if (file().exists()) journals = new Gson().fromJson(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8),
                    new TypeToken<List<Journal>>() { }.getType());
        } catch (Exception e) {
            Logger.error("PlanningActivity", "Exception!!!", e);
        }
        journalsList = findViewById(R.id.journalsList);
        journalsList.setLayoutManager(new LinearLayoutManager(this));
        journalsList.setAdapter(new JournalAdapter(journals, this));
        trackersList = findViewById(R.id.trackersList);
        // trackersList has no adapter until a day is opened.
        trackersList.setLayoutManager(new LinearLayoutManager(this));
    }

    private static File file() {
        return new File(NetworkUtils.getStoragePath(), "journals.json");
    }

    @Override
    public void openJournal(Journal journal) {
        selectedJournal = journal;
        ((TextView) findViewById(R.id.journalTitle)).setText(journal.getTitle());
        trackersList.setAdapter(new PlanningAdapter(journal, this));
    }

    public void deleteJournal(Journal journal) {
        // remove(Object) drops the first equal entry, while the check below for the open day
        // compares by identity.
        journals.remove(journal);
        try {
            // The whole remaining list replaces the file; a failed write is only logged, and the
            // day still disappears from the screen.
            Files.write(file().toPath(), new Gson().toJson(journals).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error("PlanningActivity", "Exception!!!", e);
        }
        journalsList.getAdapter().notifyDataSetChanged();
        if (journal == selectedJournal) {
            selectedJournal = null;
            ((TextView) findViewById(R.id.journalTitle)).setText("");
            trackersList.setAdapter(null);
        }
    }
}
