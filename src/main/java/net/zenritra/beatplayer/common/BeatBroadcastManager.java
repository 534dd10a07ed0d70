/*
 * Static helpers that build named intents and send them through the inherited
 * KBroadcastManager.send. Lecture events carry siteId, courseId and lectureId extras so receivers
 * can match the lecture. Error and warning intents carry an optional text under MessageExtra, and
 * their int overloads resolve a string resource first.
 */
package net.zenritra.beatplayer.common;

import android.content.Context;
import android.content.Intent;

import com.selvevel.lib.broadcast.KBroadcastManager;

import net.zenritra.beatplayer.lecture.model.Lecture;

public class BeatBroadcastManager extends KBroadcastManager {
    /**
     * The same key is used by CommonFragment.showError and showWarning, so receivers read one
     * extra for both senders.
     */
    public static final String MessageExtra = "msg";

    /**
     * Uses the same three extras as the download broadcasts, under its own action name.
     */
    public static void sendFavoriteBroadcast(Context context, Lecture lecture) {
        Intent intent = new Intent("FAVORITE_STATE_UPDATE_INTENT");
        intent.putExtra("siteId", lecture.getSiteId());
        intent.putExtra("courseId", lecture.getCourseId());
        intent.putExtra("lectureId", lecture.getLectureId());
        send(context, intent);
    }

    /**
     * Shared builder for the download events; the public wrappers below differ only in the action
     * name.
     */
    private static void sendDownloadBroadcast(Context context, Lecture lecture, String intentName) {
        Intent intent = new Intent(intentName);
        intent.putExtra("siteId", lecture.getSiteId());
        intent.putExtra("courseId", lecture.getCourseId());
        intent.putExtra("lectureId", lecture.getLectureId());
        send(context, intent);
    }

    public static void sendDownloadPushBroadcast(Context context, Lecture lecture) {
        sendDownloadBroadcast(context, lecture, "NEW_DOWNLOAD_TASK_PUSHED_INTENT");
    }

    public static void sendDownloadCancelBroadcast(Context context, Lecture lecture) {
        sendDownloadBroadcast(context, lecture, "DOWNLOAD_CANCEL_INTENT");
    }

    public static void sendDownloadErrorBroadcast(Context context, Lecture lecture) {
        sendDownloadBroadcast(context, lecture, "DOWNLOAD_ERROR_INTENT");
    }

    public static void sendDownloadProgressBroadcast(Context context, Lecture lecture) {
        sendDownloadBroadcast(context, lecture, "DOWNLOAD_PROGRESS_INTENT");
    }

    public static void sendDownloadCompleteBroadcast(Context context, Lecture lecture) {
        sendDownloadBroadcast(context, lecture, "DOWNLOAD_COMPLETE_INTENT");
    }

    public static void sendErrorBroadcast(Context context, int stringId) {
        // The resource id is resolved through the context, so an unknown id throws
        // Resources.NotFoundException before anything is sent.
        sendErrorBroadcast(context, context.getResources().getString(stringId));
    }
    public static void sendErrorBroadcast(Context context, String msg) {
        Intent intent = new Intent("BEAT_PLAYER_ERROR_INTENT");
        // A null message still sends the intent, just without the extra, so receivers must handle
        // a missing text.
        if (msg != null) {
            intent.putExtra(MessageExtra, msg);
        }
        send(context, intent);
    }

    public static void sendWarningBroadcast(Context context, int stringId) {
        sendWarningBroadcast(context, context.getResources().getString(stringId));
    }
    public static void sendWarningBroadcast(Context context, String msg) {
        // Same shape as the error intent, under the warning action name.
        Intent intent = new Intent("BEAT_PLAYER_WARNING_INTENT");
        if (msg != null) {
            intent.putExtra(MessageExtra, msg);
        }
        send(context, intent);
    }
}
