/*
 * Re-syncs local data for one site by clearing cached course and lecture data and then running
 * three stages in order: site info from the CDN plus the site's LMS options, the course, and the
 * lecture list. Each stage runs only if the previous one left mResult true. All requests go
 * through one shared BeatSyncHttpClient, and their response handlers write into shared fields:
 * mResult, mParsedSite, mParsedSiteOption and mErrorMsg. Later stages read the option and site
 * objects set by syncSite for their URLs and decryption keys. Broadcasts mark start and progress,
 * and onPostExecute sends either delayed completion broadcasts or an error intent.
 */
package net.zenritra.beatplayer.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.common.FileManager;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatSyncHttpClient;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.course.model.CourseRequestParameter;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.lecture.model.LectureRequestParameter;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.LMSOption;
import net.zenritra.beatplayer.site.model.LMSOptionRequestParameter;
import net.zenritra.beatplayer.site.model.Site;
import net.zenritra.beatplayer.site.model.SiteRequestParameter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class UrlParsingTask extends AsyncTask<Void, Void, Boolean> {
    private static final boolean PRINT_LOG = true;

    /**
     * Broadcast from onPreExecute before any work; the completion intent below is sent only on
     * success, one second after onPostExecute runs.
     */
    public static final String URL_PARSING_WILL_START_INTENT = "URL_PARSING_WILL_START_INTENT";
    public static final String URL_PARSING_DID_COMPLETE_INTENT = "URL_PARSING_DID_COMPLETE_INTENT";

    private Context mContext;
    private String mSiteId;
    private String mUserId;
    /**
     * Read in the constructor from the key-value store under the key siteId + "_lms", and passed
     * to both the CDN and the LMS option request parameters.
     */
    private String mLMSDomain;

    /**
     * Overall outcome shared by every stage and handler: reset to false at the start of
     * doInBackground, overwritten by each stage, and returned as the task result.
     */
    private boolean mResult;

    /**
     * True only when doInBackground created the Looper itself, so the finally block quits only a
     * Looper this task prepared.
     */
    private boolean mPrivateLooper;
    private boolean mProcessing;

    private Site mParsedSite;
    /**
     * Set only after a successful LMS option reply; syncCourse and syncLecture dereference it for
     * their URLs and secret key, so a missing value ends the sync with an exception.
     */
    private LMSOption mParsedSiteOption;
    /**
     * Holds the most recently parsed element of the lecture list, which is the last one processed
     * before the loop ends.
     */
    private Lecture mParsedLecture;

    private BeatSyncHttpClient mHttpClient;

    /**
     * The icon and splash download clients are created only when the matching URL qualifies, and
     * their outcomes never change mResult.
     */
    private BeatSyncHttpClient mIconDownloadClient;
    private BeatSyncHttpClient mSplashDownloadClient;

    /**
     * Filled from a server reply that reports failure; onPostExecute falls back to the
     * error_fetch_site string when this is null or empty.
     */
    private String mErrorMsg;

    public UrlParsingTask(final Context context, final String siteId) {
        mContext = context;
        mSiteId = siteId;
        mLMSDomain = KKeyValueStore.getString(siteId + "_lms");
        // The user id is captured when the task is built, so later queries through URLParser do
        // not change it for this run.
        mUserId = URLParser.getInstance().lastQueryUserId;
        mProcessing = false;
        mResult = false;
        mHttpClient = new BeatSyncHttpClient();
        mPrivateLooper = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BeatBroadcastManager.send(mContext, URL_PARSING_WILL_START_INTENT);
        BeatBroadcastManager.send(mContext, "START_TASK_INTENT");
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        mProcessing = true;
        mResult = false;

        try {
            // loopj response handlers are tied to the Looper of the thread that creates them, and
            // the handlers in the sync methods are created on this worker thread, so a Looper is
            // prepared here if none exists.
            if (Looper.myLooper() == null) {
                Looper.prepare();
                mPrivateLooper = true;
            }
            // START_TASK_INTENT is sent again before each stage, so listeners receive it once from
            // onPreExecute and three more times from the worker thread.
            BeatBroadcastManager.send(mContext, "START_TASK_INTENT");

            // URL 변경시 기존 정보 모두 삭제
            BeatDBHelper.getInstance().resetCourseCache();
            // The caches and lists are cleared before any request, so if syncSite fails, the
            // previous site's course and lecture lists stay empty rather than stale.
            BeatDBHelper.getInstance().resetLectureCache();
            BeatDBHelper.getInstance().getFavoriteLectureList().clear();
            BeatDBHelper.getInstance().getDownloadedLectureList().clear();
            BeatDBHelper.getInstance().getLectureList().clear();

            // 사이트 정보 받오기 (CDN 서버를 통해)
            mResult = syncSite();

            // 강좌 정보 받아오기
            BeatBroadcastManager.send(mContext, "START_TASK_INTENT");
            // Later stages run only when the previous one left mResult true; a false result skips
            // the rest.
            if (mResult) {
                mResult = syncCourse();
            }

            // 차시 정보 받아오기
            BeatBroadcastManager.send(mContext, "START_TASK_INTENT");
            if (mResult) {
                mResult = syncLecture();
            }
        } catch (Exception e) {
            KLog.e(e);
            mResult = false;
        } finally {
            // quitSafely exists only from API 18 (JELLY_BEAN_MR2); older devices fall back to
            // quit.
            if (Looper.myLooper() != null && mPrivateLooper) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Looper.myLooper().quitSafely();
                } else {
                    Looper.myLooper().quit();
                }
            }
        }
        return mResult;
    }

    /**
     * Runs in two chained requests. The first posts AES-encrypted site parameters to the CDN and
     * decrypts the reply with AES to build a Site. The second, started inside the first handler,
     * posts LMS option parameters to the site's manage URL, then stores the merged reply and
     * starts the icon and splash downloads.
     */
    private boolean syncSite() {
        KLog.w("== SYNC SITE");
        SiteRequestParameter param = new SiteRequestParameter(mSiteId, mLMSDomain);
        KLog.w("REQUEST PARAM: " + Constants.CDNUrlString + param.toString());
        mHttpClient.post(Constants.CDNUrlString, param.getAESEncryptedParameter(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = STCryptor.decryptData(responseBody, STCryptor.EncryptionType.AES);
                    if (json == null) {
                        KLog.e("RESPONSE BODY EMPTY: " + Constants.CDNUrlString);
                        mResult = false;
                    } else {
                        final JSONObject siteJsonObject = new JSONObject(json);
                        final CommonResponseParameter res = new CommonResponseParameter(siteJsonObject);
                        KLog.w("RESPONSE: " + Constants.CDNUrlString + res.toString());
                        // The parsed site is made the selected site before the LMS options are
                        // fetched; on a successful DB upsert it is replaced by the row read back
                        // from the DB.
                        if (res.success()) {
                            final Site site = new Site(siteJsonObject);
                            KLog.w(site.toString());
                            mParsedSite = site;
                            SiteManager.getInstance().setSelectedInfo(site);

                            FileManager.createDirectoryIfNotExist(site);

                            // callback 처리를 하기 위해 선언
                            final String siteKey = site.getSiteKey();
                            final String url = site.getManageUrl();

                            LMSOptionRequestParameter lmsParam = new LMSOptionRequestParameter(site, mLMSDomain);
                            // A failed validation is only logged; the LMS request is still built
                            // and sent.
                            if (!lmsParam.validate()) {
                                KLog.e("INVALID LMSOptionRequestParameter");
                            }
                            // Every top-level key of the CDN reply is copied into the LMS
                            // parameters, except "type" and keys the parameters already hold. For
                            // example, a reply with keys type, foo and blackList, none of which
                            // are already present, adds foo as a string, adds blackList through
                            // setBlackListJSON as JSON, and skips type.
                            Iterator<String> iter = siteJsonObject.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                if (!key.equals("type") && !lmsParam.param.has(key)) {
                                    if (key.equalsIgnoreCase("blackList")) {
                                        lmsParam.setBlackListJSON(siteJsonObject.get("blackList"));
                                    } else {
                                        lmsParam.putString(key, siteJsonObject.getString(key));
                                    }
                                }
                            }
                            KLog.w("REQUEST PARAM: " + Constants.CDNUrlString + "\n" + lmsParam.toString());

                            mHttpClient.post(url, lmsParam.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    try {
                                        // This reply is decrypted with the single-argument
                                        // decryptDataWithKey, unlike the course and lecture
                                        // replies, which pass the site's encrypt method and the
                                        // option's secret key.
                                        String json = STCryptor.decryptDataWithKey(responseBody);
                                        if (json == null) {
                                            KLog.e("RESPONSE BODY EMPTY: " + Constants.CDNUrlString);
                                            mResult = false;
                                        } else {
                                            final JSONObject jsonObject = new JSONObject(json);
                                            // The CDN blackList and the siteKey are injected into
                                            // the LMS reply before it is parsed and stored, so the
                                            // LMSOption and the cached record both carry them.
                                            if (siteJsonObject.has("blackList")) {
                                                JSONArray list = siteJsonObject.getJSONArray("blackList");
                                                jsonObject.put("blackList", list);
                                            }
                                            jsonObject.put("siteKey", siteKey);
                                            CommonResponseParameter res = new CommonResponseParameter(jsonObject);
                                            KLog.w("RESPONSE: " + Constants.CDNUrlString + "\n" + res.toString());
                                            if (res.success()) {
                                                LMSOption option = new LMSOption(jsonObject);
                                                mParsedSiteOption = option;
                                                KLog.w(option.toString());

                                                // DB upsert 후 선택된 사이트 갱신
                                                String siteInfoEncrypted = STCryptor.encryptData(jsonObject.toString(), Constants.LOCAL_CACHE_ENCRYPTION_TYPE);
                                                mResult = BeatDBHelper.getInstance().upsertSite(siteInfoEncrypted.getBytes(), site, option);
                                                if (mResult) {
                                                    // Only after a successful upsert is the selected
                                                    // site refreshed from the DB and the theme-update
                                                    // and site-sync-complete intents broadcast.
                                                    SiteManager.getInstance().setSelectedInfo(BeatDBHelper.getInstance().getSite(site.getSiteId()));
                                                    BeatBroadcastManager.send(mContext, new String[] {"THEME_UPDATE_INTENT", "SITE_SYNC_COMPLETE_INTENT" });
                                                }

                                                // Icon Download
                                                if (option.getIconDownloadUrl() != null && option.getIconDownloadUrl().length() > 0
                                                        && (option.getIconDownloadUrl().toLowerCase().endsWith(".jpg") || option.getIconDownloadUrl().toLowerCase().endsWith(".png"))
                                                        ) {
                                                    mIconDownloadClient = new BeatSyncHttpClient();
                                                    mIconDownloadClient.get(option.getIconDownloadUrl(), new FileAsyncHttpResponseHandler(UrlParsingTask.this.mContext) {
                                                        @Override
                                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                                            KLog.e("ICON DOWNLOAD ERROR: " + statusCode);
                                                        }

                                                        @Override
                                                        public void onSuccess(int statusCode, Header[] headers, File file) {
                                                            File iconName = FileManager.getSiteIconFile(site);
                                                            // renameTo moves the downloaded temporary file to
                                                            // the site's icon path; if the move fails, only a
                                                            // log entry is written.
                                                            if (!file.renameTo(iconName)) {
                                                                KLog.e("ICON COPY ERROR: " + iconName);
                                                            } else {
                                                                KLog.e(iconName.getAbsolutePath());
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    KLog.e("ICON DOWNLOAD URL EMPTY: " + option.getIconDownloadUrl());
                                                }

                                                // Splash Download
                                                if (option.getSplashDownloadUrl() != null && option.getSplashDownloadUrl().length() > 0
                                                        && (option.getSplashDownloadUrl().toLowerCase().endsWith(".jpg") || option.getSplashDownloadUrl().toLowerCase().endsWith(".png"))
                                                        ) {
                                                    mSplashDownloadClient = new BeatSyncHttpClient();
                                                    mSplashDownloadClient.get(option.getSplashDownloadUrl(), new FileAsyncHttpResponseHandler(UrlParsingTask.this.mContext) {
                                                        @Override
                                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                                            KLog.e("SPLASH DOWNLOAD ERROR: " + statusCode);
                                                        }

                                                        @Override
                                                        public void onSuccess(int statusCode, Header[] headers, File file) {
                                                            File splashName = FileManager.getSiteSplashFile(site);
                                                            // renameTo moves the downloaded temporary file to
                                                            // the site's splash path; if the move fails, only a
                                                            // log entry is written.
                                                            if (!file.renameTo(splashName)) {
                                                                KLog.e("SPLASH COPY ERROR: " + splashName);
                                                            } else {
                                                                KLog.e(splashName.getAbsolutePath());
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    KLog.e("SPLASH DOWNLOAD URL EMPTY: " + option.getSplashDownloadUrl());
                                                }
                                            } else {
                                                // A reply that decrypts but reports failure keeps
                                                // the server's message for the error intent.
                                                mErrorMsg = res.getErrorMessage();
                                                mResult = false;
                                            }
                                        }
                                    } catch (Exception e) {
                                        KLog.e(e);
                                        mResult = false;
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    KLog.e("REQUEST FAIL: " + url + ", " + statusCode + ", " + error.toString());
                                    // The error body is decoded as EUC-KR for logging only.
                                    KLog.e("FAIL: " + statusCode + ", " + new String(responseBody, Charset.forName("euc-kr")));
                                    mResult = false;
                                }
                            });
                        } else {
                            // A CDN reply that reports failure stops the chain here, so no LMS
                            // request is made.
                            mErrorMsg = res.getErrorMessage();
                            mResult = false;
                        }
                    }
                } catch (Exception e) {
                    mResult = false;
                    KLog.e(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                KLog.e("REQUEST FAIL: " + Constants.CDNUrlString + ", " + statusCode + ", " + error.toString());
                KLog.e("FAIL: " + statusCode + ", " + new String(responseBody, Charset.forName("euc-kr")));
                mResult = false;
            }
        });
        // Returns whatever mResult holds when post returns. It reflects the handlers' outcome only
        // if the client has run them by then; otherwise it is the false set at the start of
        // doInBackground.
        return mResult;
    }

    /**
     * Builds course request parameters from URLParser's current parameters and posts them
     * encrypted to the course URL from the LMS options. The reply is decrypted with the site's
     * encrypt method and the option's secret key, parsed into a Course, and upserted for mUserId.
     * It needs mParsedSiteOption and mParsedSite from syncSite.
     */
    private boolean syncCourse() {
        KLog.w("== SYNC COURSE");
        CourseRequestParameter param = new CourseRequestParameter(URLParser.getInstance().getParameter());
        // Validation sets mResult first, so an invalid parameter set fails this stage even if a
        // course URL exists.
        mResult = param.validate();
        final String url = mParsedSiteOption.getCourseUrl();
        KLog.w("REQUEST PARAM: " + url + param.toString());
        if (mResult && url != null) {
            mHttpClient.post(url, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String secretKey = mParsedSiteOption.getSecretKey();
                        String json = STCryptor.decryptDataWithKey(responseBody, mParsedSite.getEncryptMethod(), secretKey);
                        if (json == null) {
                            KLog.e("RESPONSE BODY EMPTY: " + url);
                            mResult = false;
                        } else {
                            JSONObject jsonObject = new JSONObject(json);
                            CommonResponseParameter res = new CommonResponseParameter(jsonObject);
                            KLog.w("RESPONSE: " + url + res.toString());
                            if (res.success()) {
                                Course course = new Course(jsonObject);
                                // Creates the course's directory before the course is cached, then
                                // stores the re-encrypted reply with the Course and the user id.
                                FileManager.createDirectoryIfNotExist(course);
                                String encryptedCourseInfo = STCryptor.encryptData(jsonObject.toString(), Constants.LOCAL_CACHE_ENCRYPTION_TYPE);
                                mResult = BeatDBHelper.getInstance().upsertCourse(encryptedCourseInfo.getBytes(), course, mUserId);
                            } else {
                                mErrorMsg = res.getErrorMessage();
                                mResult = false;
                            }
                        }
                    } catch (Exception e) {
                        KLog.e(e);
                        mResult = false;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    KLog.e("REQUEST FAIL: " + url + ", " + statusCode + ", " + error.toString());
                    new String(responseBody);
                    mResult = false;
                }
            });
        } else {
            // Reached when validation fails or the options give no course URL; no request is sent.
            mResult = false;
        }
        return mResult;
    }

    /**
     * Posts lecture request parameters to the lecture URL from the LMS options and decrypts the
     * reply the same way as syncCourse. The reply is expected to be a JSON array of lectures
     * rather than a response object, so no success flag is checked.
     */
    private boolean syncLecture() {
        KLog.w("== SYNC LECTURE");
        LectureRequestParameter param = new LectureRequestParameter(URLParser.getInstance().getParameter(), mParsedSiteOption);
        mResult = param.validate();
        final String url = mParsedSiteOption.getLectureUrl();
        KLog.w("REQUEST PARAM: " + url + param.toString());
        if (mResult && url != null) {
            mHttpClient.post(url, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String secretKey = mParsedSiteOption.getSecretKey();
                        String json = STCryptor.decryptDataWithKey(responseBody, mParsedSite.getEncryptMethod(), secretKey);
                        if (json == null) {
                            KLog.e("RESPONSE BODY EMPTY: " + url);
                            mResult = false;
                        } else {
                            KLog.w("RESPONSE: " + url + json);
                            JSONArray array = new JSONArray(json);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                Lecture item = new Lecture(jsonObject);
                                mParsedLecture = item;
                                // The directory is created only from the first element's data.
                                if (i == 0) {
                                    FileManager.createDirectoryIfNotExist(item);
                                }
                                // 유저가 선택한 차시만 복호화, 나머지는 정보만 가져온다
                                if (item.getLectureId().equals(URLParser.getInstance().lastQueryLectureId)) {
                                    mResult = BeatDBHelper.getInstance().upsertLecture(jsonObject, mParsedLecture, mUserId);
                                } else {
                                    mResult = BeatDBHelper.getInstance().upsertLectureIgnoreEncryptedData(jsonObject, mParsedLecture, mUserId);
                                }
                                // The first failed upsert stops the loop, leaves mResult false and
                                // skips the background full upsert below.
                                if (!mResult) break;
                            }

                            if (mResult) {
                                // After all rows are stored, LectureUpsertTask fully upserts every
                                // element on the shared thread pool. It is not awaited, so its
                                // outcome does not affect this task's result.
                                new LectureUpsertTask(array, mUserId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
            // Reached when validation fails or the options give no lecture URL; no request is
            // sent.
            mResult = false;
        }
        return mResult;
    }

    /**
     * Runs on the UI thread, so each new Handler posts to the main Looper.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean) {
            KLog.w("===== Sync 성공 =====");
            // On success, URL_PARSING_DID_COMPLETE_INTENT is sent after 1000 ms and
            // END_TASK_INTENT after 2000 ms, so completion always arrives before the end marker.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BeatBroadcastManager.send(mContext, URL_PARSING_DID_COMPLETE_INTENT);
                }
            }, 1000);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BeatBroadcastManager.send(mContext, "END_TASK_INTENT");
                }
            }, 2000);
        } else {
            KLog.e("======== Sync 실패 ========");
            // On failure, END_TASK_INTENT is sent at once, followed by BEAT_PLAYER_ERROR_INTENT
            // whose "msg" extra carries the server message or the generic fetch-site error.
            BeatBroadcastManager.send(mContext, "END_TASK_INTENT");
            Intent intent = new Intent("BEAT_PLAYER_ERROR_INTENT");
            if (mErrorMsg != null && mErrorMsg.length() > 0) {
                intent.putExtra("msg", mErrorMsg);
            } else {
                intent.putExtra("msg", mContext.getString(R.string.error_fetch_site));
            }
            BeatBroadcastManager.send(mContext, intent);
        }
    }
}
