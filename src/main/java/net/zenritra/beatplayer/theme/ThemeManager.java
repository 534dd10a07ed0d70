/*
 * Resolves UI colors from the currently selected site's theme strings, falling back to fixed
 * defaults when no site is selected or a field is null or empty. Each getter re-reads the
 * selection on every call, so results follow a site change at once. update() only broadcasts a
 * notification so listeners can query the getters again. isBrightColor classifies a color by
 * weighted perceived brightness.
 */
package net.zenritra.beatplayer.theme;

import android.graphics.Color;

import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

public class ThemeManager {
    public static final String THEME_UPDATE_INTENT =
            "THEME_UPDATE_INTENT";

    private static final ThemeManager instance = new ThemeManager();

    public static ThemeManager getInstance() {
        return instance;
    }

    /**
     * Stores nothing and only signals listeners, so the selected site should already be changed
     * before this is called.
     */
    public static void update() {
        BeatBroadcastManager.send(THEME_UPDATE_INTENT);
    }

    /**
     * Tells callers whether the site defines an explicit color, since getThemeColor returns a grey
     * default that is otherwise indistinguishable from a real value.
     */
    public static boolean hasThemeColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site == null)
            return false;

        return (site.getThemeColor() != null && !site.getThemeColor().isEmpty());
    }

    public static int getThemeColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        // Only null and empty strings are filtered out, so a malformed string reaches
        // Color.parseColor, which throws IllegalArgumentException.
        if (site != null && site.getThemeColor() != null && !site.getThemeColor().isEmpty())
            return Color.parseColor(site.getThemeColor());
        else
            return Color.rgb(220, 220, 220);
    }


    public static boolean hasTextColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site == null)
            return false;

        return (site.getTextColor() != null && !site.getTextColor().isEmpty());
    }

    public static int getTextColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site != null && site.getTextColor() != null && !site.getTextColor().isEmpty())
            return Color.parseColor(site.getTextColor());
        else
            return Color.BLACK;
    }

    public static int getTabBarColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site != null && site.getTabBarColor() != null && !site.getTabBarColor().isEmpty())
            return Color.parseColor(site.getTabBarColor());
        else
            return Color.WHITE;
    }

    public static int getBackgroundColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site != null && site.getBackgroundColor() != null && !site.getBackgroundColor().isEmpty())
            return Color.parseColor(site.getBackgroundColor());
        else
            return Color.WHITE;
    }

    public static boolean hasAccentColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site == null)
            return false;

        return (site.getAccentColor() != null && !site.getAccentColor().isEmpty());
    }

    public static int getAccentColor() {
        Site site = SiteManager.getInstance().getSelectedSite();
        if (site != null && site.getAccentColor() != null && !site.getAccentColor().isEmpty())
            return Color.parseColor(site.getAccentColor());
        else
            return Color.RED;
    }

    public static boolean isBrightColor(int color) {
        // Transparent is 0, which would otherwise read as black (all components 0) and be classed
        // as dark.
        if (Color.TRANSPARENT == color)
            return true;

        boolean rtnValue = false;

        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // perceived brightness from weighted RGB components
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        // The truncated value is compared with 200. White gives sqrt(65025) = 255, which is
        // bright. Pure green gives sqrt(65025 * .691) ≈ 211, which is bright. Pure red gives
        // sqrt(65025 * .241) ≈ 125, which is dark.
        if (brightness >= 200)
            rtnValue = true;

        return rtnValue;
    }
}
