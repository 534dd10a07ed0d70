/*
 * Plays the stored stream link end to end as user1 and checks the player screen against the update
 * and finish logs the stub server records. openAsUser1 and openAs carry the login steps and are
 * reused by the other player tests, while logs filters the server's received play logs by their
 * action field. Time advances either through host.run or by idling the main looper, which is how
 * the test reaches the periodic update without real waiting.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.zenritra.beatplayer.member.LoginActivity_;
import net.zenritra.beatplayer.player.PlayerActivity_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.lms.LmsServer;

/** A stream link plays its lecture: start log, moving time, update logs, A-B repeat, back twice. */
public class PlaybackTest extends AppTestBase {
  /**
   * Shared with PlayLogTest and PlayerSwitchTest: user1, course C1, lecture L2, stream type.
   */
  static final String LINK = "beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&p=PAY1&sid=SALE1&t=stream";

  @Test
  public void streamLinkPlaysAndLogsUntilBackTwice() throws Exception {
    PlayerActivity_ player = openAsUser1(host, server);
    assertEquals("2. First steps", ((TextView) player.findViewById(R.id.title)).getText().toString());
    assertEquals("00:00:45", ((TextView) player.findViewById(R.id.total_time)).getText().toString());
    SeekBar seek = player.findViewById(R.id.seekBar);
    host.run(3000);
    // Seek bar progress is in milliseconds: after 3000 ms of running, more than 2000 shows
    // playback has moved.
    assertTrue(seek.getProgress() > 2000);

    // Idling 120 s of looper time lets the periodic update log fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
    host.runUntil(() -> logs(server, "update").size() == 1, 5000);
    JSONObject update = logs(server, "update").get(0);
    double played = update.getDouble("playedMediaTime"), last = update.getDouble("lastMediaTime");
    // At rate 1.0, real played time equals media played time, within 0.15 s.
    assertEquals(played, update.getDouble("playedTime"), 0.15); // at 1.0x
    assertTrue(update.toString(), played > 2 && played <= last + 0.05 && last - played < 2);
    assertEquals(last, update.getDouble("finalMediaTime"), 0.15);

    View pinA = player.findViewById(R.id.pin_a), pinB = player.findViewById(R.id.pin_b);
    // The first tap pins A at the current position, the second pins B 1.5 s later, and the third
    // clears both.
    host.click("repeat_mode_v_btn");
    int a = seek.getProgress();
    assertEquals(View.VISIBLE, pinA.getVisibility());
    assertEquals(View.INVISIBLE, pinB.getVisibility());
    host.run(1500);
    host.click("repeat_mode_v_btn");
    int b = seek.getProgress(), min = b, max = b;
    assertEquals(View.VISIBLE, pinB.getVisibility());
    // Samples the position every 150 ms for 3 s; playback reaching B must jump back to A, so min
    // and max both stay under their pins plus 400 ms.
    for (int i = 0; i < 20; i++) {
      host.run(150);
      min = Math.min(min, seek.getProgress());
      max = Math.max(max, seek.getProgress());
    }
    assertTrue(a + "-" + b + ": " + min + "-" + max, min < a + 400 && max < b + 400);
    host.click("repeat_mode_v_btn");
    assertEquals(View.INVISIBLE, pinA.getVisibility());
    assertEquals(View.INVISIBLE, pinB.getVisibility());

    // leaving for a moment and coming back leaves one chain of update logs
    int updates = logs(server, "update").size();
    host.away();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
    host.run(1000);
    assertEquals(updates + 1, logs(server, "update").size());

    // The first back shows the exit toast without a finish log; the second leaves for MainActivity
    // and sends a finish with the update's study id.
    player.onBackPressed();
    host.run(200);
    assertEquals(player.getString(R.string.message_app_exit), ShadowToast.getTextOfLatestToast());
    assertTrue(logs(server, "finish").isEmpty());
    player.onBackPressed();
    host.runUntil(() -> host.foreground() instanceof MainActivity_, 5000);
    assertEquals(update.getString("studyId"), logs(server, "finish").get(0).getString("studyId"));
  }

  /** Opens the link, logs in as user1 and waits for the start log. */
  static PlayerActivity_ openAsUser1(Host host, LmsServer server) {
    return openAs(host, server, LINK, "pass1");
  }

  /** Opens the link, logs in as its user and waits for the server's first start log. */
  static PlayerActivity_ openAs(Host host, LmsServer server, String link, String password) {
    host.open(link, server);
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 30000);
    host.type("user_password", password);
    host.click("login_button");
    // The first start log means login succeeded and playback began, so the foreground activity is
    // then the player.
    host.runUntil(() -> logs(server, "start").size() == 1, 20000);
    return (PlayerActivity_) host.foreground();
  }

  /**
   * Keeps arrival order; optString gives "" for a missing action, so such logs never match a named
   * action.
   */
  static List<JSONObject> logs(LmsServer server, String action) {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject log : server.received("playLog")) {
      if (log.optString("action").equals(action)) list.add(log);
    }
    return list;
  }
}
