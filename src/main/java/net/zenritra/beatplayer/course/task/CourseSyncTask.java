/*
 * Refreshes every locally stored course from the server on a background thread. For each course in
 * the database it builds a courseInfo request with the selected site's course URL and the current
 * user id, posts it, and on a successful decrypted response re-encrypts the JSON and upserts it.
 * The loop and the response callbacks share mProcessing and mResult, and together those two flags
 * decide when the loop stops. If mResult is true after the loop, the course cache is reset and
 * reloaded for the site captured at construction, and onPostExecute reports the outcome by
 * broadcast.
 */
package net.zenritra.beatplayer.course.task;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.log.KLog;

import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.common.FileManager;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatSyncHttpClient;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.course.model.CourseRequestParameter;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;

import org.apache.http.Header;
import org.json.JSONObject;

public class CourseSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Broadcast from onPostExecute whether the sync succeeded or not.
     */
    public static final String COURSE_SYNC_COMPLETE_INTENT = "COURSE_SYNC_COMPLETE_INTENT";
    private BeatSyncHttpClient mHttpClient;
    private Context mContext;
    private boolean mProcessing;
    private boolean mResult;
    private String mSiteId;

    public CourseSyncTask(Context c) {
        try {
            mContext = c;
            // The site id is fixed at creation and used for the final reload, while the course URL
            // is looked up again for each course.
            mSiteId = SiteManager.getInstance().getSelectedSite().getSiteId();
            mProcessing = false;
            mResult = false;
            mHttpClient = new BeatSyncHttpClient();
        } catch(Exception e) {
            KLog.e(e);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        mProcessing = true;
        mResult = false;

        try {
            List<Course> courseList = BeatDBHelper.getInstance().getCourseList();
            for(Course course : courseList) {
                JSONObject param = course.getParameter();
                String courseUrl = SiteManager.getInstance().getSelectedSite().getOption().getCourseUrl();

                param.put("courseUrl", courseUrl);
                String uid = LoginManager.getInstance().getUserId();

                // Overwrites any stored userId with the currently logged-in id, which may be null.
                param.put("userId", uid);

                CourseRequestParameter requestParam = new CourseRequestParameter(param);
                mResult = requestParam.validate();

                // A failed validation or a missing URL marks the course as failed, which ends the
                // loop at the check below.
                if(mResult && courseUrl != null) {
                    mHttpClient.post(courseUrl, requestParam.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                String result = STCryptor.decryptDataWithKey(bytes);
                                JSONObject object = new JSONObject(result);
                                CommonResponseParameter responseParam = new CommonResponseParameter(object);

                                if(responseParam.success()) {
                                    Course course = new Course(object);
                                    FileManager.createDirectoryIfNotExist(course);

                                    String uid = LoginManager.getInstance().getUserId();
                                    String encryptedData = STCryptor.encryptData(object.toString(), Constants.LOCAL_CACHE_ENCRYPTION_TYPE);

                                    // The upsert outcome becomes mResult; if it fails, clearing
                                    // mProcessing makes the loop stop.
                                    mResult = BeatDBHelper.getInstance().upsertCourse(encryptedData.getBytes(), course, uid);
                                    if (!mResult) mProcessing = false;
                                } else {
                                    mProcessing = false;
                                    mResult = false;
                                }
                            } catch (Exception e) {
                                KLog.e(e);
                                mProcessing = false;
                                mResult = false;
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            mProcessing = false;
                            mResult = false;
                        }
                    });
                } else {
                    mProcessing = false;
                    mResult = false;
                }

                // The loop stops only when both flags are false; for example, if the first course
                // fails validation, it breaks with mResult false and no cache reload happens.
                if(!mResult && !mProcessing) {
                    break;
                }
            }

            // Only the state recorded for the last course handled decides whether the cache is
            // reset and reloaded.
            if(mResult) {
                String memberId = LoginManager.getInstance().getUserId();
                BeatDBHelper.getInstance().resetCourseCache();
                BeatDBHelper.getInstance().loadCourseList(mSiteId, memberId);
            }

        } catch(Exception e) {
            KLog.e(e);
            mProcessing = false;
            mResult = false;
        }

        return mResult;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

        super.onPostExecute(aBoolean);

        // A false result sends the error broadcast with the course-fetch message.
        if(!aBoolean) {
            BeatBroadcastManager.sendErrorBroadcast(mContext, R.string.error_fetch_course);
        } else {
            KLog.e("Course Sync 성공");
        }
        // The completion intent is sent on both success and failure.
        BeatBroadcastManager.send(mContext, COURSE_SYNC_COMPLETE_INTENT);
    }
}
