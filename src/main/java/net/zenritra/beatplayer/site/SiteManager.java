/*
 * Singleton that exposes the selected site held in the inherited mSelectedInfo and derives site
 * ids from it. deleteSite runs on the thread pool. For each cached account of the site it deletes
 * that account's local courses and polls until they report back. It then removes the site and its
 * login cache and reports success or failure on the main thread. checkAllLectureIsSample walks a
 * site's stored courses and lectures to see whether any lecture is not a sample.
 */
package net.zenritra.beatplayer.site;

import android.os.AsyncTask;

import com.selvevel.lib.log.KLog;

import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.course.model.CourseIdentity;
import net.zenritra.beatplayer.lecture.model.LectureIdentity;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.member.model.Account;
import net.zenritra.beatplayer.site.model.Site;

public class SiteManager extends CommonManager {
    private static final SiteManager instance = new SiteManager();
    public static SiteManager getInstance() { return instance; }

    public Site getSelectedSite() {
        // mSelectedInfo comes from CommonManager; anything other than a Site counts as no
        // selection.
        return mSelectedInfo instanceof Site ? (Site)mSelectedInfo : null;
    }

    public static String currentSiteId() {
        return SiteManager.getInstance().getSelectedSite() != null ?
                SiteManager.getInstance().getSelectedSite().getSiteId() :
                null;
    }
    /**
     * Example: with no selected site and a last parsed site id "abc", this returns "*abc"; with
     * neither, it returns "empty_sid". The star separates URL-derived ids from selected ones.
     */
    public static String currentSiteIdForAnswersEvents() {
        String sid = SiteManager.currentSiteId();
        if (sid == null) {
            sid = URLParser.getInstance().lastQuerySiteId;
            if (sid != null) {
                sid = "*" + sid;
            } else {
                sid = "empty_sid";
            }
        }
        return sid;
    }

    /**
     * Shared by the background task and the course-deletion callbacks, and reset at the start of
     * every deleteSite call.
     */
    private int mSuccessCount = 0;
    private int mFailCount = 0;
    private boolean mDeleteSiteSuccess = true;

    public void deleteSite(final String targetId, final SimpleManagerCallback callback) {
        mDeleteSiteSuccess = true;
        mSuccessCount = 0;
        mFailCount = 0;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    List<Account> idList = BeatDBHelper.getInstance().cachedLogin(targetId, false);
                    if (idList != null && idList.size() > 0) {
                        for (Account account : idList) {
                            // Each account becomes current before its courses are deleted;
                            // onPostExecute sets it back to null.
                            LoginManager.getInstance().setCurrentAccount(account);

                            List<Course> localCourseList = BeatDBHelper.getInstance().
                                    getCourseList(targetId, account.getUserId());
                            if (localCourseList != null && localCourseList.size() > 0) {
                                // The baseline makes the wait count only this account's results.
                                // Example: the first account finished 3 courses, so doneBefore is
                                // 3; a second account with 2 courses waits until the total reaches
                                // 5.
                                int doneBefore = mSuccessCount + mFailCount;
                                for (Course course : localCourseList) {
                                    CourseManager.getInstance().deleteCourseSync(course.getCourseId(),
                                            new SimpleManagerCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    KLog.e("OK");
                                                    mSuccessCount++;
                                                }

                                                @Override
                                                public void onFail() {
                                                    KLog.e("FAIL");
                                                    mFailCount++;
                                                }
                                            });
                                }

                                // wait up to about 10 seconds for this account's course deletions to report back
                                int cnt = 0;
                                // Polls every 500 ms and gives up after 21 sleeps, about 10.5
                                // seconds, adding one failure so that the whole deletion reports
                                // failure.
                                while (mSuccessCount + mFailCount - doneBefore < localCourseList.size()) {
                                    Thread.sleep(500);
                                    cnt++;
                                    if (cnt > 20) {
                                        mFailCount++;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The outcome depends only on failures, yet the site row and login cache below
                    // are deleted either way; a failure only skips the site list reload.
                    if (mFailCount == 0) {
                        mDeleteSiteSuccess = true;
                    } else {
                        mDeleteSiteSuccess = false;
                    }

                    BeatDBHelper.getInstance().deleteSite(targetId);
                    BeatDBHelper.getInstance().deleteLoginCache(targetId);

                    if (mFailCount == 0) {
                        BeatDBHelper.getInstance().loadSiteList();
                    }
                } catch (Exception ex) {
                    KLog.e(ex);
                    // Any exception, including an interrupted sleep, reports failure, and the
                    // remaining accounts and the deletes after the throw are skipped.
                    mDeleteSiteSuccess = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread, so the callback can touch views; the current account is
                // cleared whatever the outcome.
                LoginManager.getInstance().setCurrentAccount(null);

                if (mDeleteSiteSuccess) {
                    callback.onSuccess();
                } else {
                    callback.onFail();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean checkAllLectureIsSample(Site site) {
        // A null argument means the currently selected site.
        Site site1 = site == null ? getSelectedSite() : site;

        List<CourseIdentity> courseList = BeatDBHelper.getInstance().loadCourseIdList(site1.getSiteId());
        boolean allSample = true;
        for (CourseIdentity course : courseList) {
            List<LectureIdentity> list =
                    BeatDBHelper.getInstance().getLectureIdentityListOf(course.getSiteId(), course.getCourseId());
            for (LectureIdentity l : list) {
                if (l.isSample() == false) {
                    allSample = false;
                    break;
                }
            }
        }

        // True when no stored lecture is a non-sample, including when the site has no courses or
        // lectures; the inner break leaves only the current course's loop, so the outer loop keeps
        // running but the result stays false.
        return allSample;
    }
}
