/*
 * Shows a paged list of courses or lectures under three tabs (main, favorite, downloaded), loads
 * its rows through BeatDBHelper and keeps them in step with broadcasts. onResume finds the views,
 * restores the tab last stored in KKeyValueStore and calls switchMode. switchMode resets the
 * paging state, clears the adapter, stores the new tab, starts reloadMainList and animates the tab
 * indicator. reloadMainList loads a page on a background thread, then builds or refreshes the
 * adapter and the "read more" footer; onScroll calls it again near the end of the list. Search
 * swaps in adapters over the filtered lists and hides the tabs until endSearch restores both.
 */
package net.zenritra.beatplayer.common;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.util.List;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.course.CourseAdapter;
import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.download.DownloadManager;
import net.zenritra.beatplayer.lecture.LectureAdapter;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;
import net.zenritra.beatplayer.theme.ThemeManager;

/**
 * Registers as the list's scroll listener in onResume, so onScroll can trigger the next page load.
 */
public class CommonSectionFragment extends CommonFragment implements AbsListView.OnScrollListener {

    /**
     * Stays INVISIBLE from onResume until the first load's onPostExecute sets it VISIBLE, so an
     * empty or stale list is not shown first.
     */
    protected ListView mMainListView;
    /**
     * Holds a CourseAdapter only for the course main tab; every other tab/mode pair uses a
     * LectureAdapter, and the receivers and search code cast on that rule.
     */
    protected BaseAdapter mMainListAdapter;
    /**
     * Created once and reused as the list footer, a spinner shown while further pages may exist.
     */
    private ProgressBar mReadMoreProgress;
    /**
     * Number of rows already loaded for the current tab; passed to BeatDBHelper as the start of
     * the next page and advanced by each page's row count.
     */
    private int mMainListOffset = 0;
    /**
     * True while the last page came back full (at least BeatDBHelper.FETCH_COUNT rows), which
     * suggests more rows remain.
     */
    private boolean mHasMoreMainList = true;
    /**
     * Guards against overlapping loads; set before a load starts and cleared only in its
     * onPostExecute.
     */
    private boolean mReadMore = false;
    /**
     * Selects course or lecture data; default COURSE, and protected so it can be set from outside
     * this class.
     */
    protected int mFragmentMode = FragmentMode.COURSE;
    /**
     * Current tab; its values are also the indices stored under the LAST_*_TAB_INDEX keys.
     */
    protected int mListMode = ListMode.MAIN;

    private RelativeLayout mTabContainer;
    private LinearLayout mMainListContainer;
    private TextView mMainTextView;
    private LinearLayout mFavoriteListContainer;
    private TextView mFavoriteTextView;
    private LinearLayout mDownloadListContainer;
    private TextView mDownloadListTextView;
    /**
     * Bar under the selected tab text; updateSelectedMenuIndicator resizes and moves it.
     */
    private LinearLayout mSelectedMenuIndicator;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Redraws the matching lecture row when a lecture's favorite state changes, or drops it from
     * the favorite tab once it is unfavorited.
     */
    private final BroadcastReceiver mFavoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //update info on the list
            List<Lecture> updatedList = null;
            // Only a LectureAdapter holds lectures. In COURSE mode the main tab uses a
            // CourseAdapter, so the list stays null there and the cast is skipped.
            if(mMainListAdapter == null) {
                updatedList = null;
            } else {
                if(mFragmentMode == FragmentMode.LECTURE) {
                    updatedList = ((LectureAdapter)mMainListAdapter).getCurrentList();
                } else if(mFragmentMode == FragmentMode.COURSE) {
                    if(mListMode != ListMode.MAIN) {
                        updatedList = ((LectureAdapter)mMainListAdapter).getCurrentList();
                    }
                }
            }

            // No adapter yet, or a course list is showing: nothing to update.
            if(updatedList == null) {
                return;
            }
            // A lecture matches when its site, course and lecture ids all equal the intent extras;
            // only the first match is handled.
            for(int i=0;i<updatedList.size();i++) {
                Lecture thisLecture = updatedList.get(i);
                if (thisLecture.getSiteId().equals(intent.getStringExtra("siteId")) && thisLecture.getCourseId().equals(intent.getStringExtra("courseId")) && thisLecture.getLectureId().equals(intent.getStringExtra("lectureId"))) {
                    //if it is in favorite list and it is unfavorite, it will be deleted from favorite list
                    if (mListMode == ListMode.FAVORITE && !thisLecture.isFavorite()) {
                        ((LectureAdapter) mMainListAdapter).remove(thisLecture);
                        return;
                    }
                    // Converts the adapter position to a child index of the visible rows. Example:
                    // row 12 with first visible position 10 gives child 2; a negative result means
                    // the row is scrolled above the screen.
                    int indexToUpdate = i - mMainListView.getFirstVisiblePosition();
                    if(indexToUpdate >= 0) {
                        // Returns null when the row is below the visible children, and an
                        // offscreen row is then left as is.
                        View cellToUpdate = mMainListView.getChildAt(indexToUpdate);
                        if(cellToUpdate != null) {
                            LectureAdapter.updateCell((LectureAdapter) mMainListAdapter, thisLecture, cellToUpdate, indexToUpdate);
                        }
                    }
                    // Stops after the first match, since ids are expected to point to one row.
                    break;
                }
            }
        }
    };

    /**
     * Reacts to course or lecture sync completion broadcasts by calling onSyncComplete after a 300
     * ms delay on a Handler tied to the thread that received the broadcast.
     */
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSyncComplete();
                }
            }, 300);
        }
    };

    /**
     * Hook with an empty body, run after a sync completes; override it to reload or refresh.
     */
    protected void onSyncComplete() {
    }

    /**
     * Handles the six download broadcasts registered in onAttach. It moves the download queue on
     * after an error or cancel, then redraws the matching lecture row or removes it from the
     * download tab.
     */
    private final BroadcastReceiver mDownloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Filters the actions again, although only these six are registered for this receiver.
            if(intent.getAction().equals("DOWNLOAD_PROGRESS_INTENT") ||
                    intent.getAction().equals("DELETE_LOCAL_CACHE_INTENT") ||
                    intent.getAction().equals("NEW_DOWNLOAD_TASK_PUSHED_INTENT") ||
                    intent.getAction().equals("DOWNLOAD_COMPLETE_INTENT") ||
                    intent.getAction().equals("DOWNLOAD_ERROR_INTENT") ||
                    intent.getAction().equals("DOWNLOAD_CANCEL_INTENT")) {

                // On an error the failed task is cancelled and an error message shown, if there is
                // one; the queue then continues with any pending task either way.
                if (intent.getAction().equals("DOWNLOAD_ERROR_INTENT")) {
                    Lecture errorTask = DownloadManager.getInstance().getErrorTask();
                    if(errorTask != null) {
                        DownloadManager.getInstance().cancelDownload(errorTask);
                        showError(getString(R.string.error_cannot_download_file));
                    }
                    DownloadManager.getInstance().continueIfPendingTaskExist();
                }
                // A cancelled download also lets the next pending task start.
                if (intent.getAction().equals("DOWNLOAD_CANCEL_INTENT")) {
                    DownloadManager.getInstance().continueIfPendingTaskExist();
                }

                //update info on the list
                List<Lecture> updatedList = null;
                // Same adapter selection as the favorite receiver: course main lists hold no
                // lectures and are skipped.
                if(mMainListAdapter == null) {
                    updatedList = null;
                } else {
                    if(mFragmentMode == FragmentMode.LECTURE) {
                        updatedList = ((LectureAdapter)mMainListAdapter).getCurrentList();
                    } else if(mFragmentMode == FragmentMode.COURSE) {
                        if(mListMode != ListMode.MAIN) {
                            updatedList = ((LectureAdapter)mMainListAdapter).getCurrentList();
                        }
                    }
                }

                if(updatedList == null) {
                    return;
                }
                for(int i=0;i<updatedList.size();i++) {
                    Lecture thisLecture = updatedList.get(i);
                    // A lecture matches on all three ids from the extras, so the same lecture id
                    // under another course or site is not touched.
                    if (thisLecture.getSiteId().equals(intent.getStringExtra("siteId")) && thisLecture.getCourseId().equals(intent.getStringExtra("courseId")) && thisLecture.getLectureId().equals(intent.getStringExtra("lectureId"))) {
                        //if it is in downloaded list and it is undownloaded, it will be deleted from downloaded list
                        if (intent.getAction().equals("DELETE_LOCAL_CACHE_INTENT") && mListMode == ListMode.DOWNLOAD && !thisLecture.hasLocalFile()) {
                            ((LectureAdapter) mMainListAdapter).remove(thisLecture);
                            return;
                        }
                        // Child index of the row among the visible views; e.g. position 7 with
                        // first visible 5 gives child 2.
                        int indexToUpdate = i - mMainListView.getFirstVisiblePosition();
                        if(indexToUpdate >= 0) {
                            View cellToUpdate = mMainListView.getChildAt(indexToUpdate);
                            if(cellToUpdate != null) {
                                LectureAdapter.updateCell((LectureAdapter) mMainListAdapter, thisLecture, cellToUpdate, i);
                            }
                        }
                        break;
                    }
                }
            }
        }
    };



    /*
    *	View
    */
    @Override
    public void onResume() {
        // The spinner is built only once, so the same view stays attached as the footer.
        super.onResume();
        // FILL_PARENT width and WRAP_CONTENT height let the spinner span the list row as a footer.
        if (mReadMoreProgress == null) {
            mReadMoreProgress = new ProgressBar(getActivity());
            mReadMoreProgress.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }

        // All view lookups depend on the fragment's layout; with no view, none of these fields are
        // set here.
        if (getView() != null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
            // Pull-to-refresh clears caches and reloads through refresh().
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            LinearLayout rootContainer = (LinearLayout) getView().findViewById(R.id.root);
            if(rootContainer != null) {
                // Layout changes are animated only on KITKAT and newer; older versions get no
                // LayoutTransition.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    rootContainer.setLayoutTransition(new LayoutTransition());
                } else {
                    rootContainer.setLayoutTransition(null);
                }
            }

            mTabContainer = (RelativeLayout) getView().findViewById(R.id.tab);
            if(mTabContainer != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mTabContainer.setLayoutTransition(new LayoutTransition());
                } else {
                    mTabContainer.setLayoutTransition(null);
                }
            }

            mMainListContainer = (LinearLayout) getView().findViewById(R.id.main_container);
            if(mMainListContainer != null) {
                // The same click handler serves the three tab containers; switchMode tells them
                // apart by view id.
                mMainListContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonSectionFragment.this.switchMode(v);
                    }
                });
            }
            mFavoriteListContainer = (LinearLayout) getView().findViewById(R.id.favorite_container);
            if(mFavoriteListContainer != null) {
                mFavoriteListContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonSectionFragment.this.switchMode(v);
                    }
                });
            }
            mDownloadListContainer = (LinearLayout) getView().findViewById(R.id.download_container);
            if(mDownloadListContainer != null) {
                mDownloadListContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonSectionFragment.this.switchMode(v);
                    }
                });
            }

            mMainTextView = (TextView) getView().findViewById(R.id.text_main_list);
            mFavoriteTextView = (TextView) getView().findViewById(R.id.text_favorite_list);
            mDownloadListTextView = (TextView) getView().findViewById(R.id.text_download_list);

            mSelectedMenuIndicator = (LinearLayout) getView().findViewById(R.id.mover);
            if(mSelectedMenuIndicator != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mSelectedMenuIndicator.setLayoutTransition(new LayoutTransition());
                } else {
                    mSelectedMenuIndicator.setLayoutTransition(null);
                }
            }

            mMainListView = (ListView) getView().findViewById(R.id.main_list);
            mMainListView.setOnScrollListener(this);
            // Hidden until the first load completes in reloadMainList's onPostExecute.
            mMainListView.setVisibility(View.INVISIBLE);
        }
        // The indicator stays hidden until its animation first places it and sets alpha 1, so it
        // does not show at a stale position.
        mSelectedMenuIndicator.setAlpha(0);
        int defaultListIndex = ListMode.MAIN;
        // The last tab is stored separately for the course and the lecture fragments, and defaults
        // to MAIN.
        if(mFragmentMode == FragmentMode.COURSE) {
            defaultListIndex = KKeyValueStore.getInt("LAST_COURSE_TAB_INDEX", ListMode.MAIN);
        } else if(mFragmentMode == FragmentMode.LECTURE) {
            defaultListIndex = KKeyValueStore.getInt("LAST_LECTURE_TAB_INDEX", ListMode.MAIN);
        }
        //update tab manually
        if(defaultListIndex == ListMode.MAIN) {
            switchMode(mMainListContainer);
        } else if(defaultListIndex == ListMode.FAVORITE) {
            switchMode(mFavoriteListContainer);
        } else if(defaultListIndex == ListMode.DOWNLOAD) {
            switchMode(mDownloadListContainer);
        }
        // Run last so the tab texts are colored for the tab just restored.
        updateTheme();
    }

    @Override
    protected void updateTheme() {
        super.updateTheme();

        if(getView() != null) {
            getView().setBackgroundColor(ThemeManager.getBackgroundColor());
        }

        if(mTabContainer != null) {
            mTabContainer.setBackgroundColor(ThemeManager.getTabBarColor());
        }

        if(mSelectedMenuIndicator != null) {
            mSelectedMenuIndicator.setBackgroundColor(ThemeManager.getAccentColor());
        }

        // Each label is null-checked because the tab views may be absent from the layout.
        if(mMainTextView != null) mMainTextView.setTextColor(mListMode == ListMode.MAIN ? ThemeManager.getAccentColor() : ThemeManager.getTextColor());
        if(mFavoriteTextView != null) mFavoriteTextView.setTextColor(mListMode == ListMode.FAVORITE ? ThemeManager.getAccentColor() : ThemeManager.getTextColor());
        if(mDownloadListTextView != null) mDownloadListTextView.setTextColor(mListMode == ListMode.DOWNLOAD ? ThemeManager.getAccentColor() : ThemeManager.getTextColor());

        if(mMainListView != null) {
            // Divider color and 1 px height are set here rather than from the theme.
            mMainListView.setDivider(new ColorDrawable(Color.LTGRAY));
            mMainListView.setDividerHeight(1);
        }
    }

    /**
     * Removes the read-more spinner if the list has any footer; failures are logged rather than
     * passed on.
     */
    private void removeFooterIfExist() {
        try {
            if (mMainListView.getFooterViewsCount() > 0) {
                mMainListView.removeFooterView(mReadMoreProgress);
            }
        } catch (Exception e) {
            KLog.e(e);
        }
    }

	/*
	*	Data
	*/
    protected void refresh() {
        //clear cache
        if (mFragmentMode == FragmentMode.COURSE) {
            BeatDBHelper.getInstance().resetCourseCache();
        } else if (mFragmentMode == FragmentMode.LECTURE) {
            BeatDBHelper.getInstance().resetLectureCache();
        }
        mMainListOffset = 0;
        mHasMoreMainList = true;
        removeFooterIfExist();

        if(mListMode == ListMode.FAVORITE) {
            reloadMainList(false);

        } else if(mListMode == ListMode.DOWNLOAD) {
            reloadMainList(false);
        }
    }

    /**
     * Public entry for a full reload: the offset is always reset to zero.
     */
    protected void reloadMainList(boolean showLoader) {
        reloadMainList(showLoader, true);
    }

    /**
     * Loads one page for the current mode and tab off the main thread. clearOffset is false only
     * for scroll paging, which appends after mMainListOffset.
     */
    private void reloadMainList(boolean showLoader, boolean clearOffset) {
        //block to load multiple data
        mReadMore = true;
        mHasMoreMainList = false;

        if(clearOffset) mMainListOffset = 0;

        // The serial executor runs loads one after another, so mMainListOffset and the shared
        // BeatDBHelper lists are not updated by two loads at once.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoader();
                // Disables the tabs during the load so a tab switch cannot replace the adapter
                // mid-load.
                mMainListContainer.setEnabled(false);
                mFavoriteListContainer.setEnabled(false);
                mDownloadListContainer.setEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Waits 500 ms before loading; an interrupt is ignored and the load goes on.
                    Thread.sleep(500);
                } catch (Exception e) {

                }
                Site selectedSite = SiteManager.getInstance().getSelectedSite();
                // Without a selected site nothing is loaded, but onPostExecute still runs and
                // builds the adapter from whatever the helper's lists hold.
                if(selectedSite == null || selectedSite.getSiteId() == null) {
                    AnswersEvents.logWithSiteId("Null SiteId");
                    return null;
                }
                String userId = LoginManager.getInstance().getUserId();
                // A null user id is only logged; loading continues with it.
                if(userId == null) {
                    AnswersEvents.logWithSiteId("Null UserId");
                }
                if (mFragmentMode == FragmentMode.COURSE) {
                    if (mListMode == ListMode.MAIN) {
                        // The course main list is loaded whole, with no offset, so it is never
                        // paged and onScroll skips it.
                        BeatDBHelper.getInstance().loadCourseList(selectedSite.getSiteId(), userId);
                    } else if(mListMode == ListMode.FAVORITE) {
                        int loaded = BeatDBHelper.getInstance().loadFavoriteLectureList(
                                selectedSite.getSiteId(),
                                mMainListOffset);
                        // Paging example: starting at offset 0, a full page of FETCH_COUNT rows
                        // moves the offset to FETCH_COUNT and keeps mHasMoreMainList true; a later
                        // page with fewer rows sets it false and stops further scroll loads.
                        mMainListOffset += loaded;
                        mHasMoreMainList = loaded >= BeatDBHelper.FETCH_COUNT;

                    } else if(mListMode == ListMode.DOWNLOAD) {
                        int loaded = BeatDBHelper.getInstance().loadDownloadedLectureList(selectedSite.getSiteId(), mMainListOffset);
                        mMainListOffset += loaded;
                        mHasMoreMainList = loaded >= BeatDBHelper.FETCH_COUNT;
                    }
                } else if (mFragmentMode == FragmentMode.LECTURE) {
                    Course selectedCourse = CourseManager.getInstance().getSelectedCourse();
                    // The lecture mode needs a selected course; without one the load ends early,
                    // as with a missing site.
                    if(selectedCourse == null || selectedCourse.getCourseId() == null) {
                        AnswersEvents.logWithSiteId("Null CourseId");
                        return null;
                    }
                    if (mListMode == ListMode.MAIN) {
                        int loaded = BeatDBHelper.getInstance().loadLectureList(
                                selectedSite.getSiteId(),
                                selectedCourse.getCourseId(),
                                userId,
                                mMainListOffset);
                        mMainListOffset += loaded;
                        mHasMoreMainList = loaded >= BeatDBHelper.FETCH_COUNT;

                    } else if(mListMode == ListMode.FAVORITE) {
                        int loaded = BeatDBHelper.getInstance().loadFavoriteLectureList(
                                selectedSite.getSiteId(),
                                selectedCourse.getCourseId(),
                                mMainListOffset);
                        mMainListOffset += loaded;
                        mHasMoreMainList = loaded >= BeatDBHelper.FETCH_COUNT;

                    } else if(mListMode == ListMode.DOWNLOAD) {
                        int loaded = BeatDBHelper.getInstance().loadDownloadedLectureList(
                                selectedSite.getSiteId(),
                                selectedCourse.getCourseId(),
                                mMainListOffset);
                        mMainListOffset += loaded;
                        mHasMoreMainList = loaded >= BeatDBHelper.FETCH_COUNT;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // A null adapter means a tab switch or first load, so a new adapter is created and
                // set on the list.
                if (mMainListAdapter == null) {
                    if(mListMode == ListMode.MAIN) {
                        if (mFragmentMode == FragmentMode.COURSE) {
                            mMainListAdapter = new CourseAdapter(getActivity(), BeatDBHelper.getInstance().getCourseList());
                        } else {
                            mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getLectureList());
                        }
                    } else if(mListMode == ListMode.FAVORITE) {
                        mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getFavoriteLectureList());
                    } else if(mListMode == ListMode.DOWNLOAD) {
                        mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getDownloadedLectureList());
                    }
                    mMainListView.setAdapter(mMainListAdapter);
                } else {
                    // With an existing adapter, lecture lists are refreshed in place, which keeps
                    // the rows already shown while a new page is appended. The course list is
                    // always rebuilt.
                    if(mListMode == ListMode.MAIN) {
                        if (mFragmentMode == FragmentMode.COURSE) {
                            mMainListAdapter = new CourseAdapter(getActivity(), BeatDBHelper.getInstance().getCourseList());
                            mMainListView.setAdapter(mMainListAdapter);

                        } else {
                            ((LectureAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getLectureList());
                        }

                    } else if(mListMode == ListMode.FAVORITE) {
                        ((LectureAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getFavoriteLectureList());

                    } else if(mListMode == ListMode.DOWNLOAD) {
                        ((LectureAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getDownloadedLectureList());

                    }
                }
                mMainListView.setVisibility(View.VISIBLE);

                // The footer spinner is added only when more rows may exist, at least one full
                // page is shown and no footer is attached yet, so it is never added twice.
                if(mHasMoreMainList && mMainListAdapter.getCount() >= BeatDBHelper.FETCH_COUNT && mMainListView.getFooterViewsCount() == 0) {
                    mMainListView.addFooterView(mReadMoreProgress);
                } else if (!mHasMoreMainList) {
                    removeFooterIfExist();
                }
                // Re-enables scroll paging only after the adapter holds the new rows.
                mReadMore = false;
                hideLoader();
                mMainListContainer.setEnabled(true);
                mFavoriteListContainer.setEnabled(true);
                mDownloadListContainer.setEnabled(true);
                // Stops the pull-to-refresh spinner, also when the load was not started by a pull.
                mSwipeRefreshLayout.setRefreshing(false);

            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Enters search: hasMore false and no footer stop scroll paging, pull-to-refresh is disabled,
     * and the adapter is rebuilt over the filtered list for the current mode and tab.
     */
    public void startSearch() {
        //reset paging state
        mMainListOffset = 0;
        mHasMoreMainList = false;

        //reset view
        removeFooterIfExist();
        // Disabled so a pull cannot start a reload while filtered results are shown.
        mSwipeRefreshLayout.setEnabled(false);
        if(mFragmentMode == FragmentMode.COURSE) {
            if (mListMode == ListMode.MAIN) {
                mMainListAdapter = new CourseAdapter(getActivity(), BeatDBHelper.getInstance().getFilteredCourseList());
            } else if(mListMode == ListMode.FAVORITE) {
                mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getFilteredFavoriteLectureList());
            } else if(mListMode == ListMode.DOWNLOAD) {
                mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getFilteredDownloadedLectureList());
            }
        } else if(mFragmentMode == FragmentMode.LECTURE) {
            if (mListMode == ListMode.MAIN) {
                mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getFilteredLectureList());
            } else if(mListMode == ListMode.FAVORITE) {
                mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getFilteredFavoriteLectureList());
            } else if(mListMode == ListMode.DOWNLOAD) {
                mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getFilteredDownloadedLectureList());
            }
        }
        // The tab bar is hidden in a posted runnable, so it runs after the pending layout pass;
        // tabs cannot be switched while searching.
        mMainListView.setAdapter(mMainListAdapter);
        //invoke runnable after render finishing
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mTabContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs the helper's filter for the keyword off the main thread, then refreshes the current
     * adapter with the filtered list.
     */
    public void refreshSearchResult(final String keyword) {
        mSwipeRefreshLayout.setEnabled(false);
        // Like reloadMainList this uses the serial executor, so filter tasks run one after another
        // on the shared filter lists and the last keyword's result is applied last. The casts rely
        // on the adapter created by startSearch for the same tab.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoader();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (mFragmentMode == FragmentMode.COURSE) {
                    if (mListMode == ListMode.MAIN) {
                        BeatDBHelper.getInstance().updateCourseFilterResult(keyword);
                    } else if(mListMode == ListMode.FAVORITE) {
                        BeatDBHelper.getInstance().updateFavoriteLectureOfSiteFilterResult(keyword);
                    } else if(mListMode == ListMode.DOWNLOAD) {
                        BeatDBHelper.getInstance().updateDownloadedLectureOfSiteFilterResult(keyword);
                    }
                } else if (mFragmentMode == FragmentMode.LECTURE) {
                    if (mListMode == ListMode.MAIN) {
                        BeatDBHelper.getInstance().updateLectureOfCourseFilterResult(keyword);
                    } else if(mListMode == ListMode.FAVORITE) {
                        BeatDBHelper.getInstance().updateFavoriteLectureOfCourseFilterResult(keyword);
                    } else if(mListMode == ListMode.DOWNLOAD) {
                        BeatDBHelper.getInstance().updateDownloadedLectureOfCourseFilterResult(keyword);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Casts assume the adapter was built by startSearch for the same mode and tab, as
                // the comment above states.
                if (mListMode == ListMode.MAIN) {
                    if (mFragmentMode == FragmentMode.COURSE) {
                        ((CourseAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getFilteredCourseList());
                    } else {
                        ((LectureAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getFilteredLectureList());
                    }
                } else if(mListMode == ListMode.FAVORITE) {
                    ((LectureAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getFilteredFavoriteLectureList());
                } else if(mListMode == ListMode.DOWNLOAD) {
                    ((LectureAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getFilteredDownloadedLectureList());
                }
                hideLoader();
            }
        }.execute();
    }

    /**
     * Leaves search: pull-to-refresh is re-enabled, then the adapter is rebuilt on the full lists
     * and the tabs shown again.
     */
    public void endSearch() {
        mSwipeRefreshLayout.setEnabled(true);
        // The filtered lists are emptied and the adapter is rebuilt on the unfiltered lists
        // without reloading them from the database. CourseAdapter shows the filtered course list,
        // so that one is refilled with every course.
        BeatDBHelper.getInstance().updateCourseFilterResult(null);
        // Emptying these lists lets the next search start from empty filter results.
        BeatDBHelper.getInstance().getFilteredLectureList().clear();
        BeatDBHelper.getInstance().getFilteredDownloadedLectureList().clear();
        BeatDBHelper.getInstance().getFilteredFavoriteLectureList().clear();
        // The adapter choice follows the same mode and tab rule as reloadMainList.
        if(mListMode == ListMode.MAIN) {
            if(mFragmentMode == FragmentMode.COURSE) {
                mMainListAdapter = new CourseAdapter(getActivity(), BeatDBHelper.getInstance().getCourseList());
            } else {
                mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getLectureList());
            }
        } else if(mListMode == ListMode.FAVORITE) {
            mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getFavoriteLectureList());
        } else if(mListMode == ListMode.DOWNLOAD) {
            mMainListAdapter = new LectureAdapter(getActivity(), BeatDBHelper.getInstance().getDownloadedLectureList());
        }
        //invoke runnable after render finishing
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The adapter is set and the tabs shown in one posted runnable, so both change
                // after the pending layout pass.
                mMainListView.setAdapter(mMainListAdapter);
                mTabContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Switches to the tab of the clicked container and stores it. A null adapter makes the next
     * reload build a new one, and the indicator moves only after the load has started.
     */
    private void switchMode(View v) {
        mMainListOffset = 0;
        mHasMoreMainList = false;
        // Clearing the adapter sends reloadMainList's onPostExecute down the branch that creates
        // and sets a fresh adapter for the new tab.
        mMainListAdapter = null;

        //remove footer
        removeFooterIfExist();

        // Defaults to MAIN when the view id matches no tab.
        int listIndex = ListMode.MAIN;
        if(v.getId() == R.id.main_container) {
            mListMode = ListMode.MAIN;
            listIndex = ListMode.MAIN;
        } else if(v.getId() == R.id.favorite_container) {
            mListMode = ListMode.FAVORITE;
            listIndex = ListMode.FAVORITE;
        } else if(v.getId() == R.id.download_container) {
            mListMode = ListMode.DOWNLOAD;
            listIndex = ListMode.DOWNLOAD;
        }
        if(mFragmentMode == FragmentMode.COURSE) {
            // Stored per mode so onResume and onConfigurationChanged restore the same tab.
            KKeyValueStore.putInt("LAST_COURSE_TAB_INDEX", listIndex);
        } else if(mFragmentMode == FragmentMode.LECTURE) {
            KKeyValueStore.putInt("LAST_LECTURE_TAB_INDEX", listIndex);
        }
        reloadMainList(true);
        updateSelectedMenuIndicator(v);
    }

    /**
     * Moves the bar under the chosen tab's label over a 300 ms Animation. The layout params do not
     * use interpolatedTime, so each frame applies the same final size and position.
     */
    private void updateSelectedMenuIndicator(final View v) {
        Animation switchAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Fallback width in pixels, used only when the view id matches no tab.
                int indicatorWidth = 50;
                // Height is 4 dp converted to pixels for the current screen density.
                int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());

                if(v.getId() == R.id.main_container) {
                    indicatorWidth = mMainTextView.getWidth();
                } else if(v.getId() == R.id.favorite_container) {
                    indicatorWidth = mFavoriteTextView.getWidth();
                } else if(v.getId() == R.id.download_container) {
                    indicatorWidth = mDownloadListTextView.getWidth();
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(indicatorWidth, indicatorHeight);

                if (v.getId() == R.id.main_container) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                    // Main tab: aligned to the left edge, shifted right by the label's left offset
                    // so the bar sits under the text.
                    params.setMargins(mMainTextView.getLeft(), 0, 0, 0);

                } else if (v.getId() == R.id.favorite_container) {
                    // Favorite tab: centered horizontally, no margins.
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                    params.setMargins(0, 0, 0, 0);
                } else if (v.getId() == R.id.download_container) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    // Download tab: aligned right with a right margin equal to the gap after the
                    // label. Example: container width 200, label left 60, label width 80 gives 200
                    // - 140 = 60.
                    params.setMargins(0, 0, mDownloadListContainer.getWidth() - (mDownloadListTextView.getLeft() + mDownloadListTextView.getWidth()), 0);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                mSelectedMenuIndicator.setLayoutParams(params);
                mSelectedMenuIndicator.requestLayout();

                // Shows the bar, which onResume had hidden with alpha 0.
                mSelectedMenuIndicator.setAlpha(1);
                // Recolors the tab labels so the selected one gets the accent color.
                updateTheme();
            }
        };

        switchAnimation.setDuration(300);
        mSelectedMenuIndicator.startAnimation(switchAnimation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the bar is placed again from the stored tab after 300 ms,
        // since its size and margins come from the tab views' widths and offsets.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int defaultListIndex = ListMode.MAIN;
                if(mFragmentMode == FragmentMode.COURSE) {
                    defaultListIndex = KKeyValueStore.getInt("LAST_COURSE_TAB_INDEX", ListMode.MAIN);
                } else if(mFragmentMode == FragmentMode.LECTURE) {
                    defaultListIndex = KKeyValueStore.getInt("LAST_LECTURE_TAB_INDEX", ListMode.MAIN);
                }

                //update tab manually
                if(defaultListIndex == ListMode.MAIN) {
                    updateSelectedMenuIndicator(mMainListContainer);
                } else if(defaultListIndex == ListMode.FAVORITE) {
                    updateSelectedMenuIndicator(mFavoriteListContainer);
                } else if(defaultListIndex == ListMode.DOWNLOAD) {
                    updateSelectedMenuIndicator(mDownloadListContainer);
                }
            }
        }, 300);
    }

    /*
    *	Lifecycle
    */
    @Override
    public void onAttach(Activity context) {
        // Registers the three receivers while the fragment is attached; onDetach unregisters the
        // same three.
        super.onAttach(context);
        //register broadcast receiver
        BeatBroadcastManager.register(context,
                new String[]{
                        "DOWNLOAD_PROGRESS_INTENT",
                        "DELETE_LOCAL_CACHE_INTENT",
                        "NEW_DOWNLOAD_TASK_PUSHED_INTENT",
                        "DOWNLOAD_COMPLETE_INTENT",
                        "DOWNLOAD_ERROR_INTENT",
                        "DOWNLOAD_CANCEL_INTENT"
                },
              mDownloadProgressReceiver
        );
        // Sync completion of courses or lectures reaches onSyncComplete through mSyncReceiver.
        BeatBroadcastManager.register(context,
                new String[]{
                        "COURSE_SYNC_COMPLETE_INTENT",
                        "LECTURE_SYNC_COMPLETE_INTENT"
                },
                mSyncReceiver
        );

        BeatBroadcastManager.register(context,
                "FAVORITE_STATE_UPDATE_INTENT",
                mFavoriteReceiver
        );
    }

    @Override
    public void onDetach() {
        // Unregisters only when an activity is still returned; otherwise the receivers stay
        // registered.
        super.onDetach();
        //unregister broadcast receiver
        if(getActivity() != null) {
            BeatBroadcastManager.unregister(getActivity(),
                    new BroadcastReceiver[]{
                            mSyncReceiver,
                            mDownloadProgressReceiver,
                            mFavoriteReceiver,
                    }
            );
        }
    }

    /*
    *	AbsListView
    */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last row is visible. Example: first visible 15 plus 5 visible is 20, and
        // 20 >= 20 items.
        boolean scrollEnded = (firstVisibleItem + visibleItemCount) >= totalItemCount;

        // Loads the next page only for a non-empty list that is not the unpaged course main list,
        // at the end of the list, with no load running and more rows expected.
        if (totalItemCount != 0 && !(mFragmentMode == FragmentMode.COURSE && mListMode == ListMode.MAIN) && scrollEnded && !mReadMore && mHasMoreMainList) {
            // Set before reloadMainList, which also sets it, so repeated scroll callbacks see a
            // load in progress right away.
            mReadMore = true;
            reloadMainList(false, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Values for mFragmentMode.
     */
    protected class FragmentMode {
        public static final int COURSE = 0;
        public static final int LECTURE = 1;
    }

    /**
     * Values for mListMode, also used as the tab indices stored in KKeyValueStore.
     */
    protected class ListMode {
        public static final int MAIN = 0;
        public static final int FAVORITE = 1;
        public static final int DOWNLOAD = 2;
    }
}
