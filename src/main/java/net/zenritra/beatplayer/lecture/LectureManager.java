/*
 * Holds the app-wide lecture selection and performs server-confirmed deletion of downloaded
 * lecture files. deleteLecture builds an encrypted FileDeleteRequestParameter and posts it to the
 * selected site's file-delete URL. Only after the server reports success does it remove the local
 * file, update the download flag in the database and broadcast DELETE_LOCAL_CACHE_INTENT. Each
 * failure path shown ends in showError with the same delete-error message.
 */
package net.zenritra.beatplayer.lecture;

import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.KApp;
import com.selvevel.lib.log.KLog;

import java.io.File;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatAsyncHttpClient;
import net.zenritra.beatplayer.lecture.model.FileDeleteRequestParameter;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LectureManager extends CommonManager {
    /**
     * Eagerly created single instance shared by every caller.
     */
    private static final LectureManager instance = new LectureManager();
    public static LectureManager getInstance()
    {
        return instance;
    }

    /**
     * Broadcast action sent after a successful delete; the extras siteId, courseId and lectureId
     * identify the lecture.
     */
    public static final String DELETE_LOCAL_CACHE_INTENT = "DELETE_LOCAL_CACHE_INTENT";
    private String mSiteId;

    public String getSiteId() {
        return mSiteId;
    }

    public void setSiteId(String siteId) {
        this.mSiteId = siteId;
    }

    /**
     * Returns the shared selection only when it is a Lecture and null otherwise, so a selection of
     * another type never comes back as a lecture.
     */
    public Lecture getSelectedLecture()
    {
        Lecture lecture = null;

        if(mSelectedInfo instanceof Lecture)
        {
            lecture = (Lecture)mSelectedInfo;
        }

        return lecture;
    }

    public void deleteLecture(final Lecture lecture)
    {
        try
        {
            // The context is needed for error strings in the response callbacks; it falls back to
            // the application context.
            if(mContext == null)
                mContext = KApp.getAppContext();

            FileDeleteRequestParameter param = new FileDeleteRequestParameter(lecture);
            // When validation fails no request is sent and no error is shown.
            if(param.validate())
            {
                Site site = SiteManager.getInstance().getSelectedSite();
                String url = site.getOption().getFileDeleteUrl();

                BeatAsyncHttpClient client = new BeatAsyncHttpClient();
                // The outer try covers only building and sending the request; the response
                // handlers run later and handle their own errors.
                client.post(url, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showError(mContext.getString(R.string.error_delete_lecture));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The response body arrives encrypted and is decrypted before JSON
                        // parsing.
                        String body = STCryptor.decryptDataWithKey(responseBody);

                        try {
                            JSONObject jo = new JSONObject(body);
                            CommonResponseParameter res = new CommonResponseParameter(jo);

                            if(res.success())
                            {
                                // 파일 삭제
                                File file = lecture.getLocalFile();
                                // The local file is removed only after the server accepted the
                                // delete; a failed removal is logged and the steps below still
                                // run.
                                if (file != null && !file.delete()) {
                                    KLog.e("파일 삭제 실패");
                                }

                                // The flag is computed after the delete attempt: 0 when the file
                                // is gone, 1 when removal failed and the file still exists.
                                BeatDBHelper.getInstance().toggleDownload(lecture, lecture.hasLocalFile() ? 1 : 0);

                                Intent intent = new Intent(DELETE_LOCAL_CACHE_INTENT);
                                intent.putExtra("siteId", lecture.getSiteId());
                                intent.putExtra("courseId", lecture.getCourseId());
                                intent.putExtra("lectureId", lecture.getLectureId());
                                // Receivers use the three ids to drop cached data for this one
                                // lecture.
                                BeatBroadcastManager.send(intent);
                            }
                            else
                            {
                                showError(mContext.getString(R.string.error_delete_lecture));
                            }
                        }
                        catch (JSONException e)
                        {
                            KLog.e(e);
                            showError(mContext.getString(R.string.error_delete_lecture));
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            KLog.e(e);
            showError(mContext.getString(R.string.error_delete_lecture));
        }
    }
}
