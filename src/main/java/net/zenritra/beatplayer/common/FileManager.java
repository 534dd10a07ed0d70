/*
 * Creates the app's folder tree under the internal files directory and builds paths to per-site
 * image files. The Site, Course and Lecture overloads reduce to a site id and an optional course
 * id for the two-argument method. That method nests folders by user, then site, then course, while
 * the icon and splash files live in a site folder that is not under any user.
 */
package net.zenritra.beatplayer.common;

import android.content.Context;

import com.selvevel.lib.KApp;

import java.io.File;

import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

public class FileManager {

    public static void createDirectoryIfNotExist(Site site) {
        createDirectoryIfNotExist(site.getSiteId(), null);
    }

    public static void createDirectoryIfNotExist(Course course) {
        createDirectoryIfNotExist(course.getSiteId(), course.getCourseId());
    }

    public static void createDirectoryIfNotExist(Lecture lecture) {
        createDirectoryIfNotExist(lecture.getSiteId(), lecture.getCourseId());
    }

    /**
     * A null user id uses the folder name "sample". With user "u", site "s1" and course "c1", this
     * ensures SniperPlayer/u, SniperPlayer/u/s1, SniperPlayer/s1 and SniperPlayer/u/s1/c1; a
     * course id without a site id adds nothing beyond the user folder.
     */
    public static void createDirectoryIfNotExist(String siteId, String courseId) {
        String userId = LoginManager.getInstance().getUserId();

        if (userId == null) {
            userId = "sample";
        }

        Context context = KApp.getAppContext();
        File dir = new File(context.getFilesDir() + "/SniperPlayer/" + userId);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (siteId != null) {
            dir = new File(context.getFilesDir() + "/SniperPlayer/" + userId + "/" + siteId);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // This user-independent site folder is where getSiteIconFile and getSiteSplashFile
            // point.
            dir = new File(context.getFilesDir() + "/SniperPlayer/" + siteId);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        if (siteId != null && courseId != null) {
            dir = new File(context.getFilesDir() + "/SniperPlayer/" + userId + "/" + siteId + "/" + courseId);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    public static File getCurrentSiteIconFile() {
        Site item = SiteManager.getInstance().getSelectedSite();
        return getSiteIconFile(item);
    }

    /**
     * Only builds the path: the file may not exist yet, and the site must not be null.
     */
    public static File getSiteIconFile(Site site) {
        Context context = KApp.getAppContext();
        return new File(context.getFilesDir() + "/SniperPlayer/" + site.getSiteId() + "/icon.png");
    }

    public static File getCurrentSiteSplashFile() {
        Site item = SiteManager.getInstance().getSelectedSite();
        return getSiteSplashFile(item);
    }

    public static File getSiteSplashFile(Site site) {
        Context context = KApp.getAppContext();
        return new File(context.getFilesDir() + "/SniperPlayer/" + site.getSiteId() + "/splash.png");
    }

}
