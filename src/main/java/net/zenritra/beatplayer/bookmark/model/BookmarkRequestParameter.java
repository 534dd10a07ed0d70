/*
 * Builds the fields of a bookmark request from a lecture, a time and a request type. The device
 * fields and extraId are already set by CommonRequestParameter's constructor, which runs first.
 * keys lists every field name, and param holds the values.
 */
package net.zenritra.beatplayer.bookmark.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonRequestParameter;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginManager;

public class BookmarkRequestParameter extends CommonRequestParameter {

    public BookmarkRequestParameter(double time, Lecture lecture, String type) {
        try {
            String[] list = {
                    "type",
                    "payId",
                    "courseId",
                    "lectureId",
                    "bookmarkType",
                    "marktime",
                    "userId",
                    "saleId",
                    "deviceId",
                    "playerInfo",
                    "siteId",
                    "extraId",
            };
            // deviceId and extraId appear in keys but are filled by the superclass constructor
            // rather than below.
            Collections.addAll(keys, list);

            // Any exception here or in a later put is caught and logged. Every put after the
            // failing one is skipped, so the request keeps only some of its fields.
            String userId = LoginManager.getInstance().getCurrentAccount().getUserIdOrSampleId();

            param.put("type", "bookMark"); // const value
            param.put("payId", lecture.getPayId());
            param.put("siteId", lecture.getSiteId());
            param.put("courseId", lecture.getCourseId());
            param.put("lectureId", lecture.getLectureId());
            param.put("bookmarkType", type);
            param.put("marktime", time);
            param.put("userId", userId);
            param.put("saleId", lecture.getSaleId());
            // The value depends only on whether the lecture has a local file.
            param.put("playerInfo", lecture.hasLocalFile() ? "mal" : "mas");
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    /**
     * String constants passed as the type argument; BookmarkManager always sends Save.
     */
    public class BookmarkRequestType {
        public static final String Load = "load";
        public static final String Save = "save";
        public static final String Delete = "delete";
    }
}
