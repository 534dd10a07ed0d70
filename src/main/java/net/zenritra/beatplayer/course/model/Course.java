/*
 * Holds a course's fields as a key/value map from the parent class, built either from a server
 * JSON object or from an encrypted database row. The cursor constructor decrypts the row's blob,
 * records the JSON in the course cache under a resolved user id, then fills the fields the same
 * way as the JSON constructor. The accessors read values by fixed key names, and expired applies a
 * one-day grace period to the end date.
 */
package net.zenritra.beatplayer.course.model;

import android.database.Cursor;

import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.util.Collections;
import java.util.Iterator;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.common.JSONParsableObject;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.member.LoginManager;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Course extends JSONParsableObject {

    public Course(JSONObject obj) {
        init(obj);
    }

    private void init(JSONObject obj) {
        try {
            // The keys list names the fields the parent class treats as this object's own, but the
            // loop below copies every key in obj, listed or not; an exception is logged and leaves
            // the object partly filled.
            final String[] list = {"siteId", "courseId", "payId", "courseName", "suspended", "endDate", "time"};
            Collections.addAll(keys, list);

            for(Iterator<String> it = obj.keys(); it.hasNext();) {
                String key = it.next();
                param.put(key, obj.get(key));
            }
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    public Course(Cursor c) {
        try {
            // Column 0 must hold the encrypted JSON, and the cursor must also have siteId and
            // courseId columns.
            byte[] data = c.getBlob(0);
            String json = STCryptor.decryptData(data, Constants.LOCAL_CACHE_ENCRYPTION_TYPE);
            JSONObject jsonObject = new JSONObject(json);

            String siteId = c.getString(c.getColumnIndex("siteId"));
            String courseId = c.getString(c.getColumnIndex("courseId"));
            // Gets last used memberId
            String userId = LoginManager.getInstance().getUserId();
            // The user id falls back from the logged-in user to the last id stored for this site,
            // then to the literal "sample"; for example, with nobody logged in and no stored id
            // for site "s1", the cache entry is keyed under "sample".
            if(userId == null) {
                // will not be login state
                String key = "last_uid_" + siteId;
                userId = KKeyValueStore.getString(key);
            }

            if(userId == null) {
                userId = "sample";
            }

            BeatDBHelper.getInstance().addCourseCache(siteId, courseId, userId, jsonObject);

            init(jsonObject);
        } catch(Exception e) {
            KLog.e(e);
        }
    }

    public String getSiteId() {
        return getString("siteId");
    }

    public String getCourseId() {
        return getString("courseId");
    }

    public String getPayId() { return getString("payId"); }

    public String getCourseName() {
        return getString("courseName");
    }

    public boolean getSuspended() {
        return getBoolean("suspended");
    }

    public String getEndDateString() {
        return getString("endDate");
    }

    public boolean expired() {
        String dateExpire = getEndDateString();
        // A course with no end date never expires.
        if(dateExpire == null) {
            return false;
        }

        // A malformed date string makes DateTime.parse throw, and it is not caught here.
        DateTime expire = DateTime.parse(dateExpire);

        if(expire != null) {
            DateTime now = new DateTime();
            // The grace period means an end date at 00:00 of a day counts as expired only after
            // 00:00 of the next day has passed.
            expire = expire.plusHours(24);

            if(expire.getMillis() < now.getMillis()) {
                return true;
            }
        }
        return false;
    }
}
