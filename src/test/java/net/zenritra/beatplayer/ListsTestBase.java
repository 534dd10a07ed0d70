package net.zenritra.beatplayer;

import android.widget.ListView;

import net.zenritra.beatplayer.member.LoginActivity_;

/** Start of the course and lecture list tests: a user's courses added by links, as a user does. */
abstract class ListsTestBase extends AppTestBase {
  /** Opens the link (its query after the site) and waits until it is stored and handled. */
  protected void link(String query) {
    int before = server.received("lectureInfo").size();
    host.open("beatplayer://lms.test?" + query, server);
    host.runUntil(() -> server.received("lectureInfo").size() > before, 20000);
    host.run(2500);
  }

  /** Answers the login screen that the first link of a site opens. */
  protected void login(String password) {
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 10000);
    host.type("user_password", password);
    host.click("login_button");
    host.runUntil(() -> host.foreground() instanceof MainActivity_, 10000);
    host.run(1500);
  }

  /** Taps (or long-presses) the view with that id in the list's row at that position. */
  protected void row(String id, int position, boolean hold) {
    list().setSelection(position);
    host.run(300);
    host.tap(id, position - list().getFirstVisiblePosition(), hold);
    host.run(1500);
  }

  protected ListView list() {
    return host.foreground().findViewById(R.id.main_list);
  }

  protected boolean shows(int stringId) {
    return host.screen().contains(host.foreground().getString(stringId));
  }
}
