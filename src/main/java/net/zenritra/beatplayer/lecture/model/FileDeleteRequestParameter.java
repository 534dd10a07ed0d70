/*
 * Builds the request parameters for a server-side file delete, either for one lecture or for
 * several lectures of the same course. Both constructors register the parameter names in keys and
 * then fill values with putString; the caller checks validate() and sends getEncryptedParameter(),
 * as LectureManager.deleteLecture does. Errors are logged rather than thrown, leaving the object
 * partly filled.
 */
package net.zenritra.beatplayer.lecture.model;

import android.text.TextUtils;

import com.selvevel.lib.log.KLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenritra.beatplayer.common.CommonRequestParameter;
import net.zenritra.beatplayer.member.LoginManager;

public class FileDeleteRequestParameter extends CommonRequestParameter {

    public FileDeleteRequestParameter(Lecture lecture)
    {
        try
        {

            /**
             * 파라미터 목록
             */
            String[] list = {
                    "type",
                    "siteId",
                    "payId",
                    "courseId",
                    "lectureId",
                    "playerInfo",
                    "userId",
                    "extraId",
                    "deviceId"
            };
            Collections.addAll(keys, list);

            // A logged-out user still sends a fixed placeholder id instead of a null one.
            String userId = LoginManager.getInstance().getUserId();
            if(userId == null)
                userId = "delete_without_login";

            putString("type", "deleteFile");
            putString("playerInfo", "mal");
            putString("userId", userId);
            putString("siteId", lecture.getSiteId());
            putString("courseId", lecture.getCourseId());
            putString("lectureId", lecture.getLectureId());
            putString("payId", lecture.getPayId());
        }
        catch (Exception e)
        {
            KLog.e(e);
        }
    }

    /**
     * Site, course and pay ids come from the first lecture only, so all lectures in the list are
     * expected to share them.
     */
    public FileDeleteRequestParameter(List<Lecture> lectures) {
        try
        {
            // An empty list throws here; the catch logs it and no values are set.
            Lecture lecture = lectures.get(0);

            /**
             * 파라미터 목록
             */
            String[] list = {
                    "type",
                    "siteId",
                    "payId",
                    "courseId",
                    "lectureId",
                    "playerInfo",
                    "userId",
                    "extraId",
                    "deviceId"
            };
            Collections.addAll(keys, list);

            String userId = LoginManager.getInstance().getUserId();
            if(userId == null)
                userId = "delete_without_login";

            // Ids are joined in list order; for example lectures 10, 11 and 12 give lectureId
            // "10,11,12".
            List<String> idList = new ArrayList<>();
            for (Lecture l : lectures) {
                idList.add(l.getLectureId());
            }

            putString("type", "deleteFile");
            putString("playerInfo", "mal");
            putString("userId", userId);
            putString("siteId", lecture.getSiteId());
            putString("courseId", lecture.getCourseId());
            putString("lectureId", TextUtils.join(",", idList));
            putString("payId", lecture.getPayId());
        }
        catch (Exception e)
        {
            KLog.e(e);
        }
    }
}
