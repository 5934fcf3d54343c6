/*
 * Records question progress in two preference maps, questionsSkipped and questionsAnswered, each
 * read whole, changed and written back. Prizes and received questions go into the local questions
 * SQLite database. Each database method opens the file, creates its table if needed and closes it
 * on return, so no connection is kept between calls. A won quest is also posted to the server on a
 * thread of its own.
 */
package com.cyrotia.audioguide.data.questions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.cyrotia.audioguide.data.ResourceProvider;

import java.util.Map;

import app.prefs.AppPreferences;

/**
 * The user's progress through a node's questions, kept in the preferences: for each question node
 * id, "passed:&lt;millis&gt;" when it was shown and left unanswered ("canceled:&lt;millis&gt;" once
 * answered), and the answer "passed_with_ok:&lt;millis&gt;" or "passed_with_fail:&lt;millis&gt;".
 * A prize received is a table of the local questions database.
 */
public final class QuestionsHelper {

    private QuestionsHelper() {
    }

    public static Map<String, String> getSkipped() {
        return AppPreferences.instance.getStringMap("questionsSkipped");
    }

    public static Map<String, String> getAnswered() {
        return AppPreferences.instance.getStringMap("questionsAnswered");
    }

    /** The question was shown; it counts as passed by until it is answered. */
    public static void setShown(String questionId) {
        Map<String, String> skipped = getSkipped();
        // A repeat call replaces the entry with a new time. Calling this after setAnswered turns
        // the canceled entry back into passed.
        skipped.put(questionId, "passed:" + System.currentTimeMillis());
        AppPreferences.instance.setMap(skipped, "questionsSkipped");
    }

    public static void setAnswered(String questionId, boolean correct) {
        long now = System.currentTimeMillis();
        Map<String, String> answered = getAnswered();
        // Both maps get the same now, so the answer and the canceled mark carry one time, as
        // "passed_with_ok:t" and "canceled:t" for the same t.
        answered.put(questionId, (correct ? "passed_with_ok:" : "passed_with_fail:") + now);
        AppPreferences.instance.setMap(answered, "questionsAnswered");
        Map<String, String> skipped = getSkipped();
        skipped.put(questionId, "canceled:" + now);
        AppPreferences.instance.setMap(skipped, "questionsSkipped");
    }

    /**
     * The raw Map lets either preference map be passed. Returns the stored "state:millis" string,
     * or null for an unknown id.
     */
    public static Object lookup(Map map, String id) {
        return map.get(id);
    }

    /** Records the prize of the quest: the table localPrizeInfoForNode_&lt;id&gt; holds its info. */
    public static void addToPrizeReceivedTable(String questDefinitionId, String info) {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ResourceProvider.getLocalQuestionsInfoDBPath(), null)) {
            // \W turns every non-word character into "_", so "quest-1.a" gives the table
            // localPrizeInfoForNode_quest_1_a; this keeps the id from breaking the concatenated
            // SQL. A null id throws.
            String table = "localPrizeInfoForNode_" + questDefinitionId.replaceAll("\\W", "_");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (info TEXT)");
            ContentValues values = new ContentValues();
            values.put("info", info);
            // Each call adds another row, so the same prize recorded twice gives two rows.
            db.insert(table, null, values);
        }
    }

    /** Keeps a question that came with its preview picture, text and media in the local questions database. */
    public static void handleQuestion(String questionId, String previewUrl, String text, String mediaId) {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ResourceProvider.getLocalQuestionsInfoDBPath(), null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS receivedQuestions (id TEXT PRIMARY KEY, previewUrl TEXT, text TEXT, mediaId TEXT)");
            // INSERT OR REPLACE works on the primary key id, so a question received again
            // overwrites its preview, text and media.
            db.execSQL("INSERT OR REPLACE INTO receivedQuestions VALUES (?, ?, ?, ?)", new Object[] {questionId, previewUrl, text, mediaId});
        }
    }

    /** Tells the partner's server, on a thread of its own, that the quest of the node was won. */
    public static void sendPrizedReceivedToServer(String nodeId) {
        Map<String, String> body = new java.util.HashMap<>();
        body.put("nodeId", nodeId);
        // Read on the caller's thread when the method is called, so a later change of hotel
        // doesn't alter this request.
        body.put("hotelId", AppPreferences.instance.getHotelId());
        new Thread(() -> {
            // The token is set on HttpRequestHelper before the post, on the new thread. The post's
            // result is not read, so a failed post is not retried here.
            com.cyrotia.utils.hotels.HttpRequestHelper.setToken(com.cyrotia.audioguide.data.hotels.HotelInfoPreferences.getToken());
            com.cyrotia.utils.hotels.HttpRequestHelper.sendPostRequest("https://api.example/rest/partner/prizereceived", body);
        }).start();
    }
}
