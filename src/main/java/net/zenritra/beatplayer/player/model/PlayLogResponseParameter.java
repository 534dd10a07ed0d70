/*
 * Wraps a play-log server response by copying its streamUrl, lectureName, movieLastTime and
 * subtitleUrl fields into the inherited key and value store, which the getters read back by key.
 */
package net.zenritra.beatplayer.player.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonResponseParameter;

import org.json.JSONObject;

public class PlayLogResponseParameter extends CommonResponseParameter {
    public PlayLogResponseParameter(JSONObject obj) {
        super(obj);

        try {
            String[] list = new String[] {"streamUrl", "lectureName", "movieLastTime", "subtitleUrl"};
            Collections.addAll(keys, list);

            // JSONObject.getString throws when a field is absent. The remaining fields then stay
            // unset, and the exception is only logged.
            param.put("streamUrl", obj.getString("streamUrl"));
            param.put("lectureName", obj.getString("lectureName"));
            param.put("movieLastTime", obj.getString("movieLastTime"));
            param.put("subtitleUrl", obj.getString("subtitleUrl"));
        }
        catch (Exception e) {
            KLog.e(e);
        }
    }

    public String getStreamUrl() {
        return getString("streamUrl");
    }

    public String getLectureName() {
        return getString("lectureName");
    }

    public String getMovieLastTime() {
        return getString("movieLastTime");
    }

    public String getSubtitleUrl() {
        return getString("subtitleUrl");
    }
}
