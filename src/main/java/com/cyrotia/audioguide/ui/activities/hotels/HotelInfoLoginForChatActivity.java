/*
 * Shows an admin login form for chat by reusing the shared hotel login layout, hiding the
 * registration fields and prefilling the last stored login. onLoginPressed checks the inputs,
 * wraps them in an AuthForm and hands it to LoginTask, which sends it together with the currently
 * stored token. onPostExecute receives the result and maps each failure to a toast. On success it
 * saves the email, the new token and the user id, keeps the previous token under "token_for_chat",
 * and reopens either the start page or the main screen. A service list fragment is added on first
 * creation and kept across recreation, and Back closes it before leaving the screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolderDelayed;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServiceListFragment;
import com.cyrotia.audioguide.workers.SubscribeWorkerUserMessages;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import app.prefs.AppPreferences;
import utils.NetworkUtils;
import logging.Logger;

import java.io.File;

public class HotelInfoLoginForChatActivity extends BaseHotelActivity {

    public EditText emailField;
    public EditText passwordField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_login);
        TextView textviewTitle = (TextView) findViewById(R.id.secondTitleTextTV);
        LinearLayout enterTypeLL = (LinearLayout) findViewById(R.id.enterTypeLL);
        LinearLayout loginLL = (LinearLayout) findViewById(R.id.hotelInfoLoginLL);
        TextView hotelInfoRegisterTittle = (TextView) findViewById(R.id.titleText);
        LinearLayout firstNameField = (LinearLayout) findViewById(R.id.firstNameLL);
        LinearLayout lastNameField = (LinearLayout) findViewById(R.id.lastNameLL);
        LinearLayout profileNameField = (LinearLayout) findViewById(R.id.profileNameLL);
        LinearLayout companyNameField = (LinearLayout) findViewById(R.id.companyNameLL);
        LinearLayout secondTitleTextLL = (LinearLayout) findViewById(R.id.secondTitleTextLL);
        emailField = (EditText) findViewById(R.id.HotelInfoEmailEditText);
        passwordField = (EditText) findViewById(R.id.HotelInfoPassEditText);
        CardView loginButton = (CardView) findViewById(R.id.hotelInfoLoginButton);
        CardView registerButton = (CardView) findViewById(R.id.hotelInfoRegisterConfirmButton);
        TextView forgetView = (TextView) findViewById(R.id.HotelInfoForgotText);
        forgetView.setVisibility(View.GONE);
        ((CardView) findViewById(R.id.cancel_CV)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.login_TV)).setText(getString(R.string.hotel_info_login_caption_2) + "*");
        // Prefills the email with the last stored login, so a returning user only has to type the
        // password.
        emailField.setText(HotelInfoPreferences.getLogin());
        flagUnused = false;
        hotelInfoRegisterTittle.setText(getString(R.string.chat_i_am_admin));
        firstNameField.setVisibility(View.GONE);
        lastNameField.setVisibility(View.GONE);
        profileNameField.setVisibility(View.GONE);
        companyNameField.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.GONE);
        forgetView.setVisibility(View.VISIBLE);
        secondTitleTextLL.setVisibility(View.VISIBLE);
        updateToolbar(this.getResources().getString(R.string.hotel_info_login_caption_2));

        if (savedInstanceState == null)
        {
            File cacheServiceListFile = new File(NetworkUtils.getStoragePath() + File.separator + "servicesCache.json");
            // Because && binds tighter than ||, the fragment is added when the cache file exists
            // and is non-empty, or when the network is available; with no cache but a live network
            // it is still added.
            if (cacheServiceListFile.exists() && cacheServiceListFile.length() != 0 || NetworkUtils.isNetworkAvailable())
            {
                serviceListFragment = new ServiceListFragment();
                serviceListFragment.activity = this;
                // The retained instance survives recreation, so the else branch only needs to find
                // it again and re-point its activity reference.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheServiceListFile;

                FragmentManager fragmentManager = getSupportFragmentManager();
                // The tag used here is the key the recreation branch searches for, so the two
                // strings must stay identical.
                fragmentManager.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
            }
            else
                hasServiceList = false;
        }
        else
        {
            // If no fragment was added on first creation, the lookup returns null and the
            // assignment throws; the catch leaves serviceListFragment null.
            try
            {
                serviceListFragment = (ServiceListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception e) {
            }
        }

        // Replaces the title set earlier, so the toolbar ends up showing the admin caption.
        updateToolbar(getResources().getString(R.string.chat_i_am_admin));


        enterTypeLL.setVisibility(View.GONE);
        loginLL.setVisibility(View.VISIBLE);
    }

    /**
     * Email is checked before password and only one toast is shown; when both are filled the task
     * starts and the method returns before reaching the toast.
     */
    public void onLoginPressed(View v)
    {
        if (NetworkUtils.isNetworkAvailable()) {
            int toastID = 0;
            if (! (emailField != null && !emailField.getText().toString().isEmpty()) )
                toastID = R.string.hotel_info_login_not_empty;
            else if (null != passwordField && !passwordField.getText().toString().isEmpty()) {
                String login = emailField.getText().toString();
                String password = passwordField.getText().toString();
                AuthForm form = new AuthForm(login, password);
                // The tag string travels with the task and comes back as the second argument of
                // onPostExecute.
                executeTask(new LoginTask(), form, "LOGIN");
                return;
            }
            else toastID = R.string.hotel_info_pass_not_empty;
            AGActionBarActivity.showToast(getString(toastID));
        } else {
            AGActionBarActivity.showToast(getString(R.string.network_unavailable));
        }
    }

    /**
     * Static nested class, so the task holds no reference to the activity; the form arrives as
     * objects[0].
     */
    public static final class LoginTask extends AGAsyncTask {
        @Override
        public final Object doInBackground (Object [] objects) {

            // The stored token is set on the helper before the request, so the delayed login is
            // sent along with the existing session token.
            String token = HotelInfoPreferences.getToken();
            HttpRequestHelper.setToken(token);
            String url = "https://api.example/rest/auth/delayedLogin";
            // onPostExecute casts the returned object to ResponseHolder and its response to
            // TokenHolderDelayed, so the reply type named here must match those casts.
            return HttpRequestHelper.sendHttpRequest(url, objects[0], TokenHolderDelayed.class);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first closes a visible service list panel and only leaves the screen once the panel
        // is hidden.
        FrameLayout serviceList = (FrameLayout) findViewById(R.id.serviceListContainer);
        // Проверяем, видима ли панель со списком услуг
        if (serviceListFragment != null &&
                serviceListFragment.getView() != null &&
                serviceListFragment.getView().getVisibility() == View.VISIBLE &&
                serviceList != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onPostExecute(Object object, String str) {
        // Outcomes: a null holder gives no_response; a non-null response code gives an error
        // toast; a non-null response body takes the success path; anything else gives
        // internal_server_error.
        int toastID = 0;
        ResponseHolder holder = (ResponseHolder) object;
        if (holder == null) {
            toastID = R.string.no_response;
        } else if (holder.getResponseCode() != null) {
            // An empty code or "500" counts as a server error, and any other code, for example
            // "401", counts as wrong credentials.
            toastID = (!holder.getResponseCode().isEmpty() && !holder.getResponseCode().equals("500")) ? R.string.hotel_info_incorrect : R.string.internal_server_error;
        } else if (holder.getResponse() != null) {
            try {
                String email = ((TokenHolderDelayed) holder.getResponse()).getEmail();
                if (email != null) {
                    HotelInfoPreferences.storeLogin(email);
                }
                String token = ((TokenHolderDelayed) holder.getResponse()).getToken();
                // A null or empty token leaves the stored token unchanged.
                if (token != null && !token.isEmpty()) {
                    String oldToken = HotelInfoPreferences.getToken();
                    // getToken is expected to return non-null here; an empty previous token is not
                    // saved.
                    if (!oldToken.isEmpty()) {
                        // Запоминаем предыдущий токен
                        AppPreferences.instance.preferences.edit().putString("token_for_chat", oldToken).commit();
                    }
                    HotelInfoPreferences.storeToken(token);
                }
                String userId = ((TokenHolderDelayed) holder.getResponse()).getUserId();
                if (userId != null && !userId.isEmpty()) {
                    // Message subscription is scheduled only when the server returned a user id; a
                    // failure while scheduling is caught and does not stop the login.
                    HotelInfoPreferences.storeUserId(userId); // Токен выдан - запоминаем userId на будущее
                    try {
                        // включаем обработку сообщений от админа
                        FirebaseService.enqueueWorker(SubscribeWorkerUserMessages.class);
                    } catch (Exception e) {
                        e.toString();
                    }
                }
                // при следующем запуске списка партнеров их нужно перезалить
                UserDb.getInstance(null);
                // Marks the partners list as not updated, so the next time it is opened it is
                // loaded again.
                AppPreferences.instance.setPartnersListUpdated(false);
                AGActionBarActivity.showToast(getString(R.string.login_success));
                // без выбранного направления - на стартовую страницу
                Intent intent;
                if (AppPreferences.instance.getDestinationIdOrNull() == null) {
                    intent = new Intent(this, HotelInfoStartPageActivity.class);
                } else
                    intent = new Intent(this, AGApplication.mainActivityClass);
                // CLEAR_TOP together with NEW_TASK removes the activities above the target, and
                // finish drops this screen, so Back cannot return to the login form.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            } catch (Exception exception) {
                Logger.error("HotelInfoLoginForChatActivity", "Exception!!!", exception);
            }
            toastID = R.string.internal_server_error;
        } else {
            toastID = R.string.internal_server_error;
        }
        AGActionBarActivity.showToast(getString(toastID));
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Opens the forgot-password screen without expecting a result, so this form stays underneath
     * it.
     */
    public void onForgetPressed(View v){
        Intent intent = new Intent(this, HotelInfoForgotPasswordActivity.class);
        startActivity(intent);
    }
}
