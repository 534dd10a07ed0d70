/*
 * Logs Answers custom events tagged with the caller's location as "ClassName-line", plus optional
 * site and course ids. The three helpers collect the ids from SiteManager and CourseManager and
 * then delegate to log. log walks the current stack trace and uses the first frame that follows
 * the AnswersEvents frames.
 */
package net.zenritra.beatplayer.common;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.selvevel.lib.log.KLog;

import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.site.SiteManager;

public class AnswersEvents {
    public static void logWithSiteId(String category) {
        String sid = SiteManager.currentSiteIdForAnswersEvents();
        log(category, sid, null);
    }

    public static void logWithCourseId(String category) {
        String sid = SiteManager.currentSiteIdForAnswersEvents();
        String cid = CourseManager.currentCourseIdForAnswersEvents();
        log(category, sid, cid);
    }

    public static void logLocation(String category) {
        log(category, null, null);
    }

    public static void log(String category, String sid, String cid) {
        try {
            boolean hit = false;
            for (StackTraceElement elem: Thread.currentThread().getStackTrace()) {
                String fullClassName = elem.getClassName();
                // Keeps the text after the last dot. A name with no dot stays whole, because
                // lastIndexOf returns -1 and the substring starts at 0.
                String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
                int lineNumber = elem.getLineNumber();

                if (hit) {
                    if (className.equals("AnswersEvents") == false) {
                        String location = String.format("%s-%s", className, String.valueOf(lineNumber));
                        // cid takes priority: when it is set, sid is attached too, even if sid is
                        // null. Otherwise sid is attached only when non-null, and loc is always
                        // attached.
                        if (cid != null) {
                            Answers.getInstance().logCustom(new CustomEvent(category)
                                    .putCustomAttribute("sid", sid)
                                    .putCustomAttribute("cid", cid)
                                    .putCustomAttribute("loc", location));
                        } else if (sid != null) {
                            Answers.getInstance().logCustom(new CustomEvent(category)
                                    .putCustomAttribute("sid", sid)
                                    .putCustomAttribute("loc", location));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent(category)
                                    .putCustomAttribute("loc", location));
                        }
                        // Only one event is logged per call. If no frame qualifies, nothing is
                        // logged.
                        return;
                    }
                } else {
                    hit = className.equals("AnswersEvents");
                }
            }
        } catch (Exception e) {
            // Any failure is only logged and never reaches the caller.
            KLog.e(e);
        }
    }
}
