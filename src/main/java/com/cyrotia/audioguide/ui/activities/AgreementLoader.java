/*
 * Builds the agreement page on a worker thread, using the remote title and text when usable and
 * otherwise the bundled local terms, then posts the finished HTML to the activity on the UI
 * thread.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Activity;
import android.view.View;

import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.spb.R;

import logging.Logger;

public final class AgreementLoader extends Thread {
    public final BrowserActivity browserActivity;
    public final byte[] content;
    public final Activity host;

    public static void hideSpinner(AgreementLoader loader) {
        View view = loader.browserActivity.spinnerLayout;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public AgreementLoader(BrowserActivity browserActivity, byte[] content, Activity host) {
        this.browserActivity = browserActivity;
        this.content = content;
        this.host = host;
    }

    @Override
    public final void run() {
        try {
            String[] remoteAgreement = BrowserActivity.fetchRemoteAgreement(this.browserActivity);
            // The remote pair is rejected if it is null, has fewer than two entries, has an empty
            // title or has text under 10 characters. For example, a text of "n/a" (3 characters)
            // switches to the local terms.
            if (remoteAgreement == null || remoteAgreement.length < 2 || remoteAgreement[0] == null || remoteAgreement[0].isEmpty() || remoteAgreement[1] == null || remoteAgreement[1].length() < 10) {
                remoteAgreement = BrowserActivity.loadLocalAgreement(this.browserActivity);
            }
            String injected;
            try {
                injected = ResourceProvider.getStringForCurrentLocale(R.string.replacement_string_for_agreement_html);
            } catch (Exception e) {
                Logger.error(BrowserActivity.TAG, "Exception!!!", e);
                injected = "";
            }
            // If the localized replacement lookup throws, the placeholder becomes empty instead of
            // aborting the page.
            String body = new String(this.content).replace("%replace_me_from_resources%", injected);
            final String page = "<b>" + remoteAgreement[0] + "</b><p>" + remoteAgreement[1] + "</p><p>" + body + "</p>";
            this.host.runOnUiThread(() -> this.browserActivity.fillDescription(page));
        } catch (Exception e) {
            Logger.error(BrowserActivity.TAG, "Exception!!!", e);
        } finally {
            // This is in finally so the spinner goes away even when fetching or building the page
            // throws.
            this.host.runOnUiThread(() -> hideSpinner(this));
        }
    }
}
