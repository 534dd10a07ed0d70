/*
 * Holds the app's single signed-in account and runs login, logout and session checks for the
 * selected site. Login first asks NetworkUtil for the network state. When connected, it posts
 * encrypted credentials and, on success, stores the account, the last used id and an encrypted
 * login cache; offline, it restores an account from that cache. Silent mode suppresses error
 * messages, and validateAccount uses it to re-check stored credentials. Error text is resolved
 * through mContext, which the login screen assigns.
 */
package net.zenritra.beatplayer.member;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.NetworkUtil;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatAsyncHttpClient;
import net.zenritra.beatplayer.member.model.Account;
import net.zenritra.beatplayer.member.model.LoginRequestParameter;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginManager extends CommonManager {
    /**
     * Sent after a successful online login and after a successful logout. It is not sent after an
     * offline cached login or after endSession.
     */
    private final static String LOGIN_STATUS_CHANGED_INTENT = "LOGIN_STATUS_CHANGED_INTENT";
    /**
     * Eagerly created singleton, so every caller shares mCurrentAccount and the ignore flag.
     */
    private final static LoginManager instance = new LoginManager();
    private Account mCurrentAccount;
    private BeatAsyncHttpClient mClient = new BeatAsyncHttpClient();

    /**
     * Set by callers. This class only clears it, on the missing-URL path and after the login post
     * is issued.
     */
    private boolean mIgnoreCachedMultiAccount = false;


    public static LoginManager getInstance() {
        return instance;
    }

    public Account getCurrentAccount() {
        return mCurrentAccount;
    }

    public void setCurrentAccount(Account account) {
        mCurrentAccount = account;
    }

    /**
     * Falls back to the user id from a URL launch when no account is set. For example, no account
     * and query id "u1" gives "u1"; the result is null only when neither exists.
     */
    public String getUserId() {
        if (mCurrentAccount != null) {
            return mCurrentAccount.getUserId();
        } else if (URLParser.getInstance().lastQueryUserId != null) {
            return URLParser.getInstance().lastQueryUserId;
        } else {
            return null;
        }
    }

    public boolean getIgnoreCachedMultiAccount(){
        return mIgnoreCachedMultiAccount;
    }

    public void setIgnoreCachedMultiAccount(boolean mIgnoreCachedMultiAccount) {
        this.mIgnoreCachedMultiAccount = mIgnoreCachedMultiAccount;
    }

    public void login(Context context, String userId, String password, final LoginResultCallback callback) {
        // The public entry is never silent, so failures show an error, except a validation
        // failure, which fails quietly.
        login(context, userId, password, false, callback);
    }

    public interface LoginResultCallback {
        void onSuccess();
        void onFail();
    }

    private void login(final Context context, final String userId, final String password, final boolean silence, final LoginResultCallback callback) {
        // The account is cleared before the attempt and stays null if the attempt fails. A failed
        // validateAccount therefore leaves no current account.
        mCurrentAccount = null;
        // Throws if no site is selected. The id goes into the shared field, which the response
        // handler and the offline path read later.
        mSiteId = SiteManager.getInstance().getSelectedSite().getSiteId();

        NetworkUtil.monitorNetworkStatus(context, new NetworkUtil.NetworkStatusNotifyListener() {

            @Override
            public void wifiConnected() {
                performLoginRequest(context, userId, password, silence, callback);
            }

            @Override
            public void mobileNetworkConnected() {
                performLoginRequest(context, userId, password, silence, callback);
            }

            @Override
            public void networkFailed() {
                // 오프라인일 때는 저장된 로그인 정보로 로그인한다.
                Account account = BeatDBHelper.getInstance().cachedLogin(mSiteId, userId, password);

                // An offline success sets the account and reports success without the login status
                // broadcast.
                if (account != null) {
                    mCurrentAccount = account;
                    callback.onSuccess();
                } else {
                    if (!silence) {
                        showError(mContext.getString(R.string.error_saved_id_not_exist));
                    }
                    callback.onFail();
                }
            }
        });
    }

    /*
    로그인 요청
     */
    private void performLoginRequest(final Context context, final String userId, final String password, final boolean silence, final LoginResultCallback callback) {
        String loginUrl = SiteManager.getInstance().getSelectedSite().getOption().getLoginUrl();
        // The site option's URL wins. The URL-launch "loginUrl" is used only when the option has
        // none and the app was launched from a URL.
        if (loginUrl == null && URLParser.getInstance().launchFromUrl()) {
            loginUrl = URLParser.getInstance().getString("loginUrl");
        }
        // An empty URL is treated like a missing one.
        if (loginUrl == null || loginUrl.isEmpty()) {
            if (!silence) {
                showError(mContext.getString(R.string.error_invalid_login_url));
            }
            callback.onFail();
            setIgnoreCachedMultiAccount(false);
            return;
        }

        LoginRequestParameter param = LoginRequestParameter.loginParameter(userId, password);

        // This failure path neither shows an error nor clears the ignore flag.
        if (!param.validate()) {
            callback.onFail();
            return;
        }

        // Kept so the account records the URL actually used, which may be the URL-launch one.
        final String requestedLoginUrl = loginUrl;
        mClient.post(loginUrl, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Login responses are decrypted with the default key. Lecture responses
                    // instead use the site's secret key and encryption method.
                    String jsonString = STCryptor.decryptDataWithKey(responseBody);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    CommonResponseParameter param = new CommonResponseParameter(jsonObject);

                    if (param.success()) {
                        // The account is tagged with mSiteId as it reads when the response
                        // arrives.
                        mCurrentAccount = new Account(userId, password, mSiteId, requestedLoginUrl);

                        // Stored so that the login screen can prefill this id next time.
                        String key = "last_uid_" + mSiteId;
                        KKeyValueStore.putString(key, userId);
                        // The site's old cache entry is deleted first. The account parameters are
                        // then stored AES-encrypted under the site and user id, for offline login.
                        BeatDBHelper.getInstance().deleteLoginCache(mSiteId);
                        String loginInfoEncrypted = STCryptor.encryptData(mCurrentAccount.getParameter().toString(), STCryptor.EncryptionType.AES);
                        BeatDBHelper.getInstance().upsertLoginCache(loginInfoEncrypted.getBytes(), mSiteId, userId);

                        BeatBroadcastManager.send(context, LOGIN_STATUS_CHANGED_INTENT);
                        callback.onSuccess();
                        return;
                    } else if (param.getErrorMessage() != null) {
                        if (!silence) {
                            showError(param.getErrorMessage());
                        }
                        callback.onFail();
                        return;
                    }
                } catch (Exception e) {
                    KLog.e(e);
                }

                if (!silence) {
                    showError(mContext.getString(R.string.error_login));
                }
                callback.onFail();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!silence) {
                    showError(mContext.getString(R.string.error_login_server_connection_fail));
                }
                callback.onFail();
            }
        });

        // Runs right after the post call returns, not when the response arrives.
        setIgnoreCachedMultiAccount(false);
    }

    /**
     * Re-logs in silently with the stored credentials, so the network state decides between an
     * online check and the offline cache. With no account it fails at once.
     */
    public void validateAccount(Context context, LoginResultCallback callback) {
        if (mCurrentAccount != null) {
            login(context, mCurrentAccount.getUserId(), mCurrentAccount.getUserPassword(), true, callback);
        } else {
            callback.onFail();
        }
    }

    public Account getCachedAccount(String siteId, String lastQueryUserId) {
        // Looks up the cache by site and user id only, passing no password.
        return BeatDBHelper.getInstance().cachedLogin(siteId, lastQueryUserId, true);
    }

    public void logout(final Context context, final LoginResultCallback callback) {
        if (mCurrentAccount == null) {
            callback.onFail();
            return;
        }

        // Unlike login, logout has no URL-launch fallback and shows its errors unconditionally.
        String loginUrl = SiteManager.getInstance().getSelectedSite().getOption().getLoginUrl();
        if (loginUrl == null) {
            showError(mContext.getString(R.string.error_invalid_login_url));
            callback.onFail();
            return;
        }

        LoginRequestParameter param = LoginRequestParameter.logoutParameter(mCurrentAccount.getUserId(), mCurrentAccount.getUserPassword());
        if (!param.validate()) {
            callback.onFail();
            return;
        }

        mClient.post(loginUrl, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String jsonString = STCryptor.decryptDataWithKey(responseBody);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    CommonResponseParameter param = new CommonResponseParameter(jsonObject);
                    if (param.success()) {
                        // The account's site cache is deleted and the account cleared before the
                        // broadcast is sent.
                        BeatDBHelper.getInstance().deleteLoginCache(mCurrentAccount.getSiteId());
                        mCurrentAccount = null;
                        BeatBroadcastManager.send(context, LOGIN_STATUS_CHANGED_INTENT);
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
                showError(mContext.getString(R.string.error_login_server_connection_fail));
                callback.onFail();
            }
        });
    }

    /**
     * Ends the session without feedback. The account is cleared locally before the logout post,
     * the response is ignored and the login cache is kept. With no URL or invalid parameters, it
     * returns with the account still set.
     */
    public void endSession(final Context context) {
        if (mCurrentAccount == null) {
            return;
        }
        String loginUrl = SiteManager.getInstance().getSelectedSite().getOption().getLoginUrl();
        if (loginUrl == null) {
            return;
        }
        LoginRequestParameter param = LoginRequestParameter.logoutParameter(mCurrentAccount.getUserId(), mCurrentAccount.getUserPassword());
        if (!param.validate()) {
            return;
        }
        mCurrentAccount = null;
        mClient.post(loginUrl, param.getEncryptedParameter(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {

            }
        });
    }

    public boolean hasCurrentSitePermission() {
        Site site = SiteManager.getInstance().getSelectedSite();
        // True only when an account exists, a site is selected, the account belongs to that site
        // and the account reports itself valid.
        return (mCurrentAccount != null) && (site != null) && (mCurrentAccount.getSiteId().equals(site.getSiteId())) && (mCurrentAccount.valid());
    }
}
