/*
 * A playback item for one lecture, built from either a full lecture row or just its site, course
 * and lecture ids. In the identity form the lecture loads lazily. getPayId, getLectureName,
 * hasLocalFile, isStreaming and isAudioFile first call loadLecture, which looks up the row for the
 * current user and then sets the media location, user and site ids and metadata as the lecture
 * constructor does. The id getters prefer the identity when it is present and load nothing. The
 * fetched stream URL and movieLastTime are plain fields that callers set.
 */
package net.zenritra.beatplayer.player.model;

import android.net.Uri;

import com.selvevel.lib.data.KKeyValueStore;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.BeatPlayItem;
import net.zenritra.beatplayer.common.AnswersEvents;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.lecture.model.LectureIdentity;
import net.zenritra.beatplayer.member.LoginManager;

public class PlaylistItem extends BeatPlayItem {
    private String mFetchedStreamUrl;
    private String mMovieLastTime;
    private Lecture mRelatedLecture;
    private LectureIdentity mRelatedLectureIdentity;

    public Lecture getLecture() {
        return mRelatedLecture;
    }

    public String getFetchedStreamUrl() {
        return mFetchedStreamUrl;
    }

    public void setFetchedStreamUrl(String url) {
        mFetchedStreamUrl = url;
    }

    public String getMovieLastTime() {
        return mMovieLastTime;
    }

    public void setMovieLastTime(String time) {
        mMovieLastTime = time;
    }

    /**
     * The lecture stays null until loadLecture finds a row; until then no media location or
     * metadata is set.
     */
    public PlaylistItem(LectureIdentity lectureIdentity) {
        mRelatedLectureIdentity = lectureIdentity;
        mRelatedLecture = null;
    }

    public PlaylistItem(Lecture lecture) {
        mRelatedLecture = lecture;

        // A local file takes priority over the stream URL as the media location.
        if (lecture.hasLocalFile()) {
            Uri uri = Uri.parse(lecture.getLocalPath());
            setMediaLocation(uri.toString());
        } else {
            Uri uri = Uri.parse(lecture.getStreamUrl());
            setMediaLocation(uri.toString());
        }

        String userId = LoginManager.getInstance().getUserId();
        // A missing or empty user id falls back to "sample"; unlike loadLecture, this constructor
        // never reads the stored last user id.
        if (userId == null || userId.isEmpty()) userId = "sample";
        setUID(userId);
        setSID(lecture.getSiteId());

        setMetadata("title", lecture.getLectureName());
        setMetadata("mediaID", lecture.getLectureId());
        setMetadata("courseID", lecture.getCourseId());
    }

    public String getSiteId() {
        // Never triggers loadLecture, so site, course and lecture ids are available even when no
        // lecture row exists.
        return mRelatedLectureIdentity != null ? mRelatedLectureIdentity.getSiteId() : mRelatedLecture.getSiteId();
    }

    public String getCourseId() {
        return mRelatedLectureIdentity != null ? mRelatedLectureIdentity.getCourseId() : mRelatedLecture.getCourseId();
    }

    public String getLectureId() {
        return mRelatedLectureIdentity != null ? mRelatedLectureIdentity.getLectureId() : mRelatedLecture.getLectureId();
    }

    public String getPayId()
    {
        loadLecture();
        // Null when no lecture row can be loaded.
        return mRelatedLecture != null ? mRelatedLecture.getPayId() : null;
    }



    public String getLectureName()
    {
        loadLecture();
        String lectureName;
        if(mRelatedLecture!=null&&mRelatedLecture.getLectureName()!=null)
        {
            lectureName = mRelatedLecture.getLectureName();
        }
        else
        {
            // A missing lecture or name yields an empty string plus an AnswersEvents log, never
            // null.
            lectureName ="";
            AnswersEvents.logWithCourseId("Null LectureName");
        }
        return lectureName;
    }

    public boolean hasLocalFile() {
        loadLecture();
        return mRelatedLecture != null && mRelatedLecture.hasLocalFile();
    }

    public boolean isStreaming() {
        loadLecture();
        // Same as !hasLocalFile(), so an item whose lecture cannot be loaded counts as streaming.
        return !this.hasLocalFile();
    }

    /**
     * A stream URL ending in "mp3" wins, case-insensitively: "a.MP3" gives true. Otherwise the
     * local path is checked, but only when a local file exists. Without a lecture row it is false.
     */
    public boolean isAudioFile() {
        loadLecture();
        if (mRelatedLecture == null) return false;

        String url = mRelatedLecture.getStreamUrl();
        if (url == null || !url.toLowerCase().endsWith("mp3")) {
            if (mRelatedLecture.hasLocalFile()) {
                url = mRelatedLecture.getLocalPath();
                if (url != null && url.toLowerCase().endsWith("mp3")) return true;
            }

            return false;
        }

        return true;
    }

    private void loadLecture() {
        // Runs only until a lecture is found. If the lookup returns null, each later call queries
        // the database again.
        if (mRelatedLecture == null && mRelatedLectureIdentity != null) {
            String userId = LoginManager.getInstance().getUserId();
            // Only a null id from LoginManager falls back to the stored last user for this site,
            // e.g. key "last_uid_s1" for site "s1". An empty id skips the store and becomes
            // "sample".
            if (userId == null) {
                String lastUidKey = "last_uid_" + getSiteId();
                userId = KKeyValueStore.getString(lastUidKey);
            }
            if (userId == null || userId.isEmpty()) userId = "sample";

            Lecture lecture = BeatDBHelper.getInstance().getLecture(mRelatedLectureIdentity.getSiteId(), mRelatedLectureIdentity.getCourseId(), mRelatedLectureIdentity.getLectureId(), userId);
            if (lecture != null) {
                mRelatedLecture = lecture;

                if (lecture.hasLocalFile()) {
                    Uri uri = Uri.parse(lecture.getLocalPath());
                    setMediaLocation(uri.toString());
                } else {
                    Uri uri = Uri.parse(lecture.getStreamUrl());
                    setMediaLocation(uri.toString());
                }

                // Records the user id the lookup actually used, which may be the stored one or the
                // fallback.
                setUID(userId);
                setSID(lecture.getSiteId());

                setMetadata("title", lecture.getLectureName());
                setMetadata("mediaID", lecture.getLectureId());
                setMetadata("courseID", lecture.getCourseId());
            }
        }
    }
}
