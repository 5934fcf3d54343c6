/*
 * Runs the call setup on an AsyncTask worker. doInBackground builds a CallClient tied to the
 * session and this task, stores it on the session and connects. onPostExecute, on the main thread,
 * then switches the activity's view.
 */
package peer;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;

import app.peer.CallClient;
import app.peer.CallSession;
import app.tasks.ViewSwitchRunnable;

/**
 * Opens the call's signalling: the client joins the OpenVidu session with the token, then the
 * call is prepared on the main thread (ViewSwitchRunnable 5: the invite to the other user).
 */
public final class CallConnectTask extends AsyncTask<ChatSessionActivity, Void, Void> {
    public final CallSession session;
    public final ViewGroup viewsContainer;
    public final ChatSessionActivity activity;

    public CallConnectTask(CallSession session, ViewGroup viewsContainer, ChatSessionActivity activity) {
        this.session = session;
        this.viewsContainer = viewsContainer;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(ChatSessionActivity... activities) {
        // The varargs activities are not used; the activity given to the constructor is.
        CallClient client = new CallClient(session, this);
        // The session keeps the client as its connectionHolder from before connect is called.
        session.connectionHolder = client;
        client.connect();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // onPostExecute already runs on the UI thread, so runOnUiThread runs the switch right
        // away.
        activity.runOnUiThread(new ViewSwitchRunnable(activity, 5));
    }
}
