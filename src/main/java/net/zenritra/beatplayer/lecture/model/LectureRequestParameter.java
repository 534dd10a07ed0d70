/*
 * Builds the lectureInfo request for one lecture from a JSON object carrying its ids and from the
 * site's LMS option for subtitle type and offline use. The parameter names go into keys first,
 * then values are filled; the getters read three of them back.
 */
package net.zenritra.beatplayer.lecture.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonRequestParameter;
import net.zenritra.beatplayer.site.model.LMSOption;

import org.json.JSONObject;

public class LectureRequestParameter extends CommonRequestParameter {

    public LectureRequestParameter(JSONObject obj, LMSOption option)
    {
        try
        {
            /**
             * 필드 초기화
             */
            String[] list = {
                    "type",
                    "siteId",
                    "payId",
                    "courseId",
                    "lectureId",
                    "userId",
                    "saleId",
                    "subtitleType",
                    "enableOffline",
                    "deviceId",
                    "extraId",
                    "deviceDesc",
            };
            Collections.addAll(keys, list);

            param.put("type", "lectureInfo");
            // param.put stores the JSON values as they come, while putString is used for lectureId
            // and the two option fields.
            param.put("siteId", obj.get("siteId"));
            param.put("courseId", obj.get("courseId"));
            // obj.get and getString throw when a key is missing; the catch logs it and every value
            // after the failing key stays unset, so a missing payId also leaves userId, saleId,
            // subtitleType and enableOffline unset.
            putString("lectureId", obj.getString("lectureId"));
            param.put("payId", obj.get("payId"));
            param.put("userId", obj.get("userId"));
            param.put("saleId", obj.get("saleId"));
            putString("subtitleType", option.getSubtitleType());
            putString("enableOffline", option.getEnableOffline());
        }
        catch (Exception e)
        {
            KLog.e(e);
        }
    }

    public String getSiteId()
    {
        return getString("siteId");
    }

    public String getCourseId()
    {
        return getString("courseId");
    }

    public String getLectureId()
    {
        return getString("lectureId");
    }
}
