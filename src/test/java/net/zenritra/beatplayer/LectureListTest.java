/*
 * Adds two SITE1 courses for user3 through links, logging in only after the first one, then opens
 * a course's lecture list from the site page. It checks the first row's text, progress bar and
 * download button, then checks that a star is stored, that a tap opens the player, and that a pull
 * refresh sends lectureInfo again and fills the row's progress.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import net.zenritra.beatplayer.player.PlayerActivity_;

import org.junit.Test;

public class LectureListTest extends ListsTestBase {
  @Test
  public void rowsShowTheLectureAStarIsKeptATapPlaysAndRefreshShowsTheProgress() {
    link("s=SITE1&u=user3&c=C3&l=L9&p=PAY3&sid=SALE3");
    login("pass3");
    link("s=SITE1&u=user3&c=C4&l=L11&p=PAY4&sid=SALE4");
    host.click("site_page");
    host.run(2500);
    row("course_name", 1, false);
    host.run(1000);

    View first = list().getChildAt(0);
    assertTrue(host.screen().contains("1. Articles\n  " + host.foreground().getString(R.string.streaming_time_format, "00:20")));
    assertEquals(View.VISIBLE, first.findViewById(R.id.progress).getVisibility());
    assertEquals(View.VISIBLE, first.findViewById(R.id.download).getVisibility());

    host.click("favorite");
    // Clearing the lecture cache makes getLecture read back what the star tap stored.
    BeatDBHelper.getInstance().resetLectureCache();
    assertTrue(BeatDBHelper.getInstance().getLecture("SITE1", "C4", "L11", "user3").isFavorite());

    row("lecture_name", 0, false);
    host.runUntil(() -> host.foreground() instanceof PlayerActivity_, 10000);
    host.run(5000);
    // Two back presses leave the player and return to the lecture list.
    host.foreground().onBackPressed();
    host.foreground().onBackPressed();
    host.run(2000);
    host.pull("swipe_refresh_layout");
    host.run(1500);
    // Three lectureInfo requests are expected: one for each link (link() waits for each) and one
    // from the pull refresh.
    assertEquals(3, server.received("lectureInfo").size());
    assertTrue(((ProgressBar) list().getChildAt(0).findViewById(R.id.progress)).getProgress() > 0);
  }
}
