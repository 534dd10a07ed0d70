/*
 * Read-only bookmark built from a database cursor whose columns 0 to 3 hold the site, course and
 * lecture ids and the mark time.
 */
package net.zenritra.beatplayer.bookmark.model;

import android.database.Cursor;

import com.selvevel.lib.log.KLog;

public class Bookmark {
    private String mSiteId;
    private String mCourseId;
    private String mLectureId;
    private double mTime;

    public Bookmark(Cursor c) {
        try {
            mSiteId = c.getString(0);
            mCourseId = c.getString(1);
            mLectureId = c.getString(2);
            // The time is read with getLong, so a fractional value such as 12.7 becomes 12.0. A
            // failure in any column is logged, and the later fields keep their defaults of null or
            // 0.
            mTime = c.getLong(3);
        } catch (Exception e) {
            KLog.e(e);
        }
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getCourseId() {
        return mCourseId;
    }

    public String getLectureId() {
        return mLectureId;
    }

    public double getTime() {
        return mTime;
    }
}
