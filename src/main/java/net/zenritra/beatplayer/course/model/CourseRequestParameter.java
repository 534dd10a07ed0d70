/*
 * Builds the courseInfo request used by course sync, fixing type to "courseInfo" and copying
 * siteId, courseId, payId, userId and saleId from the given JSON.
 */
package net.zenritra.beatplayer.course.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonRequestParameter;

import org.json.JSONObject;

public class CourseRequestParameter extends CommonRequestParameter {
    public CourseRequestParameter(JSONObject obj) {
        try {
            final String[] list = {
                    "type", "siteId", "courseId", "saleId", "payId", "userId", "deviceId",
                    "extraId", "deviceDesc"
            };
            Collections.addAll(keys, list);

            param.put("type", "courseInfo");
            // obj.get throws when a key is absent, so a missing payId, for example, leaves userId
            // and saleId unset; the exception is only logged.
            param.put("siteId", obj.get("siteId"));
            param.put("courseId", obj.get("courseId"));
            param.put("payId", obj.get("payId"));
            param.put("userId", obj.get("userId"));
            param.put("saleId", obj.get("saleId"));
        } catch (Exception e) {
            KLog.e(e);
        }
    }
}
