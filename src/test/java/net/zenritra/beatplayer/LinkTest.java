/*
 * Follows one stream link for a paid lecture from start to end. The link stores the site, course
 * and four lectures, asks for a login, then opens the player after a prepare play log, with the
 * lecture list shown under it. Opening the same link again reaches a new player without the login
 * screen but still sends a login request. A free sample link then plays, and closing its player
 * shows the course's rows.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.zenritra.beatplayer.lecture.LectureListFragment_;
import net.zenritra.beatplayer.member.LoginActivity_;
import net.zenritra.beatplayer.player.PlayerActivity_;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** A stream link for a paid lecture: stored, login, prepare log, lecture list, player; then again from the cached login; a sample's list after its player. */
public class LinkTest extends AppTestBase {
  private static final String LINK = "beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&p=PAY1&sid=SALE1&t=stream";

  @Test
  public void streamLinkLogsInThenPlaysAndNextTimePlaysFromTheCachedLogin() {
    host.open(LINK, server);
    host.runUntil(() -> host.foreground() instanceof MainActivity_, 10000);
    MainActivity_ main = (MainActivity_) host.foreground();
    // The login screen opens only after the link's site, course and lectures are stored, so the
    // database checks below can pass.
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 30000);

    BeatDBHelper db = BeatDBHelper.getInstance();
    assertNotNull(db.getSite("SITE1"));
    assertNotNull(db.getCourse("SITE1", "C1", "user1"));
    assertEquals(4, db.getLectureListOf("SITE1", "C1", "user1").size());

    host.type("user_password", "pass1");
    host.click("login_button");
    host.runUntil(() -> host.foreground() instanceof PlayerActivity_, 30000);
    List<JSONObject> logs = server.received("playLog");
    assertEquals("prepare", logs.get(0).optString("action"));
    assertEquals("L2", logs.get(0).optString("lectureId"));
    // The MainActivity_ instance captured earlier now holds the lecture list under the player.
    assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LectureListFragment_);
    assertTrue(host.screen().contains("2. First steps"));

    Activity first = host.foreground();
    int logins = server.received("login").size();
    host.open(LINK, server);
    // The assertion inside the condition fails the test at once if the login screen comes up at
    // any step of the wait.
    host.runUntil(() -> {
      assertFalse(host.foreground() instanceof LoginActivity_);
      return host.foreground() instanceof PlayerActivity_ && host.foreground() != first;
    }, 30000);
    // The login count must grow: the cached login still sends a login request to the server.
    assertTrue(server.received("login").size() > logins);
    assertEquals("L2", server.received("playLog").get(server.received("playLog").size() - 1).optString("lectureId"));

    // a sample lecture asks no login; closing its player shows the course's rows of the link's user
    Activity second = host.foreground();
    host.open("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L1&p=PAY1&sid=SALE1&t=stream", server);
    host.runUntil(() -> host.foreground() instanceof PlayerActivity_ && host.foreground() != second, 30000);
    // 00:00:30 appearing on screen shows the sample's player has opened.
    host.runUntil(() -> host.screen().contains("00:00:30"), 10000);
    host.click("close_btn");
    host.runUntil(() -> host.foreground() instanceof MainActivity_
        && host.screen().contains("1. Welcome (free sample)") && host.screen().contains("4. Live recap (streaming only)"), 10000);
  }
}
