/*
 * Lets the user set a new password for the login already stored in preferences. onSetPassPressed
 * checks that the field is not empty, builds an AuthForm from the stored login and the new
 * password, and runs ChangePasswordTask. The canSubmit flag blocks both repeat submits and Back
 * until onPostExecute runs. A response without an error code shows a success toast and closes the
 * screen; any other result shows a failure toast and allows another attempt.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import utils.NetworkUtils;

public class HotelInfoNewPasswordActivity extends BaseHotelActivity {

    public EditText passwordField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_hotel_info_new_password);
        hasServiceList = false;

        updateToolbar(getResources().getString(R.string.hotel_change_password));
        passwordField = (EditText) findViewById(R.id.HotelInfoPassEditText);

        // In landscape the form width is 480 dp when deviceSizeClass is below 2 and 800 dp
        // otherwise, converted to pixels by density; for example, class 1 at density 2.0 gives 960
        // px.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout formContainer = (LinearLayout) findViewById(R.id.hotelInfoNewPassLL);
            formContainer.getLayoutParams().width = (int) ((AGActionBarActivity.deviceSizeClass < 2 ? 480 : 800) * metrics.density);
        }
    }

    /**
     * Stays false from the moment a request is sent until its result arrives.
     */
    public boolean canSubmit = true;

    public void onSetPassPressed(View v) {

        if (!canSubmit) return;

        if (NetworkUtils.isNetworkAvailable()) {
            if (passwordField != null && !passwordField.getText().toString().isEmpty()) {
                String password = passwordField.getText().toString();
                AuthForm form = new AuthForm(HotelInfoPreferences.getLogin(), password);
                // Cleared before the task starts, so a second tap while the request runs returns
                // early.
                canSubmit = false;
                executeTask(new ChangePasswordTask(), form, null);
            }
            else {
                AGActionBarActivity.showToast(getString(R.string.hotel_info_pass_not_empty));
            }
        } else {
            AGActionBarActivity.showToast(getString(R.string.hotel_info_network_unavaliable));
        }
    }

    @Override
    public final void onBackPressed() {
        // Back is ignored while a request is pending.
        if (canSubmit)
            super.onBackPressed();
    }

    @Override
    public final void onPostExecute(Object object, String tag) {
        ResponseHolder response = (ResponseHolder) object;
        // Reset before branching, so the user can retry after a failure.
        canSubmit = true;

        if (response != null && response.getResponseCode() == null) {
            AGActionBarActivity.showToast(getString(R.string.hotel_info_change_password_success));
            // Calls the parent's Back handling directly, which closes the screen after success.
            super.onBackPressed();
        } else
            AGActionBarActivity.showToast(getString(R.string.hotel_info_change_password_fail));

    }

    public static final class ChangePasswordTask extends AGAsyncTask {

        @Override
        public final Object doInBackground (Object [] objects) {
            String url = "https://api.example/rest/auth/changePasswordFromMobile";
            return HttpRequestHelper.sendHttpRequest(url, objects[0], TokenHolder.class);
        }
    }
}
