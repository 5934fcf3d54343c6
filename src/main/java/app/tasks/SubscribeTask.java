/*
 * Runs one deferred action chosen by taskId, with both a target and an argument fixed at
 * construction. Id 2 adds a chat image message to the listener's activity; any other id registers
 * a device token for a user with the notification subscription endpoint and records the user id in
 * AppPreferences, so later runs skip that user.
 */
package app.tasks;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.chat.ChatImageLoadListener;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.HttpUtility;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.Set;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

/**
 * Like the other tasks, but it also carries an argument. The default case takes a user id as target and a device token as argument.
 */
public final class SubscribeTask implements Runnable{

    public final int taskId;
    public final Object target;
    public final Object argument;

    public SubscribeTask(Object target, Object argument,int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 2: {
                ChatImageLoadListener listener = (ChatImageLoadListener) target;
                ChatMessage message = (ChatMessage) argument;
                CustomHolderMessagesActivity.addImageMessage(listener.activity, message);
            }
                break;
            default:
                String userId = (String)target;
                String deviceToken = (String)argument;
                Object sendLock = HttpUtility.sendLock;
                //send push notification subscription to server side
                synchronized (FirebaseService.lock) {
                    //if info was not sent
                    if (!AppPreferences.instance.getRegisteredUsersIds().contains(userId)) {
                        // Holding FirebaseService.lock across the check, the request and the
                        // record keeps two runs of this task for the same user from both sending.
                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                        //prepare request
                        FirebaseRequest tokenM = new FirebaseRequest();
                        tokenM.setDeviceCode(NetworkUtils.getDeviceId());
                        tokenM.setDeviceToken(deviceToken);
                        tokenM.setDeviceOS("Android");
                        // The owner id is the user id with a user_ prefix; for example, user id 42
                        // becomes user_42.
                        tokenM.setOwnerId("user_" + userId);
                        ResponseHolder<ResponseData> responseHolder = HttpRequestHelper.sendHttpRequest(
                                "https://api.example/rest/notifications/subscribe",
                                tokenM,
                                ResponseData.class);

                        // Success means a non-null response body with no response code set; on any
                        // other outcome the id is not recorded, so the next run for this user
                        // sends again.
                        if (responseHolder != null &&
                                responseHolder.getResponse() != null && responseHolder.getResponseCode() == null) {
                            //push information was sent to the server so need to add mark
                            Set<String> set = AppPreferences.instance.getRegisteredUsersIds();
                            set.add(userId);
                            // commit() writes the updated set synchronously, before the lock is
                            // released.
                            AppPreferences.instance.preferences.edit().putStringSet("registered_users_ids", set).commit();
                        }
                    }
                }


        }
    }
}
