package net.zenritra.beatplayer.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

/**
 * Checks the installed apps against the selected site's black list. An entry with a dot is taken
 * as a package name (a cheap lookup); any other entry is compared with the app labels.
 */
public class SecurityManager {
    private static String sMessage;

    public static boolean hasSecurityBreach(Context context) {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site == null || site.getOption() == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (String entry : site.getOption().getBlackList()) {
            if (entry == null || entry.trim().isEmpty()) continue;
            if (entry.contains(".")) {
                try {
                    return found(pm, pm.getApplicationInfo(entry.trim(), 0));
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                if (entry.trim().equalsIgnoreCase(String.valueOf(pm.getApplicationLabel(info)))) {
                    return found(pm, info);
                }
            }
        }
        return false;
    }

    private static boolean found(PackageManager pm, ApplicationInfo info) {
        sMessage = pm.getApplicationLabel(info) + "이(가) 설치되어 있어 재생할 수 없습니다.";
        return true;
    }

    public static String getMessage() {
        return sMessage;
    }
}
