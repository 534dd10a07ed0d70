/*
 * Shows the lecture list of the selected course and turns taps into either a warning or a lecture
 * selection. refresh starts a background server sync on the main tab, and onSyncComplete reloads
 * the adapter from the local database and stops the pull-to-refresh spinner. A tap runs
 * permission, expiry and streaming checks in order, stores the lecture in LectureManager, then
 * notifies the host activity, which onAttach requires to implement
 * OnLectureListInteractionListener. A long press on a downloaded lecture offers to delete it
 * through LectureManager.deleteLecture.
 */
package net.zenritra.beatplayer.lecture;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.AnswersEvents;
import net.zenritra.beatplayer.common.CommonSectionFragment;
import net.zenritra.beatplayer.common.CustomActionBarActivity;
import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.lecture.task.LectureSyncTask;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.LMSOption;
import net.zenritra.beatplayer.site.model.Site;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_lecture_list)
public class LectureListFragment extends CommonSectionFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Host activity callback; set in onAttach and cleared in onDetach so no selection is reported
     * to a detached activity.
     */
    private OnLectureListInteractionListener mListener;

    /**
     * The title comes from the course selected when the fragment is constructed; with no selected
     * course the title stays unset. Setting the mode to LECTURE tells the shared base class which
     * kind of list this is.
     */
    public LectureListFragment()
    {
        /**
         * 타이틀 설정
         */
        Course course = CourseManager.getInstance().getSelectedCourse();
        if(course != null)
        {
            setTitle(course.getCourseName());
        }

        mFragmentMode = FragmentMode.LECTURE;
    }

    @Override
    protected void refresh() {
        super.refresh();

        // Only the main tab starts a server sync. Other tabs just rebuild from the base class
        // refresh.
        if(mListMode == ListMode.MAIN)
        {
            new LectureSyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    protected void onSyncComplete() {
        super.onSyncComplete();

        // LectureAdapter keeps a copy, so it takes the list the sync reloaded.
        if(mListMode == ListMode.MAIN)
        {
            ((LectureAdapter) mMainListAdapter).refresh(BeatDBHelper.getInstance().getLectureList());
        }

        // Runs for every list mode, so the spinner also stops on tabs that did not start a sync.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are set again on each resume, pointing the main list's taps and long presses
        // at this fragment.
        mMainListView.setOnItemClickListener(this);
        mMainListView.setOnItemLongClickListener(this);

        // Lets an action bar activity know which fragment is in front.
        if(getActivity() instanceof CustomActionBarActivity)
        {
            ((CustomActionBarActivity) getActivity()).setCurrentFragment(this);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time instead of later, when a lecture is tapped and the callback is
        // needed.
        if (!(activity instanceof OnLectureListInteractionListener)) {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnLectureListInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(mMainListAdapter != null)
        {
            // Items are treated as Lecture objects, and position indexes the adapter directly.
            Lecture selected = (Lecture)mMainListAdapter.getItem(position);

            if(selected != null)
            {
                // First check: without permission on the current site only sample lectures open.
                // For example, a guest tapping a lecture whose isSample() is false sees the
                // warning and nothing is selected.
                if( !LoginManager.getInstance().hasCurrentSitePermission() && !selected.isSample() )
                {
                    showWarning(getString(R.string.error_not_a_sample));

                    return ;
                }

                Course currentCourse = CourseManager.getInstance().getSelectedCourse();
                // Second check: an expired course blocks every lecture, samples included.
                if(currentCourse.expired())
                {
                    showWarning(getString(R.string.error_expired));

                    return ;
                }

                // Third check, only when a site is selected: a site that does not stream allows a
                // lecture only if it is downloaded or a sample. Without a selected site the check
                // is skipped.
                Site site = SiteManager.getInstance().getSelectedSite();
                if(site != null)
                {
                    LMSOption option = site.getOption();
                    if(option!=null)
                    {
                        // streaming 지원여부 경고
                        if( !option.streamingSupported() && !selected.hasLocalFile() && !selected.isSample() )
                        {
                            showWarning(getString(R.string.error_streaming_not_supported));

                            return ;
                        }
                    }
                    else
                    {
                        // A site without an LMS option is only logged, and the lecture still opens
                        // because the streaming check cannot run.
                        AnswersEvents.logWithSiteId("NULL LMS");
                    }
                }

                /**
                 * Lecture Manager에 Selected Lecture를 설정
                 */
                LectureManager.getInstance().setSelectedInfo(selected);


                // The selection is stored in LectureManager before the listener runs, so the
                // activity can read it back through getSelectedLecture.
                if(mListener != null)
                {
                    mListener.onLectureSelected(selected);
                }
            }
        }
        else
        {
            // With no adapter nothing opens; the event is only logged.
            AnswersEvents.logWithCourseId("NULL Adapter");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Lecture selected = (Lecture) mMainListAdapter.getItem(position);

        // Only lectures with a downloaded file get the delete dialog.
        if (selected != null && selected.hasLocalFile()) {
            SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            alert.setTitleText(getString(R.string.alert_title_delete_lecture))
                    .setConfirmText(getString(R.string.delete))
                    .setCancelText(getString(R.string.cancel))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Deletion is asynchronous: the dialog closes at once while the server
                            // request and the file removal finish later.
                            LectureManager.getInstance().deleteLecture(selected);
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .show();

            // true consumes the long press; returning false for other lectures leaves it
            // unconsumed.
            return true;
        }

        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnLectureListInteractionListener {
        /**
         * Called only after the lecture passed every check and was stored as the selected one.
         */
        public void onLectureSelected(Lecture selected);
    }
}
