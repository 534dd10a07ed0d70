/*
 * Refreshes the lecture list of the selected site, course and user from the server on a background
 * thread. The constructor captures those ids and the site's options up front. doInBackground takes
 * the first cached lecture as the template for the request, posts encrypted parameters to the
 * site's lecture URL, upserts every lecture in the decrypted JSON array response, and then reloads
 * the list from the database. onPostExecute sends an error broadcast on failure and always ends
 * with LECTURE_SYNC_COMPLETE_INTENT, so listeners hear of every run.
 */
package net.zenritra.beatplayer.lecture.task;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.FileManager;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatSyncHttpClient;
import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.lecture.model.LectureRequestParameter;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.LMSOption;
import net.zenritra.beatplayer.site.model.Site;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LectureSyncTask extends AsyncTask<Void, Void, Boolean> {
    public final static String LECTURE_SYNC_COMPLETE_INTENT = "LECTURE_SYNC_COMPLETE_INTENT";

    private Context mContext;

    // 싱크가 필요한 객체의 아이디
    private String mSiteId = null;
    private String mCourseId = null;
    private String mUserId = null;

    private Site mSite;
    private LMSOption mSiteOption;

    private boolean mProcessing;
    private boolean mResult;

    private BeatSyncHttpClient mHttpClient;

    public LectureSyncTask(Context context) {
        // If no site or course is selected, the getter chain throws here and the exception is only
        // logged. Fields after the failing one keep their defaults (null or false), and
        // doInBackground then fails by exception and returns false.
        try {
            mContext = context;

            mSiteId = SiteManager.getInstance().getSelectedSite().getSiteId();
            mCourseId = CourseManager.getInstance().getSelectedCourse().getCourseId();
            mUserId = LoginManager.getInstance().getUserId();

            mSite = SiteManager.getInstance().getSelectedSite();
            mSiteOption = SiteManager.getInstance().getSelectedSite().getOption();

            mProcessing = false;
            mResult = false;

            mHttpClient = new BeatSyncHttpClient();

        } catch (Exception e) {
            KLog.e(e);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        mProcessing = true;
        mResult = false;

        try {
            // The first cached lecture is the request template, and the cache is reset only after
            // it has been read. An empty list makes get(0) throw, and the outer catch returns
            // false.
            Lecture currentLecture = BeatDBHelper.getInstance().getLectureList().get(0);
            BeatDBHelper.getInstance().resetLectureCache();

            JSONObject obj = currentLecture.getParameter();
            // The lecture's stored parameter object gets the current user id before it is wrapped
            // together with the site options.
            obj.put("userId", mUserId);

            LectureRequestParameter param = new LectureRequestParameter(obj, mSiteOption);

            param.putString("userId", mUserId);
            param.putString("saleId", currentLecture.getSaleId());
            param.putString("subtitleType", mSiteOption.getSubtitleType());
            param.putString("enableOffline", mSiteOption.getEnableOffline());

            // mResult starts as the validation result. An invalid parameter set or a missing
            // lecture URL skips the request and fails the run.
            mResult = param.validate();

            String url = mSiteOption.getLectureUrl();

            if (mResult && url != null) {
                mHttpClient.post(url, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String decryptKey = mSiteOption.getSecretKey();
                            String jsonString = STCryptor.decryptDataWithKey(responseBody, mSite.getEncryptMethod(), decryptKey);

                            JSONArray jsonArray = new JSONArray(jsonString);

                            // Elements are upserted in order, and the loop stops at the first
                            // failed upsert with mResult false. An empty array leaves mResult at
                            // the true it had from validation.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Lecture lecture = new Lecture(jsonObject);
                                // The storage directory is created once, from the first lecture
                                // only.
                                if (i == 0) {
                                    FileManager.createDirectoryIfNotExist(lecture);
                                }
                                mResult = BeatDBHelper.getInstance().upsertLecture(jsonObject, lecture, mUserId);
                                if (!mResult) {
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            KLog.e(e);
                            mResult = false;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        mResult = false;
                    }
                });
            } else {
                mResult = false;
            }

            // 결과 DB로드, 갱신
            if (mResult) {
                // The reload runs only if mResult is still true after the post call. It uses the
                // ids captured at construction, not the ones selected now.
                BeatDBHelper.getInstance().loadLectureList(mSiteId, mCourseId, mUserId, 0);
            }

        } catch (Exception e) {
            KLog.e(e);
            // Any exception while building, sending or reloading ends the run with false.
            mProcessing = false;
            return false;
        }

        return mResult;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // doInBackground returns a non-null value on every path, so unboxing here cannot fail.
        if (!aBoolean) {
            BeatBroadcastManager.sendErrorBroadcast(mContext, R.string.error_fetch_lecture);
        } else {
            KLog.e("Lecture Sync 성공");
        }
        // Sent on both outcomes, after the error broadcast when there is one.
        BeatBroadcastManager.send(mContext, LECTURE_SYNC_COMPLETE_INTENT);
    }
}
