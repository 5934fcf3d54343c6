/*
 * GraphRequest.d_2 implementation whose body only stores the login result listener it is built
 * with.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.facebook.GraphRequest;

public final class LoginGraphCallback implements GraphRequest.d_2 {

    public final HotelInfoLoginActivity.LoginResultListener listener;

    public LoginGraphCallback(HotelInfoLoginActivity.LoginResultListener listener) {
        this.listener = listener;
    }

}
