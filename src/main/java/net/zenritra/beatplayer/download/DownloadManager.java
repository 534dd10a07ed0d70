/*
 * Keeps a process-wide queue of download tasks, one per lecture, and runs them one at a time.
 * startNewTask appends a task and starts it only if the queue was empty.
 * continueIfPendingTaskExist prunes completed or disallowed tasks and starts the first unfinished
 * one when none is downloading. Tasks and broadcasts receive the stored Activity, which stays null
 * until setContext is called.
 */
package net.zenritra.beatplayer.download;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.common.CommonManager;
import net.zenritra.beatplayer.download.task.DownloadTask;
import net.zenritra.beatplayer.lecture.model.Lecture;

public class DownloadManager extends CommonManager {
    public static final String NEW_DOWNLOAD_TASK_PUSHED_INTENT = "NEW_DOWNLOAD_TASK_PUSHED_INTENT";
    /**
     * The instance is created eagerly, though the public constructor still allows other instances.
     */
    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    private Activity mContext;
    private List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();

    public DownloadManager() {}

    public void setContext(Activity context) {
        this.mContext = context;
    }

    // added in download task list
    public void startNewTask (Lecture lecture) {
        // A lecture already in the queue is ignored, so it never gets a second task.
        if (isInDownloadQueue(lecture)){
        } else {
            DownloadTask newTask = new DownloadTask(mContext, lecture);
            downloadTaskList.add(newTask);
            BeatBroadcastManager.sendDownloadPushBroadcast(mContext, lecture);
            // A size of 1 means no other task existed, so the new task starts at once; otherwise
            // it waits for continueIfPendingTaskExist.
            if(downloadTaskList.size() == 1) {
                newTask.prepareToDownload();
            }
        }
    }

    public Lecture getErrorTask() {
        // Scans from the newest task, so the lecture of the most recently added errored task is
        // returned, or null if none has an error.
        for(int i=downloadTaskList.size()-1; i >= 0; i--) {
            DownloadTask task = downloadTaskList.get(i);
            if(task.hasError()) {
                return task.getRelatedLecture();
            }
        }
        return null;
    }

    public void cancelDownload (Lecture lecture) {
        // Iterating backwards keeps index i valid after removal, and only the newest matching task
        // is cancelled.
        for(int i=downloadTaskList.size()-1; i >= 0; i--) {
            DownloadTask task = downloadTaskList.get(i);
            if (task.equalsLecture(lecture)) {
                task.cancelDownload();
                downloadTaskList.remove(i);
                break;
            }
        }
    }

    public boolean isInDownloadQueue(Lecture lecture) {
        for(DownloadTask task : downloadTaskList) {
            if(task.equalsLecture(lecture)) {
                return true;
            }
        }
        return false;
    }

    public boolean downloading(Lecture lecture) {
        for(DownloadTask task : downloadTaskList) {
            if (task.equalsLecture (lecture)) {
                return task.downloading ();
            }
        }
        return false;
    }

    public int downloadProgress (Lecture lecture) {
        for(DownloadTask task : downloadTaskList) {
            if (task.equalsLecture (lecture)) {
                return task.downloadProgress ();
            }
        }
        // -1 signals that the lecture has no task in the queue.
        return -1;
    }

    // Removes finished or disallowed tasks, then starts the next unfinished one when none is downloading
    public void continueIfPendingTaskExist () {
        // Walks backwards so that removing index i does not skip the element after it.
        for(int i=downloadTaskList.size()-1; i>=0; i--) {
            DownloadTask task = downloadTaskList.get(i);
            if(task.downloadCompleted() || task.mDownloadNotAllowed) {
                downloadTaskList.remove(i);
            }
        }

        for(DownloadTask task : downloadTaskList) {
            // Any task already downloading blocks starting another one.
            if(task.downloading()) {
                return;
            }
        }

        // 다운로드 진행이 안된다면
        for (DownloadTask task : downloadTaskList) {
            // The first unfinished task in queue order is started.
            if (!task.downloadCompleted()) {
                task.prepareToDownload();
                return;
            }
        }

        return;
    }
}
