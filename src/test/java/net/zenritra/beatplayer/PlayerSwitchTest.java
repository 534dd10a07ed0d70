package net.zenritra.beatplayer;

import static net.zenritra.beatplayer.PlaybackTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import net.zenritra.beatplayer.player.PlaybackManager;
import net.zenritra.beatplayer.player.PlayerActivity_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Previous / next open the neighbours (finish log out, prepare log in), the first one says so; the
 * lecture played before offers to continue where the server says it stopped; a failed start log
 * closes the player; a lecture that can't play is passed over.
 */
public class PlayerSwitchTest extends AppTestBase {
  @Test
  public void neighboursContinuePromptAndFailedStartLog() throws Exception {
    PlayerActivity_ player = PlaybackTest.openAsUser1(host, server);
    host.run(4500);
    host.click("open_prev_btn");
    host.runUntil(() -> logs(server, "start").size() == 2, 10000);
    assertEquals("L2", logs(server, "finish").get(0).getString("lectureId"));
    List<JSONObject> prepares = logs(server, "prepare");
    assertEquals("L1", prepares.get(prepares.size() - 1).getString("lectureId"));
    assertEquals("1. Welcome (free sample)", ((TextView) player.findViewById(R.id.title)).getText().toString());
    host.click("open_prev_btn");
    assertEquals(player.getString(R.string.message_first_lecture), ShadowToast.getTextOfLatestToast());

    host.click("open_next_btn");
    host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
    double last = logs(server, "finish").get(0).getDouble("lastMediaTime");
    String movieLastTime = PlaybackManager.getInstance().getCurrentItem().getMovieLastTime();
    assertEquals(last, Double.parseDouble(movieLastTime), 0.001);
    server.stop();
    host.click("confirm_button");
    host.run(300);
    double at = ((SeekBar) player.findViewById(R.id.seekBar)).getProgress() / 1000.0;
    assertTrue(last + " " + at, at >= (int) last - 0.05 && at < (int) last + 2); // whole seconds
    host.runUntil(() -> host.foreground() instanceof MainActivity_, 20000);

    // next passes over L15, which has neither a file nor a stream URL, and previous comes back
    startServer();
    TextView title = PlaybackTest.openAs(host, server,
        "beatplayer://lms.test?s=SITE1&u=user3&c=C4&l=L14&p=PAY&sid=SALE&t=stream", "pass3").findViewById(R.id.title);
    host.click("open_next_btn");
    host.runUntil(() -> logs(server, "start").size() == 2, 10000);
    assertEquals("L16", logs(server, "prepare").get(1).getString("lectureId"));
    assertEquals("6. Questions", title.getText().toString());
    host.click("open_prev_btn");
    host.runUntil(() -> logs(server, "prepare").size() == 3, 10000);
    assertEquals("L14", logs(server, "prepare").get(2).getString("lectureId"));
    host.runUntil(() -> title.getText().toString().equals("4. Past tense"), 10000);
  }
}
