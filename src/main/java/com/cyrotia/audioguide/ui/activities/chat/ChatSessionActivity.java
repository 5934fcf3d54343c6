/*
 * Runs a WebRTC audio/video call with one other chat user through an OpenVidu server. onCreate
 * prepares both renderers on one shared EGL context and routes audio for voice communication. It
 * reads the user and peer ids, derives a room id shared by both users and, once camera and
 * microphone permissions are present, posts a session-creation request whose callback takes over
 * the connection. The static prepareCall sends the backend startCall invite through
 * SendInviteRequest when the session has no connection yet, and onPostExecute only logs the
 * result. releaseResources, reached from back and stop, tears the call down only once.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.openvidu.models.SessionInviteRequest;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.BaseHotelActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import app.peer.CallSession;
import app.prefs.AppPreferences;
import app.tasks.TaskRunnable;
import app.tasks.UiActionTask;
import http.HttpClient2;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Audio/video call session with another chat user.
 */
public class ChatSessionActivity extends BaseHotelActivity<Object, Void, ResponseHolder<ResponseData>> {

    public MaterialButton finishCallButton;
    public MaterialButtonToggleGroup toggleGroup;
    public MaterialButton changeSpeakerButton;
    public MaterialButton changeCameraButton;
    public MaterialButton turnCameraButton;
    /**
     * After onCreate it holds the opposite of the mirroring that was applied to the local view.
     */
    public boolean mirrorLocal = true;

    // Local and remote render
    public SurfaceViewRenderer localSurfaceView;
    public SurfaceViewRenderer remoteSurfaceView;
    public CallSession openViduSession;
    public AudioManager audioManager;
    public boolean onlyAudio;
    public String chatUserId;
    public String userId;
    public String roomId;
    /**
     * Guards releaseResources, which both onBackPressed and onStop can reach, so that teardown
     * happens only once.
     */
    public boolean sessionClosed;
    public HttpClient2 openViduClient;
    public String openViduUrl;

    public static final int NO_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_session);

        // Keeps the display on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sessionClosed = false;

        // Buttons for handling call
        finishCallButton = findViewById(R.id.finish_call);
        toggleGroup = findViewById(R.id.toggle_group);
        changeSpeakerButton = findViewById(R.id.change_speaker);
        changeCameraButton = findViewById(R.id.change_camera);
        turnCameraButton = findViewById(R.id.turn_camera);
        localSurfaceView = findViewById(R.id.local_gl_surface_view);
        remoteSurfaceView = findViewById(R.id.remote_gl_surface_view);
        // The remote renderer's parent is kept for the connect task.
        viewsContainer = (ViewGroup) remoteSurfaceView.getParent();

        TaskRunnable runnable;

        // Init eglBase context for video renders
        EglBase eglBase = rootEglBase();
        localSurfaceView.init(eglBase.getEglBaseContext(), null);
        localSurfaceView.setMirror(mirrorLocal);
        mirrorLocal = !mirrorLocal;
        localSurfaceView.setEnableHardwareScaler(true);
        localSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // Draws the local preview above the remote surface where they overlap.
        localSurfaceView.setZOrderMediaOverlay(true);

        finishCallButton.setOnClickListener(new ChatButtonClickListener(this, 0));
        toggleGroup.addOnButtonCheckedListener(new SpeakerCameraToggleListener(this));
        changeCameraButton.setOnClickListener(new CameraSwitchClickListener(this));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        // Starts on the earpiece, in the mode meant for voice calls; the toggle group's listener
        // handles switching.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Bundle args = getIntent().getExtras();
        userId = args.getString("userId");
        chatUserId = args.getString("chatUserId");
        onlyAudio = args.getBoolean("isOnlyAudio", false);
        roomId = args.getString("roomId");
        localPeerId = userId;
        if (roomId == null) {
            // Orders the two ids so both sides derive the same id: users "a1" and "b2" both get
            // "a1_b2".
            roomId = userId.compareTo(chatUserId) < 0 ? userId + "_" + chatUserId : chatUserId + "_" + userId;
        }
        // Both camera and microphone permissions are required; otherwise the activity shows a
        // toast and closes.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED;

        if (permissionGranted) {
            openViduUrl = getString(R.string.openvidu_url);
            String openViduSecret = getString(R.string.openvidu_secret);

            openViduClient = new HttpClient2(
                    openViduUrl, "Basic " +
                    Base64.encodeToString(("OPENVIDUAPP:" + openViduSecret).getBytes(), Base64.DEFAULT).trim()
            );

            // The room id is used as the custom OpenVidu session id, so both peers join the same
            // session.
            final String sessionId = roomId;
            try {
                RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    new JSONObject().put("customSessionId", sessionId).toString()
                );
                SessionConnectionCallback callback = new SessionConnectionCallback(this, sessionId);

                openViduClient.sendRequest("/openvidu/api/sessions", "POST", body, callback);
            } catch (Exception e) {
                Log.e("ChatSessionActivity", "Exception!!!", e);
                // On failure, the same runnable as postToMainThread is posted to the main looper.
                runnable = new TaskRunnable(this, 5);
                new Handler(getMainLooper()).post(runnable);
            }

        } else {
            AGActionBarActivity.showToast(getString(R.string.permissions_denied));
            finish();
        }
    }

    /**
     * Closes the call session once and stops the HTTP client threads.
     */
    public final synchronized void releaseResources() {
        if (!sessionClosed) {
            sessionClosed = true;
            if (openViduSession != null) {
                try {
                    // Static AsyncTask.execute runs on the serial executor, so leaving the room
                    // finishes before the peer is disposed; the UI step runs on the main thread in
                    // between.
                    AsyncTask.execute(new app.peer.LeaveRoomTask(openViduSession, 1));
                    openViduSession.activity.runOnUiThread(new UiActionTask(openViduSession, 1));
                    AsyncTask.execute(new app.peer.PeerDisposeTask(openViduSession, 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (openViduClient != null) {
                // Shutting down OkHttp's dispatcher executor stops new calls and lets its threads
                // end.
                openViduClient.httpClient.dispatcher().executorService().shutdown();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        releaseResources();
    }

    @Override
    public final void onStop() {
        super.onStop();
        releaseResources();
    }

    public static void prepareCall(ChatSessionActivity sessionActivity) {
        if (sessionActivity.onlyAudio) {
            // Checking the camera toggle fires the group's checked listener, just as a user tap
            // would.
            sessionActivity.toggleGroup.check(R.id.turn_camera);
        }

        // The invite is sent only while the session has no connection yet.
        if (sessionActivity.openViduSession.connection == null) {
            SessionInviteRequest request = new SessionInviteRequest(sessionActivity.chatUserId);
            sessionActivity.executeTask(
                new SendInviteRequest(),
                request,
                "SEND_INVITE"
            );
        }
        sessionActivity.finishCallButton.setCheckable(true);
    }

    /**
     * Posts a task to the main thread
     * @param context ChatSessionActivity
     */
    public static void postToMainThread(ChatSessionActivity context) {
        TaskRunnable runnable = new TaskRunnable(context, 5);
        new Handler(context.getMainLooper()).post(runnable);
    }

    public static class SendInviteRequest extends
            AGAsyncTask<Object, Void, ResponseHolder<ResponseData>> {
        @Override
        public ResponseHolder<ResponseData> doInBackground(Object... params) {
            AppPreferences preferences = AppPreferences.instance;

            String token = preferences.getTokenForChat();
            // Prefers the chat token and falls back to the hotel token when it is null.
            HttpRequestHelper.setToken(token != null ? token : HotelInfoPreferences.getToken());

            // params[0] is the SessionInviteRequest passed in by prepareCall.
            return HttpRequestHelper.sendHttpRequest(
                "https://app-backend.example/rest/chat/startCall",
                params[0],
                ResponseData.class
            );
        }

        private SendInviteRequest() {}
    }

    /** The user's own peer id in the call session. */
    public String localPeerId;
    /** The view group of the remote renderer, handed to the connect task. */
    public ViewGroup viewsContainer;
    public static EglBase sharedEglBase;

    /** The one EGL context that the renderers and the camera's texture helper share. */
    public static synchronized EglBase rootEglBase() {
        // Created on first use and never released here; synchronized so concurrent callers share
        // one instance.
        if (sharedEglBase == null) {
            sharedEglBase = EglBase.create();
        }
        return sharedEglBase;
    }

    /** The startCall answer: a failure is logged; the call itself goes on through the session. */
    @Override
    public void onPostExecute(ResponseHolder<ResponseData> result, String tag) {
        if (result == null || result.getResponseCode() != null) {
            Log.w("ChatSessionActivity", tag + " failed: " + (result == null ? null : result.getResponseCode()));
        }
    }
}
