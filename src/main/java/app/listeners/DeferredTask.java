/*
 * Runnable that carries one of four deferred jobs chosen by kind, with target and extra cast to
 * the types that branch needs. Kind 0 runs a chat sync; on the answer "3" it posts a
 * FilterTagsTask to the UI thread, and it then quits the given HandlerThread. Kind 1 fills an
 * agreement screen's description, and kind 2 hides a progress bar and shows an error toast. Any
 * other kind stores received intro help in PushHistoryDB and shows it.
 */
package app.listeners;

import android.os.HandlerThread;
import android.view.View;
import android.widget.ProgressBar;

import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.AgreementLoader;
import com.cyrotia.audioguide.ui.activities.chat.HttpUtility;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoIntroActivity.IntroHelpLoader;

import java.util.List;

import logging.Logger;
import app.tasks.FilterTagsTask;

public final class DeferredTask implements Runnable {
    /**
     * Cast per kind in run, so a wrong pairing throws ClassCastException when the task runs, not
     * when it is built.
     */
    public final Object target, extra;
    public final int kind;

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AGActionBarActivity ext0 = (AGActionBarActivity) target;
                HandlerThread ext1 = (HandlerThread) extra;

                /**
                 * Check chat status in the background.
                 */
                try {
                    HttpUtility.ChatSyncTask task = new HttpUtility.ChatSyncTask();
                    // A null result from call() throws here and is logged like any other failure;
                    // any answer other than "3" does nothing.
                    if (task.call().equals("3")) {
                        ext0.runOnUiThread(new FilterTagsTask(ext0, 3));
                    }
                } catch (Exception ex0) {
                    Logger.error("AGActionBarActivity", "Exception!!!", ex0);
                } finally {
                    // Quit in finally so the thread ends after a match, a non-matching answer or
                    // an exception alike.
                    ext1.quit();
                }

                break;
            case 1:
                AgreementLoader ext3 = (AgreementLoader) target;
                String ext4 = (String) extra;

                ext3.browserActivity.fillDescription(ext4);
                break;
            case 2:
                android.app.Activity outer = (android.app.Activity) target;
                ProgressBar progressBar = (ProgressBar) extra;

                /**
                 * Hide the progress bar.
                 */
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                AGActionBarActivity.showToast(outer.getString(R.string.something_went_wrong));

                break;
            default:
                IntroHelpLoader ext6 = (IntroHelpLoader) target;
                ResponseHolder ext7 = (ResponseHolder) extra;

                /**
                 * Store the received intro help and show it.
                 */
                if (ext7 != null && ext7.getResponse() != null && ext7.getResponseCode() == null) {
                    HelpData[] introData = (HelpData[]) ext7.getResponse();
                    // An empty array leaves the stored rows untouched, so earlier help can still
                    // be shown below.
                    if (introData.length > 0) {
                        // Replace the stored intro help rows with the received ones
                        try {
                            PushHistoryDB historyDb = PushHistoryDB.getInstance();
                            // Old rows go first so the table ends up holding only this response;
                            // if getInstance or this delete throws, no rows are inserted at all.
                            historyDb.deleteAllRowsInIntroHelp();
                            for (HelpData data : introData) {
                                try {
                                    // A failing row is logged and skipped so the rest still go in:
                                    // with 3 received rows and one failing insert, 2 rows are
                                    // stored and those 2 are shown.
                                    historyDb.insertOrUpdateIntroHelp(data);
                                } catch (Exception ex01) {
                                    Logger.error("HotelInfoIntroFromMenuActivity", "Exception!!!", ex01);
                                }
                            }
                        } catch (Exception ex02) {
                            Logger.error("HotelInfoIntroFromMenuActivity", "Exception!!!", ex02);
                        }
                    }

                    // Get DB items and show them
                    try {
                        // Return data from DB if it has at least 1 object
                        PushHistoryDB db = PushHistoryDB.getInstance();
                        List<HelpData> allDBIntroRows = db.getAllIntroHelpRows();
                        if (!allDBIntroRows.isEmpty()) {
                            // The list is copied into an array because showIntroHelp is called
                            // with HelpData[] in both branches.
                            HelpData[] dbIntroRows = new HelpData[allDBIntroRows.size()];
                            for (int i = 0; i < allDBIntroRows.size(); ++i) {
                                dbIntroRows[i] = allDBIntroRows.get(i);
                            }

                            ext6.outer.showIntroHelp(dbIntroRows);
                        } else {
                            // Only when the table is empty, for example after every insert failed,
                            // is the received array shown directly.
                            ext6.outer.showIntroHelp(introData);
                        }
                    } catch (Exception ex00) {
                        Logger.error("HotelInfoIntroFromMenuActivity", "Exception!!!", ex00);
                        // Close screen, something is wrong
                        ext6.outer.onBackPressed();
                    }
                } else {
                    // Requesting backend failed
                    ext6.outer.showIntroError();
                }

                break;
        }
    }

    public DeferredTask(final Object target, final Object extra, final int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }
}
