/*
 * Declares one callback, showOnMap, which receives the View that triggered it.
 */
package app.listeners;

import android.view.View;

public interface ActivityNavigator {
    void showOnMap(View view);
}
