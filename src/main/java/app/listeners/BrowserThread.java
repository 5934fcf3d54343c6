/*
 * A Thread subclass with a public, mutable reference to a BrowserActivity.
 */
package app.listeners;

import com.cyrotia.audioguide.ui.activities.BrowserActivity;

public final class BrowserThread extends Thread {

    public BrowserActivity activity;
}
