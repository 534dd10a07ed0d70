package net.zenritra.beatplayer.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.course.CourseListFragment_;
import net.zenritra.beatplayer.member.LoginActivity_;
import net.zenritra.beatplayer.setting.SettingActivity_;

import org.json.JSONObject;
import org.junit.Test;

/** What a tap on a site opens, by its cached account, the last link's user and its lectures. */
public class SiteTapRulesTest extends TwoSitesBase {
  @Test
  public void tapOpensTheCoursesOrTheLoginScreen() {
    addTwoSites();
    login("Stand-in Academy", "user1", "pass1");
    back();

    // the one cached account logs in by itself
    tapOpensCourses("Stand-in Academy", 2);
    back();

    // unless the last link named another user
    URLParser.getInstance().lastQueryUserId = "user2";
    page("Stand-in Academy").performClick();
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 3000);
    assertEquals(2, logins());
    back();

    // a site whose stored lectures are all samples needs no login (nor shows one in settings)
    BeatDBHelper.getInstance().deleteLecturesOfCourse("SITE2", "D1", "kim");
    tapOpensCourses("Second Campus", 2);
    host.click("nav_setting");
    host.runUntil(() -> host.foreground() instanceof SettingActivity_, 3000);
    assertEquals(View.GONE, host.foreground().findViewById(R.id.login_section).getVisibility());
    host.click("nav_close");
    host.run(500);
    back();

    // with no network the cached account is checked here
    ConnectivityManager network = (ConnectivityManager) host.foreground().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    tapOpensCourses("Stand-in Academy", 2);
  }

  private void tapOpensCourses(String site, int logins) {
    page(site).performClick();
    host.runUntil(() -> shown() instanceof CourseListFragment_ || host.foreground() instanceof LoginActivity_, 3000);
    assertTrue(host.screen(), shown() instanceof CourseListFragment_);
    assertEquals(logins, logins());
  }

  private int logins() {
    int n = 0;
    for (JSONObject login : server.received("login")) n += login.optString("login").equals("true") ? 1 : 0;
    return n;
  }
}
