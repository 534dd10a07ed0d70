/*
 * Drives one lecture's download from server approval to completion. The constructor builds a
 * BeatDownloadItem from the lecture and a random check id. prepareToDownload posts a start report,
 * and only a successful reply calls prepare on the downloader; the listener then starts it.
 * started and paused run a 300 ms poll that broadcasts progress and sends progress reports at most
 * every five seconds. On completion the task updates the database, sends one finish report,
 * releases the downloader and asks DownloadManager to run the next queued task. Other classes read
 * the state through downloading(), downloadCompleted() and hasError().
 */
package net.zenritra.beatplayer.download.task;

import android.app.Activity;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvevel.lib.log.KLog;

import java.io.File;
import java.util.UUID;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.BeatDownloadItem;
import net.zenritra.beatplayer.BeatItem;
import net.zenritra.beatplayer.BeatDownloader;
import net.zenritra.beatplayer.common.AnswersEvents;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.common.httpclient.BeatAsyncHttpClient;
import net.zenritra.beatplayer.download.DownloadManager;
import net.zenritra.beatplayer.download.model.DownloadProgressParameter;
import net.zenritra.beatplayer.download.model.DownloadResponseParameter;
import net.zenritra.beatplayer.error.ErrorLogManager;
import net.zenritra.beatplayer.error.ErrorMessageManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONObject;

public class DownloadTask {
    private Activity mContext;
    private Lecture mRelatedLecture;
    private BeatAsyncHttpClient mClient;
    /**
     * Six characters cut from a random UUID; for example, "3f2a9c1e-…" gives "3f2a9c". Sent with
     * the progress and end reports so the server can match them to one download.
     */
    private String mCheckId;

    private BeatDownloader mDownloader;
    private BeatDownloadItem mDownloadItem;
    private DateTime mLastProgressDate;
    private boolean mDownloading;
    /**
     * Generation counter for the progress poll; each scheduled poll remembers the value it was
     * posted with.
     */
    private int mProgressLoop;
    private boolean mDownloadCompleted;
    public boolean mDownloadNotAllowed = false;
    /**
     * Set before the finish report is posted, so a failed post is not retried.
     */
    private boolean mFinishLogSent = false;
    /**
     * Only error() assigns this after construction, and nothing in this class clears it.
     */
    private int mErrorCode = BeatItem.NOERROR;

    public static final String DOWNLOAD_COMPLETE_INTENT = "DOWNLOAD_COMPLETE_INTENT";
    public static final String DOWNLOAD_PROGRESS_INTENT = "DOWNLOAD_PROGRESS_INTENT";
    public static final String DOWNLOAD_ERROR_INTENT = "DOWNLOAD_ERROR_INTENT";
    public static final String DOWNLOAD_CANCEL_INTENT = "DOWNLOAD_CANCEL_INTENT";

    private BeatDownloader.Listener downloadListener = new BeatDownloader.Listener() {
        @Override
        public void preparing(BeatDownloader downloader) {

        }

        @Override
        public void queryOverwriteOrContinue(BeatDownloader downloader) {
            // Both overwrite queries are answered in code without asking the user; this one
            // continues via startContinue.
            DownloadTask.this.mDownloader.startContinue();
        }

        @Override
        public void queryOverwrite(BeatDownloader downloader) {
            DownloadTask.this.mDownloader.start();
        }

        @Override
        public void prepared(BeatDownloader downloader) {
            // The repeating poll starts from started().
            DownloadTask.this.mDownloader.start();
        }

        @Override
        public void started(BeatDownloader downloader) {
            mDownloading = true;
            mDownloadCompleted = false;
            // mDownloading is true here, so this call starts a repeating poll.
            updateDownloadProgress();
        }

        @Override
        public void paused(BeatDownloader downloader) {
            mDownloading = false;
            mDownloadCompleted = false;
            // With mDownloading false, this call broadcasts and reports once and schedules no
            // further poll.
            updateDownloadProgress();
        }

        @Override
        public void completed(BeatDownloader downloader) {
            boolean downloaded = mRelatedLecture.hasLocalFile();
            // The database flag follows whether the file actually exists on disk: 1 if present, 0
            // if not.
            BeatDBHelper.getInstance().toggleDownload(mRelatedLecture, downloaded?1:0);

            // sendFinish reads mDownloadItem.sizeDownloaded, and its flag keeps a second
            // completion from reporting twice.
            sendFinish();

            mDownloader.release();

            mDownloading = false;
            // A poll already posted still runs once more; it broadcasts progress, which reads 100
            // now, and stops because mDownloading is false.
            mDownloadCompleted = true;

            DownloadManager.getInstance().continueIfPendingTaskExist();
        }

        @Override
        public void cancelled(BeatDownloader downloader) {
            mDownloading = false;
            mDownloadCompleted = false;
        }

        @Override
        public void error(BeatDownloader downloader) {
            // The server log and the user-facing message go out only when the item carries an
            // error code; the download-error broadcast below is sent either way.
            if(mDownloadItem.error != BeatItem.NOERROR) {
                ErrorLogManager.sendError(mDownloadItem.SID(), mDownloadItem.UID(), mDownloadItem.error, mDownloadItem.errorMsg);
                String errorMessage = ErrorMessageManager.getErrorMessage(mDownloadItem.error);
                BeatBroadcastManager.sendErrorBroadcast(mContext, errorMessage);
            }

            mErrorCode = mDownloadItem.error;
            KLog.e("== ERROR " + mDownloadItem.error);
            mDownloading = false;
            mDownloadCompleted = false;

            BeatBroadcastManager.sendDownloadErrorBroadcast(mContext, mRelatedLecture);
        }
    };

    public Lecture getRelatedLecture() {
        return mRelatedLecture;
    }

    public boolean downloading() {
        return mDownloading;
    }

    public boolean downloadCompleted() {
        return mDownloadCompleted;
    }

    public DownloadTask(Activity context, Lecture lecture) {
        mContext = context;
        mDownloading = false;
        mDownloadCompleted = false;

        mDownloader = new BeatDownloader(context);
        mDownloader.setListener(downloadListener);

        mRelatedLecture = lecture;
        String userId = LoginManager.getInstance().getUserId();
        // A sample lecture downloaded with nobody logged in uses the UID "sample"; otherwise a
        // null user id is passed to the item as is.
        if(userId == null && lecture.isSample()) {
            userId = "sample";
        }

        try {
            String filePath = lecture.getLocalPath();

            mClient = new BeatAsyncHttpClient();
            mCheckId = String.valueOf(UUID.randomUUID().toString().subSequence(0, 6));
            mDownloadItem = new BeatDownloadItem();

            mDownloadItem.setMediaLocation(lecture.getDownloadUrl());
            mDownloadItem.setFileLocation(new File(filePath).getAbsolutePath());

            mDownloadItem.setUID(userId);

            mDownloadItem.setSID(lecture.getSiteId());

            // Additional informations here
            mDownloadItem.setMetadata("title", lecture.getLectureName());
            mDownloadItem.setMetadata("mediaID", lecture.getLectureId());
            mDownloadItem.setMetadata("courseID", lecture.getCourseId());
            // The lecture's full parameter JSON travels with the item as a string under
            // "lectureInfo".
            mDownloadItem.setMetadata("lectureInfo", lecture.getParameter().toString());

            mDownloader.setDownloadItem(mDownloadItem);
        } catch (Exception e) {
            // Any exception while building the item is recorded as an analytics event and
            // swallowed, so the task is still created.
            AnswersEvents.logWithCourseId("Empty UID");
            KLog.e(e);
        }
    }

    public boolean hasError() {
        return mErrorCode != BeatItem.NOERROR;
    }

    public boolean equalsLecture(Lecture lecture) {
        // Two tasks are for the same lecture when site, course and lecture ids all match; other
        // lecture fields are ignored.
        return mRelatedLecture.getSiteId().equals(lecture.getSiteId())
                && mRelatedLecture.getCourseId().equals(lecture.getCourseId())
                && mRelatedLecture.getLectureId().equals(lecture.getLectureId());
    }

    public void prepareToDownload() {
        // Counts as downloading from here on: every list fragment resumes the queue on a cancel or
        // error, and a second call must not ask for the same task again.
        mDownloading = true;
        // The start report carries progress 0.0 and checkId "0", not mCheckId.
        DownloadProgressParameter downloadProgressParameter
                = DownloadProgressParameter.getStartParameter(mRelatedLecture.getParameter());

        // The request is sent only when validate passes.
        if (downloadProgressParameter.validate()) {
            Site selectedSite = SiteManager.getInstance().getSelectedSite();
            String downloadUrl = selectedSite.getOption().getDownloadUrl();
            mClient.post(downloadUrl, downloadProgressParameter.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The reply body is encrypted; it is decrypted first and then parsed as
                        // JSON.
                        String decryptedData = STCryptor.decryptDataWithKey(responseBody);

                        JSONObject jsonResponse = new JSONObject(decryptedData);
                        DownloadResponseParameter downloadResponseParameter = new DownloadResponseParameter(jsonResponse);
                        if (downloadResponseParameter.success()) {
                            // Approval starts the chain prepare → prepared → start → started, and
                            // started begins the progress poll.
                            DownloadTask.this.mDownloader.prepare();
                        } else {
                            // A refusal marks the task, cancels it, moves the queue on and shows
                            // the server's message.
                            mDownloadNotAllowed = true;
                            cancelDownload();
                            // Drops this task and starts the next even when no list hears the cancel.
                            DownloadManager.getInstance().continueIfPendingTaskExist();
                            BeatBroadcastManager.sendErrorBroadcast(mContext, downloadResponseParameter.getErrorMessage());
                        }
                    } catch (Exception e) {
                        KLog.e(e);

                        // A decrypt or parse failure only cancels; unlike the refusal branch, it
                        // does not call continueIfPendingTaskExist itself.
                        cancelDownload();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A network or HTTP failure is handled the same way as a bad reply: the task
                    // is cancelled.
                    cancelDownload();
                }
            });
        }
    }

    public void cancelDownload() {
        // The cancel broadcast goes out on every call, even when the downloader is already gone.
        BeatBroadcastManager.sendDownloadCancelBroadcast(mContext, mRelatedLecture);

        mDownloading = false;
        mDownloadCompleted = false;

        if (mDownloader != null) {
            // cancel runs while the listener is still attached; the listener is detached before
            // release. Setting the field to null makes a repeat call skip this block.
            mDownloader.cancel();
            mDownloader.setListener(null);
            mDownloader.release();
            mDownloader = null;
        }
    }

    private void sendFinish() {
        if (mFinishLogSent) return;
        mFinishLogSent = true;

        // The end report sends the bytes written so far, with finished "true" and this task's
        // check id.
        DownloadProgressParameter downloadProgressParameter = DownloadProgressParameter.getEndParameter(
                mRelatedLecture.getParameter(), mDownloadItem.sizeDownloaded, mCheckId);

        if (downloadProgressParameter.validate()) {
            Site selectedSite = SiteManager.getInstance().getSelectedSite();
            String downloadUrl = selectedSite.getOption().getDownloadUrl();
            mClient.post(downloadUrl, downloadProgressParameter.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The completion broadcast depends on the server accepting the report; on
                    // failure, listeners get no completion broadcast from here.
                    BeatBroadcastManager.sendDownloadCompleteBroadcast(mContext, mRelatedLecture);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    KLog.e("FAIL");
                }
            });
        }
    }

    public int downloadProgress() {
        // A completed task reports 100 regardless of the byte counters.
        if(mDownloadCompleted) return 100;
        double percent = 0.0;
        if(mDownloadItem.sizeOnServer > 0) {
            // For example, 3,000,000 of 12,000,000 bytes gives 0.25, so 25. The int cast
            // truncates, so 11,999,999 of 12,000,000 gives 99. A server size of 0 or less gives 0.
            percent = (double) mDownloadItem.sizeDownloaded / mDownloadItem.sizeOnServer;
        }
        return (int)(100.0 * percent);
    }

    private void sendProgressLog() {
        // The first call always sends. Later calls send only after at least five whole seconds, so
        // with the 300 ms poll about one call in seventeen sends.
        if(mLastProgressDate != null) {
            DateTime now = DateTime.now();
            Seconds seconds = Seconds.secondsBetween(mLastProgressDate, now);
            if(seconds.getSeconds() < 5) return;
        }
        // The time is stamped before the URL check below, so a skipped report still waits five
        // seconds before the next attempt.
        mLastProgressDate = DateTime.now();

        final DownloadProgressParameter downloadProgressParameter = DownloadProgressParameter.getProgressParameter(
                mRelatedLecture.getParameter(),
                mDownloadItem.sizeDownloaded, mCheckId);

        if (downloadProgressParameter.validate()) {
            // Unlike the start and end reports, this looks the site up in the database and drops
            // the report, with an analytics event, when no download URL is stored.
            Site site = BeatDBHelper.getInstance().getSite(SiteManager.getInstance().getSelectedSite().getSiteId());
            if(site == null ||  site.getOption() == null || site.getOption().getDownloadUrl() == null) {
                AnswersEvents.logWithSiteId("Null DownUrl");
                return;
            }

            String downloadUrl = site.getOption().getDownloadUrl();
            // The reply is ignored; a lost progress report is neither retried nor surfaced.
            mClient.post(downloadUrl, downloadProgressParameter.getEncryptedParameter(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
    }

    /**
     * Reposts itself every 300 ms while mDownloading is true; only the latest posted poll runs, so
     * a pause and resume leave one loop. new Handler() binds to the calling thread's Looper, so
     * this must run on a thread that has one.
     */
    private void updateDownloadProgress() {
        // Progress is broadcast on every call, including the last one after a pause or completion.
        BeatBroadcastManager.sendDownloadProgressBroadcast(mContext, mRelatedLecture);
        sendProgressLog();

        if(mDownloading) {
            // Example: a poll posted with loop 3 is pending, and started() calls in again, raising
            // the counter to 4. When the old poll fires, 3 ≠ 4, so it stops and only the new chain
            // goes on.
            final int loop = ++mProgressLoop;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loop == mProgressLoop) updateDownloadProgress();
                }
            }, 300);
        }
    }
}
