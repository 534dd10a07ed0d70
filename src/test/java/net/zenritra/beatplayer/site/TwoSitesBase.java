package net.zenritra.beatplayer.site;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.zenritra.beatplayer.AppTestBase;
import net.zenritra.beatplayer.MainActivity_;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.course.CourseListFragment_;
import net.zenritra.beatplayer.member.LoginActivity_;

/** Site list, login and settings tests: the app started, then two sites added by links. */
public abstract class TwoSitesBase extends AppTestBase {
  /** Each link names a paid lecture, so each asks for a login, which the user leaves with back. */
  protected void addTwoSites() {
    host.launch();
    host.runUntil(() -> host.foreground() instanceof MainActivity_, 5000);
    open("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&p=PAY1&sid=SALE1&t=stream");
    back();
    open("beatplayer://lms2.test?s=SITE2&u=kim&c=D1&l=M2&p=PAY3&sid=SALE3&t=stream");
    back();
  }

  protected void open(String link) {
    host.open(link, server);
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 10000);
  }

  protected void back() {
    host.click("nav_back");
    host.run(1000);
  }

  /** Taps the site's page, logs in and waits for the course list. */
  protected void login(String site, String id, String password) {
    page(site).performClick();
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 5000);
    host.type("user_id", id);
    host.type("user_password", password);
    host.click("login_button");
    host.runUntil(() -> shown() instanceof CourseListFragment_, 5000);
    host.run(1000);
  }

  public Fragment shown() {
    return host.foreground() instanceof MainActivity_ ? ((MainActivity_) host.foreground())
        .getSupportFragmentManager().findFragmentById(R.id.main_content) : null;
  }

  /** The site list's page that shows the name. */
  protected View page(String name) {
    ViewPager pager = host.foreground().findViewById(R.id.list);
    for (int i = 0; i < pager.getChildCount(); i++) {
      View page = pager.getChildAt(i);
      if (name.equals(((TextView) page.findViewById(R.id.site_title)).getText().toString())) return page;
    }
    throw new AssertionError("no page " + name + "; " + host.screen());
  }

  /** Taps the row of the shown list that shows the text. */
  protected void tapRow(String text) {
    ListView list = host.foreground().findViewById(R.id.main_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (texts(list.getChildAt(i)).contains(text)) {
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        return;
      }
    }
    throw new AssertionError("no row " + text + "; " + host.screen());
  }

  private static String texts(View view) {
    String all = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      all += texts(((ViewGroup) view).getChildAt(i));
    }
    return all;
  }
}
