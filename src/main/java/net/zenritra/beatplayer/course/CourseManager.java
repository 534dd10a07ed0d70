/*
 * Singleton that exposes the selected course through CommonManager's selection and deletes
 * courses. Deletion first gathers the course's lectures that have local files. If there are none,
 * it deletes the lecture and course rows at once. If there are some, it posts an encrypted
 * FileDeleteRequestParameter to the selected site's file-delete URL, and only after a successful
 * reply does it delete the files and then the rows. deleteCourse uses the shared asynchronous
 * client, while deleteCourseSync blocks on a new synchronous client. Both report their outcome
 * through SimpleManagerCallback.
 */
package net.zenritra.beatplayer.course;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.KApp;
import com.selvevel.lib.log.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatAsyncHttpClient;
import net.zenritra.beatplayer.common.httpclient.BeatSyncHttpClient;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.lecture.model.FileDeleteRequestParameter;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.lecture.model.LectureIdentity;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;

import org.apache.http.Header;
import org.json.JSONObject;

public class CourseManager extends CommonManager {

    /**
     * Created eagerly; the private constructor prevents any other instance.
     */
    private static final CourseManager instance = new CourseManager();
    /**
     * One asynchronous client shared by every deleteCourse call.
     */
    private BeatAsyncHttpClient mClient = new BeatAsyncHttpClient();

    public static CourseManager getInstance() {
        return instance;
    }

    private CourseManager() {
    }

    /**
     * Returns the selected course's id if there is one. Otherwise it returns the last course id
     * seen by URLParser, prefixed with "*", or "empty_cid" if there is none. Example: with no
     * selection and lastQueryCourseId "12", the result is "*12".
     */
    public static String currentCourseIdForAnswersEvents() {
        Course selectedCourse = CourseManager.getInstance().getSelectedCourse();
        String cid = "empty_cid";
        if(selectedCourse != null && selectedCourse.getCourseId() != null) {
            cid = selectedCourse.getCourseId();
        } else {
            String lastQueryCourseId = URLParser.getInstance().lastQueryCourseId;
            if(lastQueryCourseId != null) {
                cid = "*" + lastQueryCourseId;
            }
        }
        return cid;
    }

    public Course getSelectedCourse() {
        // The inherited selection may hold a non-Course object, and then the result is null.
        if (mSelectedInfo instanceof Course) return (Course) mSelectedInfo;
        return null;
    }

    public void deleteCourse(final String targetCourseId, final SimpleManagerCallback callback) {

        try {
            // Falls back to the application context, because the error messages below need it to
            // load strings.
            if (mContext == null) mContext = KApp.getAppContext();

            // Kept in the mSiteId field, which the response handler reads later when the reply
            // arrives. getSelectedSite returning null throws here and ends in the outer catch.
            mSiteId = SiteManager.getInstance().getSelectedSite().getSiteId();
            final String url = SiteManager.getInstance().getSelectedSite().getOption().getFileDeleteUrl();
            String userId = LoginManager.getInstance().getUserId();

            List<Lecture> allLectureList;

            // With no logged-in user, lectures are read without a user filter, and rows are
            // deleted under the id "delete_without_login".
            if(userId == null) {
                userId = "delete_without_login";
                allLectureList = BeatDBHelper.getInstance().getLectureListOf(mSiteId, targetCourseId);
            } else {
                allLectureList = BeatDBHelper.getInstance().getLectureListOf(mSiteId, targetCourseId, userId);
            }

            // local file 이 있는 강의를 가져온다
            final List<Lecture> lectureList = new ArrayList<Lecture>(); // file delete param
            if (allLectureList != null) {
                // Walks the list from last to first, so lectureList holds the file-bearing
                // lectures in reverse order. Example: lectures A, B, C with files on A and C give
                // [C, A].
                for (int i = allLectureList.size() - 1; i >= 0; i--) {
                    Lecture l = allLectureList.get(i);
                    if (l.hasLocalFile()) lectureList.add(l);
                }
            }

            // With no local files the server is not contacted; the rows are deleted and success is
            // reported at once.
            if (lectureList.size() > 0) {
                final FileDeleteRequestParameter param = new FileDeleteRequestParameter(lectureList);
                // An invalid parameter ends the deletion with onFail, shows no error message, and
                // sends no request.
                if (!param.validate()) {
                    callback.onFail();
                    return;
                }

                mClient.post(url, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Type NONE sends the reply through Base64 decoding in STCryptor, so
                            // the empty key is never used.
                            String json = STCryptor.decryptDataWithKey(responseBody, STCryptor.EncryptionType.NONE, "");
                            JSONObject jsonObject = new JSONObject(json);

                            CommonResponseParameter responseParameter = new CommonResponseParameter(jsonObject);

                            // Files are removed only after the server confirms. A file that fails
                            // to delete is only logged, and its rows are still deleted.
                            if (responseParameter.success()) {
                                for(Lecture l : lectureList) {
                                    File file = l.getLocalFile();
                                    boolean isDelete = file.delete();
                                    if (isDelete) {
                                        KLog.e("파일 삭제 OK");
                                    } else {
                                        KLog.e("파일 삭제 실패");
                                    }
                                }

                                // delete from sqlite

                                String userId = LoginManager.getInstance().getUserId();

                                if(userId == null) userId = "delete_without_login";

                                // Lecture rows are deleted before the course row.
                                BeatDBHelper.getInstance().deleteLecturesOfCourse(mSiteId, targetCourseId, userId);
                                BeatDBHelper.getInstance().deleteCourse(mSiteId, targetCourseId, userId);

                                callback.onSuccess();

                            } else {
                                showError(mContext.getString(R.string.error_delete_course));
                                callback.onFail();
                            }

                        } catch (Exception e) {
                            // Any failure while decoding, parsing or deleting, including an
                            // exception thrown from callback.onSuccess, shows the error and calls
                            // onFail.
                            KLog.e(e);
                            showError(mContext.getString(R.string.error_delete_course));
                            callback.onFail();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On a network or HTTP failure nothing local is deleted.
                        showError(mContext.getString(R.string.error_delete_course));
                        callback.onFail();
                    }
                });
            } else {
                BeatDBHelper.getInstance().deleteLecturesOfCourse(mSiteId, targetCourseId, userId);
                BeatDBHelper.getInstance().deleteCourse(mSiteId, targetCourseId, userId);
                callback.onSuccess();
            }
        } catch (Exception e) {
            // Catches failures that happen before the request, such as a missing selected site or
            // site option.
            KLog.e(e);
            showError(mContext.getString(R.string.error_delete_course));
            callback.onFail();
        }
    }

    /**
     * Repeats deleteCourse's steps with a new BeatSyncHttpClient. post therefore blocks until the
     * response handler has run, and the callback has fired before this method returns.
     */
    public void deleteCourseSync(final String targetCourseId, final SimpleManagerCallback callback) {
        try {
            if (mContext == null) mContext = KApp.getAppContext();

            mSiteId = SiteManager.getInstance().getSelectedSite().getSiteId();
            final String url = SiteManager.getInstance().getSelectedSite().getOption().getFileDeleteUrl();
            String userId = LoginManager.getInstance().getUserId();

            List<Lecture> allLectureList;

            if(userId == null) {
                userId = "delete_without_login";
                allLectureList = BeatDBHelper.getInstance().getLectureListOf(mSiteId, targetCourseId);
            } else {
                allLectureList = BeatDBHelper.getInstance().getLectureListOf(mSiteId, targetCourseId, userId);
            }

            // local file 이 있는 강의를 가져온다
            final List<Lecture> lectureList = new ArrayList<Lecture>(); // file delete param
            if (allLectureList != null) {
                for (int i = allLectureList.size() - 1; i >= 0; i--) {
                    Lecture l = allLectureList.get(i);
                    if (l.hasLocalFile()) lectureList.add(l);
                }
            }

            if (lectureList.size() > 0) {
                final FileDeleteRequestParameter param = new FileDeleteRequestParameter(lectureList);
                if (!param.validate()) {
                    callback.onFail();
                    return;
                }
                // A new client is created on each call; the shared asynchronous mClient is not
                // used here.
                BeatSyncHttpClient client = new BeatSyncHttpClient();
                client.post(url, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String json = STCryptor.decryptDataWithKey(responseBody, STCryptor.EncryptionType.NONE, "");
                            JSONObject jsonObject = new JSONObject(json);

                            CommonResponseParameter responseParameter = new CommonResponseParameter(jsonObject);

                            // Handles the reply the same way as deleteCourse: confirmed success
                            // removes the files, then the lecture rows, then the course row.
                            if (responseParameter.success()) {
                                for(Lecture l : lectureList) {
                                    File file = l.getLocalFile();
                                    boolean isDelete = file.delete();
                                    if (isDelete) {
                                        KLog.e("파일 삭제 OK");
                                    } else {
                                        KLog.e("파일 삭제 실패");
                                    }
                                }

                                // delete from sqlite

                                String userId = LoginManager.getInstance().getUserId();

                                if(userId == null) userId = "delete_without_login";

                                BeatDBHelper.getInstance().deleteLecturesOfCourse(mSiteId, targetCourseId, userId);
                                BeatDBHelper.getInstance().deleteCourse(mSiteId, targetCourseId, userId);

                                callback.onSuccess();

                            } else {
                                showError(mContext.getString(R.string.error_delete_course));
                                callback.onFail();
                            }

                        } catch (Exception e) {
                            KLog.e(e);
                            showError(mContext.getString(R.string.error_delete_course));
                            callback.onFail();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showError(mContext.getString(R.string.error_delete_course));
                        callback.onFail();
                    }
                });
            } else {
                BeatDBHelper.getInstance().deleteLecturesOfCourse(mSiteId, targetCourseId, userId);
                BeatDBHelper.getInstance().deleteCourse(mSiteId, targetCourseId, userId);
                callback.onSuccess();
            }
        } catch (Exception e) {
            KLog.e(e);
            showError(mContext.getString(R.string.error_delete_course));
            callback.onFail();
        }
    }

    /**
     * Returns true unless some lecture identity stored for the course and the current user is
     * marked non-sample. The loop stops at the first non-sample lecture. An empty list also gives
     * true, so hasPermission asks for no login for a course with no stored lectures.
     */
    public boolean checkAllLectureIsSample(Course course) {
        boolean allSample = true;

        List<LectureIdentity> list = BeatDBHelper.getInstance().getLectureIdentityListOf(course.getSiteId(), course.getCourseId(), LoginManager.getInstance().getUserId());
        for(LectureIdentity l : list) {
            if(!l.isSample()) {
                allSample = false;
                break;
            }
        }

        return allSample;
    }
}
