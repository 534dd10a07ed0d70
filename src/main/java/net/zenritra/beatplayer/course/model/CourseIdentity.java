/*
 * Reads only the siteId and courseId columns of the cursor's current row and exposes them
 * read-only; the cursor must contain both columns.
 */
package net.zenritra.beatplayer.course.model;

import android.database.Cursor;

public class CourseIdentity {
    private String mSiteId;
    private String mCourseId;

    public CourseIdentity(Cursor c) {
        mSiteId = c.getString(c.getColumnIndex("siteId"));
        mCourseId = c.getString(c.getColumnIndex("courseId"));
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getCourseId() {
        return mCourseId;
    }
}
