/*
 * Chains two encrypted POSTs whose handlers nest inside doInBackground and report through the
 * shared fields mResult and mProcessing. The first response becomes a Site, whose manager URL and
 * encryption method drive the second request. The second response is stored encrypted in the
 * database, and its icon and splash URLs start two downloads. Only a successful database upsert
 * sets mResult to true, and the failure handlers set it back to false. doInBackground returns
 * whatever mResult holds once the outer post call returns, and onPostExecute turns that value into
 * a broadcast.
 */
package net.zenritra.beatplayer.site.task;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.io.File;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonResponseParameter;
import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.common.FileManager;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatSyncHttpClient;
import net.zenritra.beatplayer.site.model.LMSOption;
import net.zenritra.beatplayer.site.model.LMSOptionRequestParameter;
import net.zenritra.beatplayer.site.model.Site;
import net.zenritra.beatplayer.site.model.SiteRequestParameter;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Two-step sync. It fetches site info from the CDN URL, then the option set from that site's
 * manager URL. It caches the options and downloads the icon and splash images. A false result
 * triggers an error broadcast, a true one SITE_SYNC_COMPLETE_INTENT.
 */
public class SiteSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Action name that is broadcast when the task's result is true.
     */
    public static final String SITE_SYNC_COMPLETE_INTENT = "SITE_SYNC_COMPLETE_INTENT";

    private Context mContext;
    private String mSiteId, mLMSDomain;
    /**
     * Carries both the CDN request and the manager request.
     */
    private BeatSyncHttpClient mHttpClient;
    /**
     * Created fresh for the icon download, only after the options have been stored.
     */
    private BeatSyncHttpClient mIconDownloadClient;
    private BeatSyncHttpClient mSplashDownloadClient;

    /**
     * Set true when doInBackground starts and back to false in the error handlers.
     */
    private boolean mProcessing;
    /**
     * Written from the nested handlers and returned by doInBackground.
     */
    private boolean mResult;

    public SiteSyncTask(Context context, String siteId) {
        mContext = context;
        mSiteId = siteId;
        // The LMS domain is looked up under the site id plus "_lms" (site id "abc" reads
        // "abc_lms") and is sent in both requests.
        mLMSDomain = KKeyValueStore.getString(siteId + "_lms");

        mProcessing = false;
        mResult = false;

        mHttpClient = new BeatSyncHttpClient();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        mProcessing = true;
        // Cleared at the start, so only the upsert in this run can make it true.
        mResult = false;

        try {
            SiteRequestParameter siteRequestParam = new SiteRequestParameter(mSiteId, mLMSDomain);
            // The site-info request goes to the fixed CDN address with AES-encrypted parameters,
            // and its response is decrypted with AES too, independent of the site's own method.
            mHttpClient.post(
                Constants.CDNUrlString, siteRequestParam.getAESEncryptedParameter(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Parse response
                            String decryptedData = STCryptor.decryptData(responseBody, STCryptor.EncryptionType.AES);
                            JSONObject jsonResponse = new JSONObject(decryptedData);
                            CommonResponseParameter responseParam;

                            responseParam = new CommonResponseParameter(jsonResponse);

                            if (responseParam.success()) {
                                // 1. Site 객체를 먼저 생성
                                final Site site = new Site(jsonResponse);

                                // Prepares the site's directory from the new Site before the
                                // option request and the downloads.
                                FileManager.createDirectoryIfNotExist(site);

                                // Request the LMS options from the manager URL
                                LMSOptionRequestParameter lmsOptionRequestParameter =
                                        new LMSOptionRequestParameter(site, SiteSyncTask.this.mLMSDomain);

                                String managerUrl = site.getManageUrl();
                                KLog.e(managerUrl);
                                // The second request goes to the manager URL from the first
                                // response, encrypted with the site's method through
                                // LMSOptionRequestParameter; site is final so the nested handlers
                                // can read it.
                                mHttpClient.post(
                                        managerUrl, lmsOptionRequestParameter.getEncryptedParameter(),
                                        new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                try {
                                                    // Parse response
                                                    String decryptedData = STCryptor.decryptData(responseBody, site.getEncryptMethod());
                                                    // Decrypted with the site's encryptMethod, which is
                                                    // "AES" when the site gave none.
                                                    JSONObject jsonResponse = new JSONObject(decryptedData);
                                                    CommonResponseParameter responseParam;

                                                    responseParam = new CommonResponseParameter(jsonResponse);

                                                    // A non-success response assigns nothing here, so
                                                    // mResult keeps the false it has held since the
                                                    // start.
                                                    if (responseParam.success()) {
                                                        LMSOption option = new LMSOption(jsonResponse);

                                                        // The full response, not just the filtered LMSOption
                                                        // fields, is cached, encrypted with the local cache
                                                        // type that Site(Cursor) uses to decrypt column 1.
                                                        String siteInfoEncrypted = STCryptor.encryptData(jsonResponse.toString(), Constants.LOCAL_CACHE_ENCRYPTION_TYPE);

                                                        // The only assignment that can make the task
                                                        // succeed; the image downloads after it never change
                                                        // the result.
                                                        mResult = BeatDBHelper.getInstance().upsertSite(siteInfoEncrypted.getBytes(), site, option);

                                                        // 3. Download Icon and Splash Image

                                                        mIconDownloadClient = new BeatSyncHttpClient();

                                                        // An icon failure is only logged and does not affect
                                                        // mResult.
                                                        mIconDownloadClient.get(
                                                                option.getIconDownloadUrl(),
                                                                new FileAsyncHttpResponseHandler(mContext) {

                                                                    @Override
                                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                                                        KLog.e("ICON DOWNLOAD ERROR");
                                                                    }

                                                                    @Override
                                                                    public void onSuccess(int i, Header[] headers, File file) {
                                                                        File iconName = FileManager.getSiteIconFile(site);

                                                                        // Moves the downloaded temporary file to the site
                                                                        // icon path; a false return from renameTo is only
                                                                        // logged.
                                                                        if(!file.renameTo(iconName)) {
                                                                            KLog.e("ICON DOWNLOAD ERROR");
                                                                        }
                                                                    }
                                                                }
                                                        );

                                                        mSplashDownloadClient = new BeatSyncHttpClient();

                                                        // The splash download follows the same pattern as
                                                        // the icon, independently of it.
                                                        mSplashDownloadClient.get(
                                                                option.getSplashDownloadUrl(),
                                                                new FileAsyncHttpResponseHandler(mContext) {

                                                                    @Override
                                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                                                        KLog.e("SPLASH DOWNLOAD ERROR");
                                                                    }

                                                                    @Override
                                                                    public void onSuccess(int i, Header[] headers, File file) {
                                                                        File splashName = FileManager.getSiteSplashFile(site);
                                                                        // Moves the downloaded file to the site splash path;
                                                                        // a failed rename is only logged.
                                                                        if(!file.renameTo(splashName)) {
                                                                            KLog.e("SPLASH DOWNLOAD ERROR");
                                                                        }
                                                                    }
                                                                }
                                                        );

                                                    }
                                                } catch (Exception e) {
                                                    // A decrypt, parse or store error clears both flags.
                                                    KLog.e(e);
                                                    mProcessing = false;
                                                    mResult = false;
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                // Transport failure of the manager request.
                                                mProcessing = false;
                                                mResult = false;
                                            }
                                        }
                                );
                            } else {
                                // The CDN reported failure, so the manager request is never sent.
                                mProcessing = false;
                                mResult = false;
                            }
                        } catch (Exception e) {
                            mProcessing = false;
                            mResult = false;
                            KLog.e(e);
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Transport failure of the CDN request.
                        mProcessing = false;
                        mResult = false;
                    }
                }
            );
        } catch (Exception e) {
            // An exception while building or sending the first request bypasses mResult and
            // returns false directly.
            KLog.e(e);
            mProcessing = false;
            return false;
        }

        // Holds false unless the upsert handler ran before the outer post returned.
        return mResult;
    }

    @Override
    protected void onPostExecute(final Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        if (!aBoolean) {
            // Uses the error_fetch_site string resource as the error message.
            BeatBroadcastManager.sendErrorBroadcast(mContext, R.string.error_fetch_site);
        } else {
            KLog.e("Site Sync 성공");
            BeatBroadcastManager.send(mContext, SITE_SYNC_COMPLETE_INTENT);
        }
    }
}
