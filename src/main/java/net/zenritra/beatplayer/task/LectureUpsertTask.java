/*
 * Parses each element of a JSON array of lecture records into a Lecture and upserts both the raw
 * JSON and the parsed object for one user through the shared DB helper, on a background thread. It
 * waits one second before starting and 10 ms between rows.
 */
package net.zenritra.beatplayer.task;

import android.os.AsyncTask;

import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.lecture.model.Lecture;

import org.json.JSONArray;
import org.json.JSONObject;

class LectureUpsertTask extends AsyncTask<Void, Void, Boolean> {
    private static final boolean PRINT_LOG = false;

    private JSONArray mDataArray;
    private String mUserId;

    public LectureUpsertTask(final JSONArray jsonArray, String userId) {
        mDataArray = jsonArray;
        mUserId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Thread.sleep(1000);
            if (mDataArray != null) {
                for (int i = 0; i < mDataArray.length(); i++) {
                    JSONObject jsonObject = mDataArray.getJSONObject(i);
                    Lecture parsedLecture = new Lecture(jsonObject);

                    // Every row goes through the full upsert here, whereas UrlParsingTask's first
                    // pass fully upserts only the selected lecture.
                    BeatDBHelper.getInstance().upsertLecture(jsonObject, parsedLecture, mUserId);
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            // A malformed element or a failing upsert ends the loop, so the remaining rows are not
            // processed; the error is only logged.
            KLog.e(e);
        }
        return null;
    }
}
