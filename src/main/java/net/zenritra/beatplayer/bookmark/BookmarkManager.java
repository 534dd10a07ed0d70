/*
 * Sends a playback-position bookmark for a lecture to the selected site's bookmark URL and reports
 * the result through a two-method callback. The public entry point first asks NetworkUtil for the
 * connection state. On Wi-Fi or mobile data it runs the private sender; when the network check
 * fails it reports failure at once. The sender builds a Save-type request parameter, posts its
 * plain parameters with the one shared async client, and judges the reply with
 * CommonResponseParameter.success().
 */
package net.zenritra.beatplayer.bookmark;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.KApp;
import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.bookmark.model.BookmarkRequestParameter;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.NetworkUtil;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatAsyncHttpClient;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.site.SiteManager;

import org.apache.http.Header;
import org.json.JSONObject;

public class BookmarkManager extends CommonManager {

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it, and
     * the CommonManager constructor captures the application context at that moment.
     */
    private static final BookmarkManager instance = new BookmarkManager();
    public static BookmarkManager getInstance() {
        return instance;
    }
    private BookmarkManager() {
        super();
    }

    public interface BookmarkCompletionCallback {
        void onSuccess();
        void onFail();
    }

    /**
     * One client is shared by every bookmark post made through the singleton.
     */
    private BeatAsyncHttpClient mClient = new BeatAsyncHttpClient();

    /**
     * Every path here ends by calling the callback: failed validation, a missing URL, an HTTP
     * failure, a decode or parse exception, or an unsuccessful resultCode all go to onFail.
     */
    private void _sendBookmark(double time, Lecture lecture, final BookmarkCompletionCallback callback) {
        BookmarkRequestParameter parameter = new BookmarkRequestParameter(time, lecture, BookmarkRequestParameter.BookmarkRequestType.Save);
        // A parameter that fails validation is rejected before any network traffic.
        if (parameter.validate() == false) {
            callback.onFail();
        } else {
            String url = SiteManager.getInstance().getSelectedSite().getOption().getBookmarkUrl();
            // A site whose options carry no bookmark URL fails here instead of posting.
            if (url == null) {
                callback.onFail();
            } else {
                mClient.post(url, parameter.getPlainParameter(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Any exception from decoding, JSON parsing or response checking lands
                            // in the catch below and is reported as onFail.
                            String json = STCryptor.decryptDataWithKey(responseBody, STCryptor.EncryptionType.NONE, "");
                            JSONObject jsonObject = new JSONObject(json);
                            CommonResponseParameter responseParameter = new CommonResponseParameter(jsonObject);
                            // A reply with no resultCode counts as success, because of how
                            // success() is written.
                            if (responseParameter.success()) {
                                callback.onSuccess();
                            } else {
                                callback.onFail();
                            }
                        } catch (Exception e) {
                            KLog.e(e);
                            callback.onFail();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        callback.onFail();
                    }
                });
            }
        }
    }

    public void sendBookmark(final double time, final Lecture lecture, final BookmarkCompletionCallback callback) {
        NetworkUtil.monitorNetworkStatus(KApp.getAppContext(), new NetworkUtil.NetworkStatusNotifyListener() {
            @Override
            public void wifiConnected() {
                _sendBookmark(time, lecture, callback);
            }

            @Override
            public void mobileNetworkConnected() {
                _sendBookmark(time, lecture, callback);
            }

            @Override
            public void networkFailed() {
                callback.onFail();
            }
        });
    }
}
