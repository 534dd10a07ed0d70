package net.zenritra.beatplayer.error;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.selvevel.lib.log.KLog;

/**
 * Reports a player or downloader error to the app's telemetry (Answers) and the debug log. Never
 * throws and never blocks.
 */
public class ErrorLogManager {
    public static void sendError(String siteId, String userId, int errorCode, String errorMsg) {
        try {
            KLog.e("error " + errorCode + " " + errorMsg + " (sid=" + siteId + ", uid=" + userId + ")");
            Answers.getInstance().logCustom(new CustomEvent("Player Error")
                    .putCustomAttribute("sid", String.valueOf(siteId))
                    .putCustomAttribute("uid", String.valueOf(userId))
                    .putCustomAttribute("code", String.valueOf(errorCode))
                    .putCustomAttribute("msg", String.valueOf(errorMsg)));
        } catch (Exception e) {
            KLog.e(e);
        }
    }
}
