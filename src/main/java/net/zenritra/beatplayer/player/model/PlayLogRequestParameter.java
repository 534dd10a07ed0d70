/*
 * Builds the request parameters for a play-log call to the server. The private constructor
 * registers every key in order and fills the values every call shares from the selected site's
 * options, the logged-in user and the given lecture. The two factories then add the action, the
 * timing fields, playerInfo and the current study id from the playback manager. prepareParameter
 * sends all times as zero, while parameter first updates the item's media time tracker and reports
 * its totals.
 */
package net.zenritra.beatplayer.player.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.BeatPlayItem;
import net.zenritra.beatplayer.common.CommonRequestParameter;
import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.player.PlaybackManager;
import net.zenritra.beatplayer.site.SiteManager;

public class PlayLogRequestParameter extends CommonRequestParameter {
    private PlayLogRequestParameter(Lecture lecture) {
        try {
            // Registers every key a later put may fill, including ones only the factories set,
            // such as action, playedTime and studyId.
            String[] list = new String[] {"type", "siteId", "userId", "deviceId",
                    "deviceDesc", "playedTime", "playedMediaTime", "finalMediaTime", "lastMediaTime",
                    "playLog", "playLogSave", "remainedTime", "payId", "saleId", "courseId", "lectureId",
                    "studyId", "overlapType", "action", "extraId", "subtitleType", "version", "playerInfo"};
            Collections.addAll(keys, list);

            param.put("type", "playLog");
            param.put("siteId", SiteManager.currentSiteId());
            // A logged-out user is sent as an empty string rather than null.
            param.put("userId", LoginManager.getInstance().getUserId() != null ? LoginManager.getInstance().getUserId() : "");
            // Placeholder text; parameter() replaces it with the tracker's event log for any
            // action other than prepare and start.
            param.put("playLog", "play log");
            param.put("playLogSave", SiteManager.getInstance().getSelectedSite().getOption().getPlayLogSaveUrl());
            // A null selected lecture throws here; the catch only logs it, so the lecture fields
            // and the values after them stay unset.
            param.put("payId", lecture.getPayId());
            param.put("saleId", lecture.getSaleId());
            param.put("courseId", lecture.getCourseId());
            param.put("lectureId", lecture.getLectureId());
            param.put("overlapType", SiteManager.getInstance().getSelectedSite().getOption().getOverlapType());
            param.put("subtitleType", SiteManager.getInstance().getSelectedSite().getOption().getSubtitleType());
            param.put("version", "0.1");
        }
        catch (Exception e) {
            KLog.e(e);
        }
    }

    /**
     * isStreaming sets playerInfo directly, unlike parameter(), which derives it from the selected
     * lecture's local file. The five time fields are all sent as zero.
     */
    public static PlayLogRequestParameter prepareParameter(boolean isStreaming) {
        PlayLogRequestParameter param = new PlayLogRequestParameter(LectureManager.getInstance().getSelectedLecture());
        param.putString("action", "prepare");
        param.putInteger("playedTime", 0);
        param.putInteger("playedMediaTime", 0);
        param.putInteger("finalMediaTime", 0);
        param.putInteger("lastMediaTime", 0);
        param.putInteger("remainedTime", 0);
        param.putString("playerInfo", isStreaming ? "mas" : "mal");
        param.putString("studyId", PlaybackManager.getInstance().getCurrentStudyId());

        return param;
    }

    public static PlayLogRequestParameter parameter(String action, BeatPlayItem item, String studyId) {
        PlayLogRequestParameter param = new PlayLogRequestParameter(LectureManager.getInstance().getSelectedLecture());
        try {
            // "start" calls calculate() with no position, while every other action passes the
            // item's current position. For example, a call at currentMediaTime 125.0 runs
            // calculate(125.0) before the totals are read.
            if (action.equals("start")) {
                item.mediaTimeTracker.calculate();
            } else {
                item.mediaTimeTracker.calculate(item.currentMediaTime);
            }

            double playedTime = item.mediaTimeTracker.getTotalPlayedRealDuration();
            double playedMediaTime = item.mediaTimeTracker.getTotalPlayedMediaDuration();
            double finalMediaTime = item.mediaTimeTracker.getFinalMediaTime();
            // Unlike the three values above, lastMediaTime comes from the item itself, not from
            // the tracker.
            double lastMediaTime = item.currentMediaTime;

            KLog.e("== " + playedTime + ", " + playedMediaTime + ", " + finalMediaTime + ", " + lastMediaTime);
            KLog.e("_" + action);

            if (action.equals("prepare") || action.equals("start")) {
                param.putString("playLog", "play log");
            }
            else {
                param.putString("playLog", item.mediaTimeTracker.getPlayEventLog());
            }
            param.putString("action", action);
            param.putDouble("playedTime", playedTime);
            param.putDouble("playedMediaTime", playedMediaTime);
            param.putDouble("finalMediaTime", finalMediaTime);
            param.putDouble("lastMediaTime", lastMediaTime);
            param.putInteger("remainedTime", 0);

            // "mas" when the selected lecture has no local file and "mal" when it has one, the
            // same mapping prepareParameter applies to isStreaming.
            param.putString("playerInfo", !LectureManager.getInstance().getSelectedLecture().hasLocalFile() ? "mas" : "mal");
            param.putString("studyId", PlaybackManager.getInstance().getCurrentStudyId());
            
            return param;
        }
        catch (Exception e) {
            KLog.e(e);
            return null;
        }
    }
}
