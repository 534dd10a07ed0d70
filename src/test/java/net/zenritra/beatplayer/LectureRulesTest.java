/*
 * Drives the lecture list through paging, the favourite and download tabs, deleting a download,
 * and every message a row tap can give instead of playing. network() replaces the shadow
 * ConnectivityManager's Wi-Fi and mobile info, so each later tap sees the chosen connection.
 * says() taps a row, asserts the dialog text and closes it with the confirm button. The steps
 * share one app state, so their order matters: later counts build on earlier downloads and
 * deletes.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.selvevel.lib.data.KKeyValueStore;

import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.player.PlayerActivity_;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LectureRulesTest extends ListsTestBase {
  /**
   * Each of the two types is set to CONNECTED or DISCONNECTED; for example network(false, true)
   * leaves only mobile data up.
   */
  private void network(boolean wifi, boolean mobile) {
    ConnectivityManager cm = (ConnectivityManager) host.foreground().getSystemService(Context.CONNECTIVITY_SERVICE);
    for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
      boolean on = type == ConnectivityManager.TYPE_WIFI ? wifi : mobile;
      shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
          : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
  }

  /** Taps the row and checks the message it gives, then closes it. */
  private void says(int position, int message) {
    row("lecture_name", position, false);
    assertTrue(host.screen(), shows(message));
    host.click("confirm_button");
    // The 800 ms run lets the dialog close before the next tap.
    host.run(800);
  }

  @Test
  public void pagesTabsDeleteAndEveryRefusalOfATap() {
    // a visitor plays samples only
    link("s=SITE1&p=sample&c=C1&l=L1&sid=SALE1&t=stream");
    host.runUntil(() -> host.foreground() instanceof PlayerActivity_, 10000);
    host.run(3000);
    host.foreground().onBackPressed();
    host.foreground().onBackPressed();
    host.run(1500);
    // After a visitor's sample has played, row 1 is not a sample, so tapping it is refused.
    says(1, R.string.error_not_a_sample);

    link("s=SITE1&u=user3&c=C3&l=L9&p=PAY3&sid=SALE3");
    login("pass3");
    link("s=SITE1&u=user3&c=C4&l=L12&p=PAY4&sid=SALE4&t=download");
    // Waits for a download report with finished true, so L12 is stored locally before the tabs are
    // checked.
    host.runUntil(() -> server.received("downloadProgress").stream().anyMatch(r -> r.optBoolean("finished")), 10000);
    host.run(1000);

    // a page of FETCH_COUNT rows and the footer, the rest on scrolling to the end
    assertEquals(BeatDBHelper.FETCH_COUNT + 1, list().getCount());
    // Selecting the footer row at FETCH_COUNT loads the rest, and the list grows to seven entries.
    list().setSelection(BeatDBHelper.FETCH_COUNT);
    host.run(1500);
    assertEquals(7, list().getCount());

    // Starring row 0 puts it alone in the favourite tab; unstarring it there empties the tab.
    row("favorite", 0, false);
    host.click("favorite_container");
    host.run(1500);
    assertEquals(1, list().getCount());
    assertTrue(host.screen().contains("1. Articles"));
    host.click("favorite");
    host.run(500);
    assertEquals(0, list().getCount());

    // The download tab lists only L12; a long press asks to delete it, and confirming sends
    // deleteFile and removes the local file.
    host.click("download_container");
    host.run(1500);
    assertEquals(1, list().getCount());
    Lecture l12 = (Lecture) list().getItemAtPosition(0);
    assertTrue(l12.hasLocalFile());
    row("lecture_name", 0, true);
    assertTrue(shows(R.string.alert_title_delete_lecture));
    host.click("confirm_button");
    host.run(1500);
    assertEquals("L12", server.received("deleteFile").get(0).optString("lectureId"));
    assertFalse(l12.hasLocalFile());
    assertEquals(0, list().getCount());

    host.click("main_container");
    host.run(1500);
    // Row 4 of the main tab has no streaming URL.
    says(4, R.string.error_streaming_url_not_exist);
    network(false, false);
    says(1, R.string.error_check_connection);
    network(false, true);
    // With only mobile data up and cellular use turned off, the tap asks whether to use the
    // cellular network.
    KKeyValueStore.putBoolean("enableCellular", false);
    says(1, R.string.alert_msg_use_cellular_network);
    network(true, false);

    // SITE3 streams nothing and plays nothing offline
    link("s=SITE3&u=user1&c=C5&l=L21&p=PAY5&sid=SALE5");
    login("pass1");
    link("s=SITE3&u=user1&c=C5&l=L21&p=PAY5&sid=SALE5&t=download");
    // Two finished reports: the earlier L12 one and now L21.
    host.runUntil(() -> server.received("downloadProgress").stream().filter(r -> r.optBoolean("finished")).count() == 2, 10000);
    host.run(1000);
    // For SITE3 the row's progress bar is hidden.
    assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.progress).getVisibility());
    says(1, R.string.error_streaming_not_supported);
    network(false, false);
    says(0, R.string.error_offline_not_supported);
    network(true, false);
    // With the server stopped, the delete fails, so the error shows and the file is kept.
    server.stop();
    row("lecture_name", 0, true);
    host.click("confirm_button");
    host.run(1500);
    assertTrue(shows(R.string.error_delete_lecture));
    assertTrue(((Lecture) list().getItemAtPosition(0)).hasLocalFile());
  }
}
