/*
 * Read-only snapshot of a lecture's identity and display name, copied column by column from a
 * database cursor row at construction. The cursor must be positioned on a row with siteId,
 * courseId, lectureId, isSample and name columns.
 */
package net.zenritra.beatplayer.lecture.model;

import android.database.Cursor;

public class LectureIdentity {
    private String mSiteId;
    private String mCourseId;
    private String mLectureId;
    private boolean mIsSample;
    private String mLectureName;

    public LectureIdentity(Cursor c)
    {
        mSiteId = c.getString(c.getColumnIndex("siteId"));
        mCourseId = c.getString(c.getColumnIndex("courseId"));
        mLectureId = c.getString(c.getColumnIndex("lectureId"));
        // Only the value 1 marks a sample lecture.
        mIsSample = (c.getInt(c.getColumnIndex("isSample")) == 1) ? true : false;
        mLectureName = c.getString(c.getColumnIndex("name"));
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

    public boolean isSample() {
        return mIsSample;
    }

    public String getLectureName() {
        return mLectureName;
    }

}
