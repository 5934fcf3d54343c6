/*
 * Callback that receives one String result; it also extends BackgroundDrawableProvider.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public interface StringResultCallback extends BackgroundDrawableProvider {
    void onResult(String str);
}
