/*
 * Parses a "beatplayer" scheme link into JSON fields and shared state for the rest of the app.
 * parse() first calls reset(), then copies short query keys (s, u, c, p, t, l, sid, e), then
 * legacy keys (siteid, userid, type, ...) that overwrite the same fields. It then updates the
 * site, course and lecture managers, broadcasts ExternalLinkDidReceiveIntent, and clears the
 * current login account. The single instance keeps the last parsed ids in public fields that other
 * code reads after the broadcast.
 */
package net.zenritra.beatplayer.common;

import android.net.Uri;

import com.selvevel.lib.KApp;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;

import org.json.JSONObject;

public class URLParser extends JSONParsableObject {

    public static final String ExternalLinkDidReceiveIntent = "ExternalLinkDidReceiveIntent";
    public String lastQuerySiteId;
    public String lastQueryCourseId;
    public String lastQueryUserId;
    public String lastQueryLectureId;
    /**
     * Defaults to "0" rather than null, and both reset() and parse() restore that default when no
     * "e" key is given.
     */
    public String lastQueryExtraId = "0";

    private static final URLParser instance = new URLParser();
    private boolean mLaunchFromUrl = false;
    /**
     * Every lecture id from a comma list in "l"; only the first becomes the current lecture.
     */
    public List<String> mDownloadLectureList = new ArrayList<>();

    public static URLParser getInstance() {
        return instance;
    }

    public boolean launchFromUrl() {
        return mLaunchFromUrl;
    }

    public void setLaunchFromUrl(boolean b) {
        mLaunchFromUrl = b;
    }

    public void reset() {
        lastQueryUserId = null;
        lastQuerySiteId = null;
        lastQueryCourseId = null;
        lastQueryLectureId = null;
        lastQueryExtraId = "0";

        SiteManager.getInstance().setLastUrlParsingId(null);
        CourseManager.getInstance().setLastUrlParsingId(null);
        LectureManager.getInstance().setLastUrlParsingId(null);

        // Replaces the JSON object, so earlier references from getParameter() keep the old
        // contents.
        param = new JSONObject();
        mDownloadLectureList.clear();

        String lastLoginUserKey = "last_uid_" + lastQuerySiteId;

        KKeyValueStore.putString(lastLoginUserKey, null);
    }

    public boolean parse(Uri uri) {
        try {
            this.reset();

            // A null scheme throws here, and the catch below turns that into false.
            if (!uri.getScheme().equals("beatplayer")) {
                return false;
            }

            KLog.e(uri.toString());

            // One variable is reused for every optional key, so each value is stored before the
            // next read.
            String param;
            param = uri.getQueryParameter("s");
            if (param != null) {
                this.param.put("siteId", param);
                lastQuerySiteId = param;
            }

            String userId = uri.getQueryParameter("u");
            if (userId != null) {
                this.param.put("userId", userId);
                lastQueryUserId = userId;
            }

            String courseId = uri.getQueryParameter("c");
            if (courseId != null) {
                this.param.put("courseId", courseId);
                lastQueryCourseId = courseId;
            }

            param = uri.getQueryParameter("p");
            if (param != null) {
                this.param.put("payId", param);
            }

            param = uri.getQueryParameter("t");
            if (param != null) {
                this.param.put("linkType", param);
            }

            String lectureId = uri.getQueryParameter("l");
            if (lectureId != null) {
                this.param.put("lectureId", lectureId);
                lastQueryLectureId = lectureId;

                // With limit -1, empty parts are kept: "10,11," gives ["10","11",""], so the list
                // holds an empty entry and lectureId becomes "10".
                String[] array = lastQueryLectureId.split(",", -1);
                if (array.length > 0) {
                    Collections.addAll(mDownloadLectureList, array);

                    this.param.put("lectureId", array[0]);
                    lastQueryLectureId = array[0];
                }
            }

            param = uri.getQueryParameter("sid");
            if (param != null) {
                this.param.put("saleId", param);
            }

            param = uri.getQueryParameter("e");
            if (param != null) {
                this.param.put("extraId", param);
                lastQueryExtraId = param;
            } else {
                lastQueryExtraId = "0";
            }

            // Always stored; because JSONObject.put drops a null value, a link without a host adds
            // nothing here.
            this.param.put("lmsDomain", uri.getHost());

            String payId = uri.getQueryParameter("p");

            //- 샘플, 또는 익명
            if (payId != null && payId.equals("sample") || lastQueryUserId == null || lastQueryUserId.length() == 0) {
                this.lastQueryUserId = "sample";
                this.param.put("userId", "sample");

                LoginManager.getInstance().endSession(KApp.getAppContext());
            }

            //- 로그인 처리
            if (userId != null && userId.length() > 0 && !lastQueryUserId.equals("sample")) {
                String lastLoginUserKey = "last_uid_" + lastQuerySiteId;
                KKeyValueStore.putString(lastLoginUserKey, lastQueryUserId);
            }

            //- 기존 방식 URL
            String siteId = uri.getQueryParameter("siteid");
            if (siteId != null) {
                this.param.put("siteId", siteId);
                lastQuerySiteId = siteId;
            }

            // Legacy "userid" can override the sample user chosen above, since it runs after that
            // step.
            param = uri.getQueryParameter("userid");
            if (param != null) {
                this.param.put("userId", param);
                lastQueryUserId = param;
            }

            param = uri.getQueryParameter("type");
            if (param != null) {
                this.param.put("linkType", param);
            }

            param = uri.getQueryParameter("mediaid");
            if (param != null) {
                this.param.put("mediaid", param);
            }

            param = uri.getQueryParameter("medianame");
            if (param != null) {
                this.param.put("medianame", param);
            }

            param = uri.getQueryParameter("licensekey");
            if (param != null) {
                this.param.put("licensekey", param);
            }

            param = uri.getQueryParameter("extractmsg");
            if (param != null) {
                this.param.put("extractmsg", param);
            }

            //- 서버 주소는 앱에 설정된 서버 안에서만 바꾼다
            param = uri.getQueryParameter("setupurl");
            // setupurl and serviceurl are applied only when scheme and authority match the current
            // value; useragent and credential below are applied as given.
            if (param != null && sameServer(param, Constants.CDNUrlString)) {
                Constants.CDNUrlString = param;
            }

            param = uri.getQueryParameter("serviceurl");
            if (param != null && sameServer(param, Constants.ServiceUrlString)) {
                Constants.ServiceUrlString = param;
            }

            param = uri.getQueryParameter("useragent");
            if (param != null) {
                Constants.USER_AGENT = param;
            }

            param = uri.getQueryParameter("credential");
            if (param != null) {
                Constants.MSCredentialString = param;
            }

            // Only ids present in this link are pushed; reset() already cleared the managers'
            // previous ids.
            if (lastQuerySiteId != null)
                SiteManager.getInstance().setLastUrlParsingId(lastQuerySiteId);
            if (courseId != null)
                CourseManager.getInstance().setLastUrlParsingId(courseId);
            if (lectureId != null)
                LectureManager.getInstance().setLastUrlParsingId(lastQueryLectureId);

            BeatBroadcastManager.send(ExternalLinkDidReceiveIntent);

            // Stores the link's host per site under the site id plus "_lms"; with no site id the
            // key starts with "null".
            KKeyValueStore.putString(lastQuerySiteId + "_lms", uri.getHost());

            LoginManager.getInstance().setCurrentAccount(null);
            LoginManager.getInstance().setIgnoreCachedMultiAccount(true);

            // True when at least one field was set, which includes the host, so most links with a
            // host succeed.
            return this.param.length() > 0;
        } catch (Exception e) {
            KLog.e(e);
            return false;
        }
    }

    /**
     * A link may name another address on the server the app is set to, with the same scheme,
     * host and port, but not another server.
     */
    private static boolean sameServer(String url, String current) {
        Uri named = Uri.parse(url);
        Uri set = Uri.parse(current);
        return named.getScheme() != null && named.getScheme().equals(set.getScheme())
                && named.getEncodedAuthority() != null && named.getEncodedAuthority().equals(set.getEncodedAuthority());
    }
}
