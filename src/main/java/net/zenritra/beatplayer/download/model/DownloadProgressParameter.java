/*
 * Builds the request body that reports a lecture download's state to the site's download URL. The
 * private constructor copies the identifying fields from the lecture's JSON and the logged-in user
 * id, and each of the three factory methods adds the fields for one moment: start, progress or
 * end. All three set "playerInfo" to the same value. Exceptions are logged and swallowed, so a
 * factory always returns an object, even when some fields could not be filled.
 */
package net.zenritra.beatplayer.download.model;

import com.selvevel.lib.log.KLog;

import java.util.Collections;

import net.zenritra.beatplayer.common.CommonRequestParameter;
import net.zenritra.beatplayer.member.LoginManager;

import org.json.JSONObject;

public class DownloadProgressParameter extends CommonRequestParameter {
    private DownloadProgressParameter(JSONObject jsonObject) {
        try {
            String[] arrKeys = {"type", "siteId", "payId", "courseId", "lectureId", "finished", "progress"
                    , "saleId", "userId", "deviceId", "playerInfo", "extraId", "checkId"};
            // keys names every field of this request, including "deviceId" and "extraId", which
            // nothing in this class fills.
            Collections.addAll(keys, arrKeys);

            param.put("type", "downloadProgress");
            // org.json's get throws when the key is absent, so a missing "siteId" skips every
            // later put and leaves only "type" filled.
            param.put("siteId", jsonObject.get("siteId"));
            param.put("courseId", jsonObject.get("courseId"));
            putString("lectureId", jsonObject.getString("lectureId"));
            param.put("payId", jsonObject.get("payId"));
            param.put("saleId", jsonObject.get("saleId"));

            String userId = LoginManager.getInstance().getUserId();
            // A logged-out user is sent as an empty string, so the "userId" key is always present.
            if(userId == null) userId = "";
            param.put("userId", userId);
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    public static DownloadProgressParameter getStartParameter(JSONObject jsonObject) {
        DownloadProgressParameter downloadProgressParameter = new DownloadProgressParameter(jsonObject);

        try {
            downloadProgressParameter.getParameter().put("finished", "false");
            // The start report always says zero progress and uses checkId "0", because the task's
            // own check id is sent only with later reports.
            downloadProgressParameter.getParameter().put("progress", 0.0);
            downloadProgressParameter.getParameter().put("playerInfo", "mal");
            downloadProgressParameter.getParameter().put("checkId", "0");
        } catch (Exception e) {
            KLog.e(e);
        }

        return downloadProgressParameter;
    }

    public static DownloadProgressParameter getProgressParameter(JSONObject jsonObject, long bytesWritten, String checkId) {
        DownloadProgressParameter downloadProgressParameter = new DownloadProgressParameter(jsonObject);

        try {
            downloadProgressParameter.getParameter().put("finished", "false");
            // progress carries the raw byte count, not a percentage; for example, 3,000,000 bytes
            // written is sent as 3000000.
            downloadProgressParameter.getParameter().put("progress", bytesWritten);
            downloadProgressParameter.getParameter().put("playerInfo", "mal");
            downloadProgressParameter.getParameter().put("checkId", checkId);
        } catch (Exception e) {
            KLog.e(e);
        }

        return downloadProgressParameter;
    }

    public static DownloadProgressParameter getEndParameter(JSONObject jsonObject, long bytesWritten, String checkId) {
        DownloadProgressParameter downloadProgressParameter = new DownloadProgressParameter(jsonObject);

        try {
            // The only difference from getProgressParameter is "finished", which is the string
            // "true" rather than a boolean.
            downloadProgressParameter.getParameter().put("finished", "true");
            downloadProgressParameter.getParameter().put("progress", bytesWritten);
            downloadProgressParameter.getParameter().put("playerInfo", "mal");
            downloadProgressParameter.getParameter().put("checkId", checkId);
        } catch (Exception e) {
            KLog.e(e);
        }

        return downloadProgressParameter;
    }
}
