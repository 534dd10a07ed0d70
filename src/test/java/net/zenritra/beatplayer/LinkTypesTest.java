/*
 * Covers the ways a link can end once it is parsed. A download link for two lectures asks for a
 * login, then queues both, and each is reported started and finished. A sample link with p=sample
 * plays at once, logged as user sample, and closing it shows the course list. A downloadPlay link
 * for another user asks for a login again, whatever login is cached, then plays after the download
 * finishes. The tests run in this order on one app state, so the counts taken from server.received
 * build on the steps before them.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.zenritra.beatplayer.member.LoginActivity_;
import net.zenritra.beatplayer.player.PlayerActivity_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The parse-complete branches: download after a login, a sample with none, a cached login of another user, downloadPlay. */
public class LinkTypesTest extends AppTestBase {
  @Test
  public void downloadLinkQueuesBothSampleLinkPlaysCachedLoginOfAnotherUserAsksAgain() {
    // l=L2,L3 names two lectures in one link.
    host.open("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2,L3&p=PAY1&sid=SALE1&t=download", server);
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 30000);
    host.type("user_password", "pass1");
    host.click("login_button");
    String downloaded = RuntimeEnvironment.getApplication().getString(R.string.local_file_time_format);
    // Both rows must show the downloaded-file time format with their own durations, 00:45 and
    // 00:40.
    host.runUntil(() -> host.screen().contains("2. First steps\n  " + String.format(downloaded, "00:45"))
        && host.screen().contains("3. Audio drill\n  " + String.format(downloaded, "00:40")), 30000);
    // queued in the link's order, each approved and reported finished
    List<String> reports = new ArrayList<>();
    for (JSONObject r : server.received("downloadProgress")) reports.add(r.optString("lectureId") + r.optString("finished"));
    // The very first report is L2 not finished, so L2 was queued first, as the link ordered it.
    assertEquals("L2false", reports.get(0));
    assertTrue(reports.contains("L2true") && reports.contains("L3false") && reports.contains("L3true"));

    int logins = server.received("login").size();
    host.open("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L1&p=sample&sid=SALE1&t=stream", server);
    host.runUntil(() -> {
      assertFalse(host.foreground() instanceof LoginActivity_);
      return host.foreground() instanceof PlayerActivity_;
    }, 30000);
    // The first playLog the server got belongs to this sample, since the downloads before it sent
    // none.
    JSONObject prepare = server.received("playLog").get(0);
    assertEquals("L1", prepare.optString("lectureId"));
    assertEquals("sample", prepare.optString("userId"));
    host.runUntil(() -> host.screen().contains("00:00:30"), 10000); // opened
    host.click("close_btn"); // the course's lectures under the player
    host.runUntil(() -> host.foreground() instanceof MainActivity_ && host.screen().contains("2. First steps"), 10000);

    host.open("beatplayer://lms.test?s=SITE1&u=user2&c=C1&l=L2&p=PAY1&sid=SALE1&t=downloadPlay", server);
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 30000);
    // None of the login requests sent since the sample link may carry login=true.
    for (JSONObject login : server.received("login").subList(logins, server.received("login").size()))
      assertFalse("true".equals(login.optString("login")));

    // downloadPlay: the lecture plays once its download is done
    host.type("user_password", "pass2");
    host.click("login_button");
    host.runUntil(() -> host.foreground() instanceof PlayerActivity_, 30000);
    List<JSONObject> progress = server.received("downloadProgress");
    // The last progress report is L2 finished, so the download was done before the player opened.
    assertEquals("L2true", progress.get(progress.size() - 1).optString("lectureId") + progress.get(progress.size() - 1).optString("finished"));
    List<JSONObject> logs = server.received("playLog");
    assertEquals("user2 L2", logs.get(logs.size() - 1).optString("userId") + " " + logs.get(logs.size() - 1).optString("lectureId"));
  }
}
