/*
 * Hosts the main screen, where the site list, course list and lecture list fragments replace one
 * another in the main_content container, and turns opened links into playback or downloads. A link
 * URI arriving in onResume or onNewIntent is parsed by the shared URLParser and handed to a
 * background UrlParsingTask. When the parsing-complete broadcast arrives, the parsed ids are
 * resolved through BeatDBHelper, a cached account is logged in when needed, and the linkType value
 * selects sendPlayLog or download. Fragment taps arrive through the three listener interfaces and
 * end in launchPlayer, which validates the account, sends a prepare log and opens the splash
 * screen. URLParser state, the selections held by the site, course and lecture managers, and the
 * inherited mSuppressResetCache flag are shared across these paths, so the parser must keep its
 * ids until the last receiver or callback that reads them has run.
 */
package net.zenritra.beatplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.List;

import net.zenritra.beatplayer.common.AnswersEvents;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CustomActionBarActivity;
import net.zenritra.beatplayer.common.NetworkUtil;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.course.CourseListFragment;
import net.zenritra.beatplayer.course.CourseListFragment_;
import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.download.DownloadManager;
import net.zenritra.beatplayer.lecture.LectureListFragment;
import net.zenritra.beatplayer.lecture.LectureListFragment_;
import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginActivity;
import net.zenritra.beatplayer.member.LoginActivity_;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.member.model.Account;
import net.zenritra.beatplayer.player.PlaybackManager;
import net.zenritra.beatplayer.player.SplashActivity_;
import net.zenritra.beatplayer.setting.SettingActivity;
import net.zenritra.beatplayer.site.SiteListFragment;
import net.zenritra.beatplayer.site.SiteListFragment_;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;
import net.zenritra.beatplayer.task.UrlParsingTask;
import net.zenritra.beatplayer.theme.ThemeManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The underscore classes used below, such as LoginActivity_ and the fragment classes, are the
 * AndroidAnnotations counterparts of the annotated classes; those are what get instantiated so
 * their layouts and injected views are set up.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends CustomActionBarActivity implements SiteListFragment.OnSiteListInteractionListener,
                                            CourseListFragment.OnCourseListInteractionListener,
                                            LectureListFragment.OnLectureListInteractionListener {
    /**
     * Injected from the same main_content id that every fragment transaction here targets; the
     * transactions use the id directly, not this field.
     */
    @ViewById(R.id.main_content)
    LinearLayout mMainContainer;

    /**
     * Holds the last warning dialog built in onLectureSelected; each new alert replaces the
     * reference, and the dialog is not cancelable, so only its confirm button dismisses it.
     */
    private SweetAlertDialog mAlert;

    /**
     * 다운로드 완료 리시버
     */
    private final BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        // Plays the linked lecture after a downloadPlay download finishes. download() leaves
        // URLParser unreset only in that case, so all three parsed ids still being present is what
        // allows playback here; a completion broadcast arriving after the parser was reset does
        // nothing. The selected lecture stored by the parsing receiver is launched with a prepare
        // log.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (URLParser.getInstance().lastQuerySiteId != null &&
                    URLParser.getInstance().lastQueryCourseId != null &&
                    URLParser.getInstance().lastQueryLectureId != null &&
                    LectureManager.getInstance().getSelectedLecture() != null) {

                launchPlayer(LectureManager.getInstance().getSelectedLecture());
            }
        }
    };

    /**
     * 파싱결과 받기 리시버
     */
    private final BroadcastReceiver mParsingReceiver = new BroadcastReceiver() {
        // Runs whenever URL_PARSING_DID_COMPLETE_INTENT is broadcast, including the rebroadcast
        // from onActivityResult after a login. Each parsed id is looked up and stored as the
        // selected site, course and lecture before the null check, so a partial match still
        // overwrites the managers' selections while nothing else happens. With permission or a
        // sample lecture the link is dispatched at once; otherwise a cached login is tried first
        // and the same dispatch repeats on success.
        @Override
        public void onReceive(Context context, Intent intent) {
            String siteId = URLParser.getInstance().lastQuerySiteId;
            String courseId = URLParser.getInstance().lastQueryCourseId;
            String lectureId = URLParser.getInstance().lastQueryLectureId;
            String userId = URLParser.getInstance().lastQueryUserId;

            Site site = BeatDBHelper.getInstance().getSite(siteId);
            SiteManager.getInstance().setSelectedInfo(site);

            Course course = BeatDBHelper.getInstance().getCourse(siteId, courseId, userId);
            CourseManager.getInstance().setSelectedInfo(course);

            Lecture lecture = BeatDBHelper.getInstance().getLecture(siteId, courseId, lectureId, userId);
            LectureManager.getInstance().setSelectedInfo(lecture);

            if (site == null || course == null || lecture == null) {
                return;
            }

            if (LoginManager.getInstance().hasCurrentSitePermission() || lecture.isSample()) {
                String typeStr = URLParser.getInstance().getString("linkType");
                // Both "download" and "downloadPlay" go to download(), which reads linkType again
                // to decide whether the lecture plays once downloaded; any other or missing value
                // does nothing.
                if ("stream".equals(typeStr)) {
                    sendPlayLog();
                } else if ("download".equals(typeStr)) {
                    download();
                } else if ("downloadPlay".equals(typeStr)) {
                    download();
                }
            } else {
                // Without permission, the number of cached logins for the site picks the path:
                // exactly one tries that account, more than one tries only when the
                // ignore-multi-account flag is set, and zero, or several with the flag off, open
                // the login screen.
                long count = BeatDBHelper.getInstance().cachedLoginCount(site.getSiteId());
                if (count == 1) {
                    List<Account> accountList = BeatDBHelper.getInstance().cachedLogin(site.getSiteId(), true);

                    // If this list does not hold exactly one account, no login is tried and no
                    // screen is shown.
                    if (accountList.size() == 1) {
                        Account cachedAccount;
                        // A user id in the link selects that user's cached account, which may be
                        // absent and then leads to the login screen; without a user id the single
                        // cached account is used.
                        if (URLParser.getInstance().lastQueryUserId != null) {
                            userId = URLParser.getInstance().lastQueryUserId;
                            cachedAccount = LoginManager.getInstance().getCachedAccount(site.getSiteId(), userId);
                        } else {
                            cachedAccount = accountList.get(0);
                        }

                        if (cachedAccount != null) {
                            LoginManager.getInstance().login(MainActivity.this, cachedAccount.getUserId(), cachedAccount.getUserPassword(), new LoginManager.LoginResultCallback() {
                                @Override
                                public void onSuccess() {
                                    // The Handler binds to the looper of the thread running the
                                    // callback, so the dispatch runs as a separate message after
                                    // the login callback returns; that thread must have a looper.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String typeStr = URLParser.getInstance().getString("linkType");
                                            if (typeStr != null) {
                                                if (typeStr.equals("stream")) {
                                                    sendPlayLog();
                                                } else if (typeStr.equals("download")) {
                                                    download();
                                                } else if (typeStr.equals("downloadPlay")) {
                                                    download();
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFail() {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            goToLogin();
                                        }
                                    });
                                }
                            });
                        } else {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    goToLogin();
                                }
                            });
                        }
                    }
                } else if (count > 1 && LoginManager.getInstance().getIgnoreCachedMultiAccount()) {
                    // The account is looked up by site and the link's user id together; when none
                    // comes back the login screen opens.
                    Account cachedAccount = BeatDBHelper.getInstance().cachedLogin(siteId, userId, true);

                    if (cachedAccount != null) {
                        LoginManager.getInstance().login(MainActivity.this, cachedAccount.getUserId(), cachedAccount.getUserPassword(), new LoginManager.LoginResultCallback() {
                            @Override
                            public void onSuccess() {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // start play
                                        String typeStr = URLParser.getInstance().getString("linkType");
                                        if ("stream".equals(typeStr)) {
                                            sendPlayLog();
                                        } else if ("download".equals(typeStr)) {
                                            download();
                                        } else if ("downloadPlay".equals(typeStr)) {
                                            download();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        goToLogin();
                                    }
                                });
                            }
                        });
                    } else {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                goToLogin();
                            }
                        });
                    }
                } else {
                    // Reached with no cached login, or with several while the ignore flag is off;
                    // unlike the branches above, the login screen opens immediately instead of
                    // through a posted message.
                    goToLogin();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup always begins at the site list, and the download manager gets this activity as
        // its context before any download can start from a link.
        super.onCreate(savedInstanceState);

        resetFragment();

        DownloadManager.getInstance().setContext(this);

        // On the first load the loader is hidden 10 ms later, after the current message finishes,
        // and the inherited flag is cleared.
        if (mFirstLoad) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoader();

                    mFirstLoad = false;
                }
            }, 10);
        }

        // Both receivers stay registered until onDestroy, so they also fire while the activity is
        // paused or stopped behind the player or the login screen.
        BeatBroadcastManager.register(this, "DOWNLOAD_COMPLETE_INTENT", mDownloadCompleteReceiver);
        BeatBroadcastManager.register(this, "URL_PARSING_DID_COMPLETE_INTENT", mParsingReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a link opened while the activity already exists. Unlike onResume, it first
        // returns to the site list, leaves search mode and shows the loader before the parsing
        // task starts. Because setIntent is not called, getIntent() in onResume keeps returning
        // the launch intent, so onResume never sees this link's data.
        super.onNewIntent(intent);

        Uri data = intent.getData();
        if (data != null) {
            resetFragment();
            endSearchMode();

            // parse returns false for a URI it cannot use; the screen then stays reset and no task
            // is started.
            if (URLParser.getInstance().parse(data)) {
                showLoader();

                UrlParsingTask task = new UrlParsingTask(MainActivity.this, URLParser.getInstance().lastQuerySiteId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Handles the URI the activity was launched with. The data is cleared after the first
        // attempt, whether or not parsing succeeded, so returning from the player or the login
        // screen does not start the same link again.
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                KLog.e(data.toString());

                if (URLParser.getInstance().parse(data)) {
                    UrlParsingTask task = new UrlParsingTask(MainActivity.this,
                            URLParser.getInstance().lastQuerySiteId);

                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                intent.setData(null);
            }
        }

        // The playback manager is pointed at this activity on every resume, replacing whatever
        // context it held.
        PlaybackManager.getInstance().mContext = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Caches are dropped only when the activity is left without in-app navigation. Every
        // selection or login request sets the flag, and only a successful login result clears it
        // again.
        if (!mSuppressResetCache) {
            BeatDBHelper.getInstance().resetCourseCache();
            BeatDBHelper.getInstance().resetLectureCache();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fixed entry keeps the saved bundle from being empty; nothing in this class reads it
        // back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A logout from the settings screen forces a reload of the site list; the login screen is
        // started by onSiteSelected and onLoginRequested.
        if (requestCode == SettingActivity.REQUEST_CODE) {
            if (resultCode == SettingActivity.RESPONSE_CODE_LOGOUT) {
                resetFragment();  // 강제 새로고침
            }
        } else if (requestCode == LoginActivity.REQUEST_CODE) {    // 로그인 화면에서 돌아오면
            // Search mode ends on every return from the login screen, successful or not; only a
            // successful login clears the cache-suppression flag and continues.
            endSearchMode();

            if (resultCode == LoginActivity.RESPONSE_CODE_LOGIN_SUCCESS) {
                mSuppressResetCache = false;
                // After 300 ms, a pending link whose three parsed ids survived is handled again by
                // rebroadcasting the parsing result, so the receiver now sees the logged-in state;
                // otherwise the site selection is retried, which checks permission again and may
                // reopen the login screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (URLParser.getInstance().lastQuerySiteId != null &&
                                URLParser.getInstance().lastQueryCourseId != null &&
                                URLParser.getInstance().lastQueryLectureId != null) {

                            // URL로 요청된 강의가 있으면 파싱 완료 처리를 다시 수행한다.
                            BeatBroadcastManager.send(MainActivity.this, "URL_PARSING_DID_COMPLETE_INTENT");

                        } else {
                            onSiteSelected();    // 사이트 목록에서 선택된 강좌의 목록을 보여준다.
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Sizes database reads to about one screen of 80 dp rows, measured along the longer side of
     * the display and capped at 14. For example, at density 2.0 a row is 160 px, so a 1080 x 1920
     * display gives 1920 / 160 = 12; at density 1.0 an 800 x 1280 display gives 1280 / 80 = 16,
     * capped to 14. The static value changes only 500 ms after views are injected, so earlier
     * reads use whatever it already held, and below API 14 it never changes.
     */
    @AfterViews
    public void updateFetchCount() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // DB 에서 요청해서 가져오는 데이터의 개수를 조정 (ListView에 한 화면에 나타나는 셀의 개수 기준)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
                            .getDisplayMetrics());

                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;

                    // DB Read 에서 한번에 가져오는 데이터의 개수를 제한합니다 (최대 14개)
                    BeatDBHelper.FETCH_COUNT = Math.min(Math.max(width, height) / cellHeight, 14);
                    KLog.e("FETCH COUNT" + BeatDBHelper.FETCH_COUNT);
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are removed in one call, matching the two registrations in onCreate.
        BeatBroadcastManager.unregister(this, new BroadcastReceiver[]{ mDownloadCompleteReceiver, mParsingReceiver });
    }

    /**
     * 최초 화면(사이트 목록)으로 돌아간다.
     */
    private void resetFragment() {
        // Returns the container to a fresh site list with an empty back stack. popBackStack only
        // queues a pop, so the count the loop reads does not drop while it runs and one pop is
        // queued per entry; with three entries, three pops are queued ahead of the replace. The
        // replace is not added to the back stack, making the site list the root, and
        // commitAllowingStateLoss lets this run from receivers and callbacks after state has been
        // saved.
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        }

        Fragment fragment = new SiteListFragment_();			// 사용자 선택을 위한 fragment.
        fm.beginTransaction().replace(R.id.main_content, fragment, "tag").commitAllowingStateLoss();
    }

    /**
     * 선택된 강좌의 강의 리스트 화면까지 바로 이동한다. (URL로 앱이 실행되었을 때 사용된다.)
     * 강좌선택 -> 강의 리스트
     */
    private void jumpToLectureList() {
        // Clears the back stack the same way as resetFragment, then pushes the course list and the
        // lecture list as two entries, so Back from the lecture list shows the course list and
        // then the container's earlier content. It runs after a link is handled, whether the
        // lecture played or downloads started.
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        }

        Fragment fragment = new CourseListFragment_();
        fm.beginTransaction().replace(R.id.main_content, fragment, "tag").addToBackStack(null).commitAllowingStateLoss();

        mCurrentFragment = new LectureListFragment_();
        fm.beginTransaction().replace(R.id.main_content, mCurrentFragment, "tag").addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * 재생 로그를 먼저 보낸 후 플레이어를 실행한다.
     */
    private void sendPlayLog() {
        // Streams the linked lecture: both the lecture and the playlist come from the parsing
        // result, and the prepare log is sent before anything opens. On success the lecture list
        // is placed beneath the player, and launchPlayer gets false because the log was already
        // sent; the parser is reset on both outcomes, so a failed log ends the link with nothing
        // shown.
        final Lecture lecture =  BeatDBHelper.getInstance().getLectureFromParsingResult();
        PlaybackManager.getInstance().composePlayListFromParsingResult();
        PlaybackManager.getInstance().sendPrepareLog(lecture, new PlaybackManager.LogCompletionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jumpToLectureList();

                        launchPlayer(lecture, false);
                    }
                });
                // This reset can run before the posted runnable; launchPlayer does not read
                // URLParser, so the order between them does not matter here.
                URLParser.getInstance().reset();
            }

            @Override
            public void onFail() {
                URLParser.getInstance().reset();
            }
        });
    }

    /**
     * 다운로드 처리
     */
    private void download() {
        // Matches each lecture of the linked course against the ids in the parser's download list.
        // A matched lecture with a local file is played instead of downloaded, but only when it is
        // the single requested id; a matched lecture without a local file is queued for download
        // when it has a local path. Afterwards the lecture list is shown.
        String targetSiteId = URLParser.getInstance().lastQuerySiteId;
        String targetCourseId = URLParser.getInstance().lastQueryCourseId;
        String userId = URLParser.getInstance().lastQueryUserId;

        List<Lecture> lectureList = BeatDBHelper.getInstance().getLectureListOf(targetSiteId, targetCourseId, userId);
        // With no lecture list the method returns before the reset below, so the parsed ids stay
        // in place.
        if (lectureList == null) {
            return;
        }
        boolean playWhenDownloaded = false;

        for (final Lecture lecture : lectureList) {
            for (String lectureId : URLParser.getInstance().mDownloadLectureList) {
                // The event is recorded once for each requested id compared with that lecture, so
                // a lecture without an id and three requested ids logs it three times.
                if (lecture.getLectureId() == null) {
                    AnswersEvents.logWithCourseId("Null LectureId");
                }

                if (lecture.getLectureId() != null &&
                        lecture.getLectureId().equals(lectureId)) {

                    if (lecture.hasLocalFile()) {    // 목록에서 파일을 찾아서 다운로드 되어 있으면 재생만 한다.
                        if (URLParser.getInstance().mDownloadLectureList.size() == 1) {    // 다중 다운로드가 아니면
                            // A single sample link whose file is stored only prepares the playlist
                            // and stops comparing this lecture; nothing is launched from here.
                            if (URLParser.getInstance().getString("payId").equals("sample")) {
                                PlaybackManager.getInstance().composePlaylist(lecture);

                                break;
                            }

                            // sendPlayLog builds its lecture and playlist synchronously, before
                            // the reset after the loop.
                            sendPlayLog();
                        }

                    } else {
                        String path = lecture.getLocalPath();
                        if (path != null) {
                            // For a downloadPlay link naming one lecture not yet stored, the
                            // download is queued, playWhenDownloaded becomes true and the parser
                            // keeps its ids for the completion receiver; with two requested ids it
                            // stays false and the parser is reset.
                            DownloadManager.getInstance().startNewTask(lecture);
                            // A single downloadPlay lecture plays once its download completes.
                            playWhenDownloaded = URLParser.getInstance().mDownloadLectureList.size() == 1
                                    && "downloadPlay".equals(URLParser.getInstance().getString("linkType"));
                        }
                    }

                    // Once a requested id matches, the remaining ids are not compared with this
                    // lecture.
                    break;
                }
            }
        }

        // The parser is reset only after every requested id has been checked, unless the lecture
        // plays when downloaded: the download-complete receiver reads its ids.
        if (!playWhenDownloaded)
            URLParser.getInstance().reset();

        // The lecture list is shown on the UI thread whatever was matched, including when nothing
        // matched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                jumpToLectureList();
            }
        });
    }

    /**
     * Goes through onLoginRequested, so the cache-suppression flag is set just as when a fragment
     * asks for a login.
     */
    private void goToLogin() {
        onLoginRequested();
    }

    /**
     * Opens the chosen site: without permission, and unless every lecture is a sample, the login
     * screen opens and onActivityResult retries this method after a successful login; otherwise
     * the theme is refreshed and the course list is pushed onto the back stack. The flag is set
     * first because onPause runs as soon as the login screen opens and would otherwise drop the
     * caches.
     */
    @Override
    public void onSiteSelected() {
        mCurrentFragment = null;             // 사이트를 새로 정하면 이전상태를 남겨두는 의미가 없다

        mSuppressResetCache = true;

        if (!LoginManager.getInstance().hasCurrentSitePermission() &&
                !SiteManager.getInstance().checkAllLectureIsSample(null)) {
            Intent intent = new Intent(this, LoginActivity_.class);
            startActivityForResult(intent, LoginActivity.REQUEST_CODE);
        } else {
            ThemeManager.update();

            mCurrentFragment = new CourseListFragment_();

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.main_content, mCurrentFragment, "tag").addToBackStack(null).commit();
        }
    }

    @Override
    public void onLoginRequested() {
        mSuppressResetCache = true;

        Intent intent = new Intent(this, LoginActivity_.class);
        startActivityForResult(intent, LoginActivity.REQUEST_CODE);
    }

    @Override
    public void onCourseSelected() {
        // Pushes the lecture list for the selected course. An open search bar is closed here by
        // restoring the default container, clearing the keyword and hiding the keyboard.
        mSuppressResetCache = true;

        /**
         * 새로운 강좌를 선택하면 SearchMode가 해제됨
         */
        if (mSearchContainer.getVisibility() == View.VISIBLE) {
            mDefaultContainer.setVisibility(View.VISIBLE);
            mSearchContainer.setVisibility(View.INVISIBLE);
            mSearchKeyword.setText("");
            mInput.hideSoftInputFromWindow(mSearchKeyword.getWindowToken(), 0);
        }

        mCurrentFragment = new LectureListFragment_();

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.main_content, mCurrentFragment, "tag").addToBackStack(null).commit();
    }

    /**
     * Checks run in order: a lecture already queued for download is ignored, one without
     * permission is only logged, and a sample plays at once without any network check. A
     * non-sample lecture without a local file is refused when the site does not stream or its
     * stream URL is blank; for example "  " trims to length zero. Everything else waits for the
     * network status.
     */
    @Override
    public void onLectureSelected(final Lecture lecture) {
        mSuppressResetCache = true;

        if (DownloadManager.getInstance().isInDownloadQueue(lecture)) {
            return;
        }

        if (!hasPermission(lecture)) {
            KLog.e("권한 없음");
            return;
        }

        final Site site = SiteManager.getInstance().getSelectedSite();

        if (lecture.isSample()) {
            launchPlayer(lecture);
        } else {
            if (!lecture.hasLocalFile() && !site.getOption().streamingSupported()) {
                showWarningAlert(getString(R.string.error_streaming_not_supported));
            } else if (!lecture.hasLocalFile() &&
                    (lecture.getStreamUrl() == null || lecture.getStreamUrl().trim().length() == 0)) {
                showErrorAlert(getString(R.string.error_streaming_url_not_exist));
            } else {
                NetworkUtil.monitorNetworkStatus(this, new NetworkUtil.NetworkStatusNotifyListener() {
                    @Override
                    public void wifiConnected() {
                        launchPlayer(lecture);
                    }

                    @Override
                    public void mobileNetworkConnected() {
                        // Cellular playback is allowed when the setting was never stored, and the
                        // block applies only to lectures that would stream; a stored file still
                        // plays.
                        boolean enableCellular = KKeyValueStore.getBoolean("enableCellular", true);

                        if (!enableCellular && !lecture.hasLocalFile()) {
                            mAlert = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.alert_title_notification))
                                    .setContentText(getString(R.string.alert_msg_use_cellular_network))
                                    .setConfirmText(getString(R.string.confirm))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    });
                            mAlert.setCancelable(false);
                            mAlert.show();
                        } else {
                            launchPlayer(lecture);
                        }
                    }

                    @Override
                    public void networkFailed() {
                        // Offline, only a stored file can play, and only on sites that allow
                        // offline playback.
                        if (lecture.hasLocalFile()) {
                            if (site.offlinePlaybackSupported()) {
                                launchPlayer(lecture);
                            } else {
                                mAlert = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getString(R.string.alert_title_notification))
                                        .setContentText(getString(R.string.error_offline_not_supported))
                                        .setConfirmText(getString(R.string.confirm))
                                        .showCancelButton(false)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                            }
                                        });
                                mAlert.setCancelable(false);
                                mAlert.show();
                            }
                        } else {
                            showWarningAlert(getString(R.string.error_check_connection));
                        }
                    }
                });
            }
        }
    }

    /**
     * 강의가 플레이 가능한지 검사한다.
     */
    private boolean hasPermission(Lecture lecture) {
        // Applies the same rule as the parsing receiver: site permission from the login manager,
        // or a sample lecture.
        boolean isSample = lecture.isSample();

        return LoginManager.getInstance().hasCurrentSitePermission() || isSample;
    }

    /**
     * Launches with the prepare log sent, as taps and completed downloads need.
     */
    private void launchPlayer(Lecture lecture) {
        launchPlayer(lecture, true);
    }

    /**
     * Player 실행
     */
    private void launchPlayer(final Lecture lecture, final boolean sendPrepareLog) {
        // Samples skip account validation and the prepare log: their playlist is built and the
        // splash screen opens on the UI thread. Other lectures are validated first, and nothing
        // happens if validation fails. With sendPrepareLog set, playback needs a connection or
        // offline support, the playlist is built from this lecture and the splash screen opens
        // only after the log succeeds; without it, as sendPlayLog calls it, the playlist already
        // built there is kept and the splash screen opens at once.
        if (lecture.isSample()) {
            PlaybackManager.getInstance().composePlaylist(lecture);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, SplashActivity_.class);
                    startActivity(intent);
                    endSearchMode();
                }
            });
        } else {
            LoginManager.getInstance().validateAccount(this, new LoginManager.LoginResultCallback() {
                @Override
                public void onSuccess() {
                    if (sendPrepareLog) {
                        Site site = SiteManager.getInstance().getSelectedSite();
                        // This check also applies to lectures with a local file, so playing a
                        // stored file without a connection still depends on the site's offline
                        // option.
                        if (NetworkUtil.hasNetworkConnection(MainActivity.this) || site.offlinePlaybackSupported()) {
                            PlaybackManager.getInstance().composePlaylist(lecture);
                            PlaybackManager.getInstance().sendPrepareLog(lecture, new PlaybackManager.LogCompletionCallback() {
                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(MainActivity.this, SplashActivity_.class);
                                            startActivity(intent);
                                            endSearchMode();
                                        }
                                    });
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                        } else {
                            showErrorAlert(getString(R.string.error_offline_not_supported));
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainActivity.this, SplashActivity_.class);
                                startActivity(intent);
                                endSearchMode();
                            }
                        });
                    }
                }

                @Override
                public void onFail() {

                }
            });
        }
    }
}
