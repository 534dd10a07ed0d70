package net.zenritra.beatplayer.player;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selvevel.lib.KApp;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.BeatPlayer;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.NetworkUtil;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatAsyncHttpClient;
import net.zenritra.beatplayer.common.httpclient.BeatSyncHttpClient;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.lecture.model.LectureIdentity;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.player.model.DeferredLog;
import net.zenritra.beatplayer.player.model.PlayLogRequestParameter;
import net.zenritra.beatplayer.player.model.PlayLogResponseParameter;
import net.zenritra.beatplayer.player.model.PlaylistItem;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Playlist of the course being played and the play logs (prepare, start, update, finish). The
 * study id comes from the prepare reply and is dropped after the finish log, so start, update and
 * finish are sent only inside a prepared session (a sample played from the list has none).
 * Offline, where the site allows it, a log is stored and sent later by sendDeferredLog, and the
 * study id is made here.
 */
public class PlaybackManager extends CommonManager {
    private static final PlaybackManager instance = new PlaybackManager();
    private BeatAsyncHttpClient mClient = new BeatAsyncHttpClient();
    private List<PlaylistItem> mPlaylist = new ArrayList<>();
    private int mStartIndex = 0;
    private int mCurrentIndex = 0;
    private String mStudyId;
    // the lecture whose prepare reply is kept until its start log, and that reply
    private String mPreparedKey;
    private PlayLogResponseParameter mPrepareResult;
    private BeatPlayer mPlayer;

    public static PlaybackManager getInstance() {
        return instance;
    }

    public interface LogCompletionCallback {
        void onSuccess();
        void onFail();
    }

    /**
     * The course of the lecture in list order, starting at the lecture. Rows are read under the
     * same user id PlaylistItem loads them with.
     */
    public void composePlaylist(Lecture lecture) {
        String userId = LoginManager.getInstance().getUserId();
        if (userId == null) {
            userId = KKeyValueStore.getString("last_uid_" + lecture.getSiteId());
        }
        if (userId == null || userId.isEmpty()) userId = "sample";
        compose(lecture, userId);
    }

    public void composePlayListFromParsingResult() {
        compose(BeatDBHelper.getInstance().getLectureFromParsingResult(), URLParser.getInstance().lastQueryUserId);
    }

    /**
     * Without permission only samples are listed, as the lecture list allows, and only lectures
     * that can play. A lecture missing from its course list plays alone. A prepare already sent
     * for this lecture (link launch) stays in force; any other study id is dropped.
     */
    private void compose(Lecture lecture, String userId) {
        mPlaylist.clear();
        mStartIndex = 0;
        mCurrentIndex = 0;
        BeatDBHelper.getInstance().resetBookmarkList();
        if (lecture == null || !key(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId()).equals(mPreparedKey)) {
            mStudyId = null;
            mPreparedKey = null;
        }
        if (lecture == null) {
            return;
        }

        boolean found = false;
        boolean permission = LoginManager.getInstance().hasCurrentSitePermission();
        for (LectureIdentity identity : BeatDBHelper.getInstance().getLectureIdentityListOf(lecture.getSiteId(), lecture.getCourseId(), userId)) {
            if (!found && identity.getLectureId() != null && identity.getLectureId().equals(lecture.getLectureId())) {
                found = true;
                mStartIndex = mPlaylist.size();
                mPlaylist.add(new PlaylistItem(lecture));
            } else if (permission || identity.isSample()) {
                // as the launch check: a local file or a non-blank stream URL
                Lecture row = BeatDBHelper.getInstance().getLecture(identity.getSiteId(), identity.getCourseId(), identity.getLectureId(), userId);
                if (row != null && (row.hasLocalFile() || row.getStreamUrl() != null && row.getStreamUrl().trim().length() > 0))
                    mPlaylist.add(new PlaylistItem(identity));
            }
        }
        if (!found) {
            mPlaylist.clear();
            mStartIndex = 0;
            mPlaylist.add(new PlaylistItem(lecture));
        }
        mCurrentIndex = mStartIndex;
        if (mPreparedKey != null) {
            applyPrepareResult();
        }
    }

    public void setCurrentPlayer(BeatPlayer player) {
        mPlayer = player;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getPlaylistCount() {
        return mPlaylist.size();
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int idx) {
        mCurrentIndex = idx;
    }

    public PlaylistItem getCurrentItem() {
        return getPlaylistItemAt(mCurrentIndex);
    }

    public PlaylistItem getPlaylistItemAt(int idx) {
        return idx >= 0 && idx < mPlaylist.size() ? mPlaylist.get(idx) : null;
    }

    public String getCurrentStudyId() {
        return mStudyId;
    }

    /**
     * Built from the selected lecture, which callers set to this lecture.
     */
    public void sendPrepareLog(Lecture lecture, LogCompletionCallback callback) {
        if (lecture == null) {
            callback.onFail();
            return;
        }
        send("prepare", PlayLogRequestParameter.prepareParameter(!lecture.hasLocalFile()), lecture, callback);
    }

    public void sendStartLog(LogCompletionCallback callback) {
        sendLog("start", callback);
        mPreparedKey = null;
    }

    public void sendUpdateLog(LogCompletionCallback callback) {
        sendLog("update", callback);
    }

    /**
     * The request is built before this returns, so the caller may change the selection at once.
     */
    public void sendFinishLog(LogCompletionCallback callback) {
        sendLog("finish", callback);
        mStudyId = null;
        mPreparedKey = null;
    }

    private void sendLog(String action, LogCompletionCallback callback) {
        PlaylistItem item = getCurrentItem();
        if (mStudyId == null || item == null) {
            // no prepared session (e.g. a sample): nothing to log
            callback.onSuccess();
            return;
        }
        send(action, PlayLogRequestParameter.parameter(action, item, mStudyId), null, callback);
    }

    private void send(final String action, PlayLogRequestParameter param, final Lecture lecture, final LogCompletionCallback callback) {
        if (mContext == null)
            mContext = KApp.getAppContext();

        final boolean prepare = action.equals("prepare");
        Site site = SiteManager.getInstance().getSelectedSite();
        String url = site != null && site.getOption() != null ? site.getOption().getPlayLogUrl() : null;
        if (param == null || url == null || url.isEmpty()) {
            if (prepare) showError(mContext.getString(R.string.error_common));
            callback.onFail();
            return;
        }

        if (!NetworkUtil.hasNetworkConnection(mContext) && site.offlinePlaybackSupported()) {
            if (prepare) {
                mStudyId = UUID.randomUUID().toString().substring(0, 6);
                param.putString("studyId", mStudyId);
            }
            BeatDBHelper.getInstance().insertDeferredLog(param.getEncryptedParameterString(), site.getSiteId(), url);
            callback.onSuccess();
            return;
        }

        mClient.post(url, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CommonResponseParameter result = null;
                try {
                    JSONObject jsonObject = new JSONObject(STCryptor.decryptDataWithKey(responseBody));
                    result = new CommonResponseParameter(jsonObject);
                    if (result.success() && prepare) {
                        mStudyId = jsonObject.optString("studyId", null);
                        mPreparedKey = key(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId());
                        mPrepareResult = new PlayLogResponseParameter(jsonObject);
                        applyPrepareResult();
                    }
                } catch (Exception e) {
                    KLog.e(e);
                }

                if (result != null && result.success()) {
                    callback.onSuccess();
                    return;
                }
                if (result != null && action.equals("update")) {
                    // refused: the same account plays on another device
                    BeatBroadcastManager.send(mContext, "stopPlayer");
                }
                if (prepare || action.equals("start")) {
                    showError(result != null && result.getErrorMessage() != null ? result.getErrorMessage() : mContext.getString(R.string.error_common));
                }
                callback.onFail();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (prepare || action.equals("start")) {
                    showError(mContext.getString(R.string.error_check_connection));
                }
                callback.onFail();
            }
        });
    }

    private static String key(String siteId, String courseId, String lectureId) {
        return siteId + "|" + courseId + "|" + lectureId;
    }

    private void applyPrepareResult() {
        for (PlaylistItem item : mPlaylist) {
            if (mPreparedKey.equals(key(item.getSiteId(), item.getCourseId(), item.getLectureId()))) {
                item.setFetchedStreamUrl(mPrepareResult.getStreamUrl());
                item.setMovieLastTime(mPrepareResult.getMovieLastTime());
                item.setSubtitleLocation(mPrepareResult.getSubtitleUrl());
            }
        }
    }

    /**
     * Runs on a worker thread. Each stored log is posted again as it was encrypted; a row is
     * deleted once its site's server accepts it (or once any server answers, if the site is gone).
     */
    public synchronized void sendDeferredLog() {
        BeatSyncHttpClient client = new BeatSyncHttpClient();
        for (final DeferredLog log : BeatDBHelper.getInstance().getDeferredLogList()) {
            final Site site = BeatDBHelper.getInstance().getSite(log.getSiteId());
            RequestParams params = new RequestParams();
            params.put("p", log.getDataString());
            client.post(log.getUrl(), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    boolean accepted = site == null;
                    try {
                        if (site != null) {
                            String json = STCryptor.decryptDataWithKey(responseBody, site.getEncryptMethod(), site.getEncryptKey());
                            accepted = new CommonResponseParameter(new JSONObject(json)).success();
                        }
                    } catch (Exception e) {
                        KLog.e(e);
                    }
                    if (accepted) {
                        BeatDBHelper.getInstance().deleteDeferredLog(log.getId());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    KLog.e("deferred log not sent: " + statusCode);
                }
            });
        }
    }
}
