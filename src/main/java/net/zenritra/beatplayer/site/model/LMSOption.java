/*
 * Holds the option set that a site's manager URL returns. It keeps only a fixed list of names from
 * the response JSON and exposes them as typed getters. The constructor registers every listed name
 * in keys, but copies into param only the names the response actually contains, so an absent
 * option stays absent rather than holding null. Getters read back through getString: the boolean
 * getters turn string flags into booleans with their own defaults for a missing value, and
 * getBlackList turns a JSON array into a list. SiteSyncTask builds one from the manager response,
 * and Site builds one from the decrypted cache JSON.
 */
package net.zenritra.beatplayer.site.model;

import com.selvevel.lib.log.KLog;

import java.util.ArrayList;
import java.util.List;

import net.zenritra.beatplayer.common.JSONParsableObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class LMSOption extends JSONParsableObject {

    public LMSOption(JSONObject jsonObject) {
        try {

            // Any response key not named here is dropped, so a new option must be added to this
            // array before a getter can read it.
            String[] parameters = {
                    "siteId", "deviceCheck", "deviceCount", "downCount", "useMultiplier",
                    "multipleNum", "playFlag", "astreaming", "istreaming", "aDownload",
                    "iDownload", "useStreaming", "useDownload", "useResume", "time",
                    "siteName", "siteDesc", "siteIcon", "siteSplash", "loginUrl",
                    "lectureUrl", "courseUrl", "downloadUrl", "fileDeleteUrl", "secretKey",
                    "resultCode", "errorMsg", "mediaDomain", "playLogUrl", "playLogSave",
                    "overlapType", "encryptMethod", "managerUrl", "subtitleType", "bookMarkUrl",
                    "enableOffline", "replayType"
                    , "blackList"
                    , "studyPercentView"
                    , "lectureTimeView"
            };
            // Names go into keys even when the response lacks them, while param receives only the
            // ones present; if an exception interrupts the loop, the later names are neither
            // registered nor copied.
            for(String key : parameters) {
                keys.add(key);

                if (jsonObject.has(key)) {
                    param.put(key, jsonObject.get(key));
                }

            }
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    public String getSiteName() {
        return getString("siteName");
    }

    public String getIconDownloadUrl() {
        return getString("siteIcon");
    }

    public String getSplashDownloadUrl() {
        return getString("siteSplash");
    }

    public String getCourseUrl() {
        return getString("courseUrl");
    }

    public String getLectureUrl() {
        return getString("lectureUrl");
    }

    public String getSecretKey() {
        return getString("secretKey");
    }

    public String getSubtitleType() {
        return getString("subtitleType");
    }

    public String getEnableOffline() {
        return getString("enableOffline");
    }

    public String getFileDeleteUrl() {
        return getString("fileDeleteUrl");
    }

    public String getDownloadUrl() {
        return getString("downloadUrl");
    }

    public String getPlayLogSaveUrl() {
        return getString("playLogSave");
    }

    public String getPlayLogUrl() {
        return getString("playLogUrl");
    }

    public String getOverlapType() {
        return getString("overlapType");
    }

    /**
     * Reads the same subtitleType value as getSubtitleType.
     */
    public String subtitleType() {
        return getString("subtitleType");
    }

    public String getLoginUrl() {
        return getString("loginUrl");
    }

    public String getBookmarkUrl() {
        return getString("bookMarkUrl");
    }

    public String getReplayType() {
        // Falls back to "NO" when getString yields null, as for a response without replayType;
        // when a value is present it is read a second time.
        return getString("replayType")!=null?getString("replayType"):"NO";
    }

    /**
     * Defaults to true when useDownload is absent; when present, only a case-insensitive "true"
     * enables it, so "TRUE" gives true and "yes" gives false. If reading the value throws,
     * including a null value reaching toLowerCase, the exception is logged and the default true is
     * returned.
     */
    public boolean downloadSupported() {
        boolean result = true;

        try {
            if (param.has("useDownload")) {
                String isUseDownload = getString("useDownload");

                result = isUseDownload.toLowerCase().equals("true");
            }

        } catch (Exception e) {
            KLog.e(e);
        }

        return result;
    }

    /**
     * Also true when useStreaming is absent, but the initial false is what an exception leaves, so
     * a failing read here turns streaming off while the same failure in downloadSupported leaves
     * download on.
     */
    public boolean streamingSupported() {
        boolean result = false;

        try {
            if (param.has("useStreaming")) {
                String isUseStreaming = getString("useStreaming");

                result = isUseStreaming.toLowerCase().equals("true");
            } else {
                result = true;
            }
        } catch (Exception e) {
            KLog.e(e);
        }

        return result;
    }

    /**
     * A missing or non-array blackList is logged and yields an empty list; if reading an element
     * fails, the elements read before it are kept.
     */
    public List<String> getBlackList() {
        List<String> list = new ArrayList<String>();

        try {
            JSONArray value = param.getJSONArray("blackList");

            for (int i = 0; i < value.length(); i++) {
                String data = value.getString(i);
                list.add(data);
            }
        } catch (Exception e) {
            KLog.e(e);
        }

        return list;
    }

    /**
     * Only a non-null value equal to "true", ignoring case, gives true; a missing studyPercentView
     * gives false.
     */
    public boolean getStudyProgressVisible() {
        boolean result = false;
        String value = getString("studyPercentView");
        if(value != null){
            result = value.equalsIgnoreCase("true");
        }
        return result;
    }

    /**
     * Same rule as getStudyProgressVisible, applied to lectureTimeView.
     */
    public boolean getMediaLengthVisible(){
        boolean result = false;
        String value = getString("lectureTimeView");
        if(value != null){
            result = value.equalsIgnoreCase("true");
        }
        return result;
    }

}
