/*
 * The host activity must implement both listener interfaces; onAttach enforces this and onDetach
 * drops the references. Each onResume registers the fragment as the list's click and long-click
 * listener and as the action bar activity's current fragment. In main mode, refresh starts a
 * CourseSyncTask, and onSyncComplete then notifies the main adapter and stops the swipe spinner.
 * Every tap passes through hasPermission before a course or lecture becomes the selection in
 * CourseManager or LectureManager. Long presses delete either through CourseManager or through
 * LectureManager.
 */
package net.zenritra.beatplayer.course;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.MainActivity;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.common.CommonSectionFragment;
import net.zenritra.beatplayer.common.CustomActionBarActivity;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.course.task.CourseSyncTask;
import net.zenritra.beatplayer.lecture.LectureListFragment;
import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.androidannotations.annotations.EFragment;

/**
 * Shows courses on the main tab and lectures on the favorite and download tabs. A tap checks
 * access before selecting an item, and a long press offers deletion.
 */
@EFragment(R.layout.fragment_course_list)
public class CourseListFragment extends CommonSectionFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers check for null before using
     * it.
     */
    private OnCourseListInteractionListener mCourseSelectionListener;
    private LectureListFragment.OnLectureListInteractionListener mLectureSelectionListener;

    public CourseListFragment() {
        // The title comes from the site selected at construction time; with no selected site, the
        // title is left unset.
        Site selectedSite = SiteManager.getInstance().getSelectedSite();
        if (selectedSite != null) setTitle(selectedSite.getSiteName());
        mFragmentMode = FragmentMode.COURSE;
    }

    @Override
    protected void refresh() {
        // The base refresh runs first. Only the main tab starts a server sync, and it runs on the
        // thread pool executor; the favorite and download tabs start none here.
        super.refresh();
        if (mListMode == ListMode.MAIN) {
            new CourseSyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onSyncComplete() {
        super.onSyncComplete();
        // An exception while updating the adapter or the swipe layout is logged and not
        // propagated. Only the main tab's adapter is notified.
        try {
            if (mListMode == ListMode.MAIN) mMainListAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the stored lecture tab index to the main tab each time this list is shown.
        KKeyValueStore.putInt("LAST_LECTURE_TAB_INDEX", ListMode.MAIN);

        // Set again on every resume, replacing any listeners the list view held before.
        mMainListView.setOnItemClickListener(this);
        mMainListView.setOnItemLongClickListener(this);

        if (getActivity() instanceof CustomActionBarActivity)
            ((CustomActionBarActivity) getActivity()).setCurrentFragment(this);

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // An activity that lacks either interface makes attachment fail with a RuntimeException.
        if (context instanceof OnCourseListInteractionListener) {
            mCourseSelectionListener = (OnCourseListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        if (context instanceof LectureListFragment.OnLectureListInteractionListener) {
            mLectureSelectionListener = (LectureListFragment.OnLectureListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLectureListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mCourseSelectionListener = null;
        mLectureSelectionListener = null;
    }

    /**
     * Called after a course passes hasPermission and has been stored as CourseManager's selection,
     * so the implementer can read it through getSelectedCourse.
     */
    public interface OnCourseListInteractionListener {
        public void onCourseSelected();
    }


    /**
     * The checks run in order: expired, then suspended, then login. Only the first failing check
     * shows its warning, so an expired course gets the expired message even when the user is also
     * logged out. The login check applies only when the course has at least one non-sample
     * lecture. A course whose lectures are all samples therefore opens without login.
     */
    private boolean hasPermission(Course targetCourse) {
        boolean hasPermission = true;

        if(targetCourse.expired()) {
            // 만료된 수업입니다.
            showWarning(getString(R.string.error_expired));
            hasPermission = false;
        } else if(targetCourse.getSuspended()) {
            // 수강이 중지된 수업입니다.
            showWarning(getString(R.string.error_suspended));
            hasPermission = false;
        } else if(!CourseManager.getInstance().checkAllLectureIsSample(targetCourse)) {
            // Login is required when the user lacks permission for the current site or the
            // logged-in account belongs to a different site than the course. Short-circuiting
            // means getCurrentAccount is only called once hasCurrentSitePermission is true.
            if (!LoginManager.getInstance().hasCurrentSitePermission() || !LoginManager.getInstance().getCurrentAccount().getSiteId().equals(targetCourse.getSiteId())) {
                // Only MainActivity can open the login dialog; under any other host the tap is
                // refused without a prompt.
                if(getActivity() instanceof  MainActivity) {
                    // requires login. show login dialog
                    MainActivity mainAct = ((MainActivity)getActivity());
                    mainAct.onLoginRequested();
                }
                hasPermission = false;
            }
        }

        return hasPermission;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (mListMode == ListMode.MAIN) {
            // In main mode the adapter yields Course items. In favorite and download modes it
            // yields Lecture items, and each lecture's course is loaded for the current user so
            // the same access checks can run.
            Course targetCourse = (Course) mMainListAdapter.getItem(position);
            if(hasPermission(targetCourse)) {
                // The selection is stored before the listener is notified, so the listener sees
                // the new course.
                CourseManager.getInstance().setSelectedInfo(targetCourse);
                if(mCourseSelectionListener != null) mCourseSelectionListener.onCourseSelected();
            }
        } else if(mListMode == ListMode.FAVORITE) {
            Lecture targetLecture = (Lecture)mMainListAdapter.getItem(position);
            Course targetCourse = BeatDBHelper.getInstance().getCourse(targetLecture.getSiteId(), targetLecture.getCourseId(), LoginManager.getInstance().getUserId());
            if(hasPermission(targetCourse)) {
                // The lecture becomes LectureManager's selection before the listener receives it.
                LectureManager.getInstance().setSelectedInfo(targetLecture);
                if(mLectureSelectionListener != null) mLectureSelectionListener.onLectureSelected(targetLecture);
            }
        } else if(mListMode == ListMode.DOWNLOAD) {
            // Same handling as the favorite tab.
            Lecture targetLecture = (Lecture)mMainListAdapter.getItem(position);
            Course targetCourse = BeatDBHelper.getInstance().getCourse(targetLecture.getSiteId(), targetLecture.getCourseId(), LoginManager.getInstance().getUserId());
            if(hasPermission(targetCourse)) {
                LectureManager.getInstance().setSelectedInfo(targetLecture);
                if(mLectureSelectionListener != null) mLectureSelectionListener.onLectureSelected(targetLecture);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // On the main tab a long press offers to delete the course. On other tabs it is offered
        // only for lectures that have a local file.
        if(mListMode == ListMode.MAIN) {
            final Course selected = (Course)mMainListAdapter.getItem(position);
            if (selected != null) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.alert_title_delete_course))
                        .setConfirmText(getString(R.string.delete))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // The loader is shown before the request starts. onFail hides it,
                                // and onSuccess hands off to reloadMainList.
                                CourseListFragment.this.showLoader();
                                sweetAlertDialog.dismiss();
                                CourseManager.getInstance().deleteCourse(selected.getCourseId(), new CommonManager.SimpleManagerCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // The reload is posted through a Handler bound to the
                                        // looper of the thread running onSuccess, not run inline.
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                CourseListFragment.this.reloadMainList(true);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFail() {
                                        CourseListFragment.this.hideLoader();
                                    }
                                });
                            }
                        })
                        .show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        } else {
            final Lecture selected = (Lecture)mMainListAdapter.getItem(position);
            if (selected != null) {
                if (selected.hasLocalFile()) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.alert_title_delete_lecture))
                            .setConfirmText(getString(R.string.delete))
                            .setCancelText(getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    LectureManager.getInstance().deleteLecture(selected);
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();
                    return true;
                }

            }
        }

        // Returns false when the item is null or the lecture has no local file, leaving the long
        // press unhandled.
        return false;
    }
}
