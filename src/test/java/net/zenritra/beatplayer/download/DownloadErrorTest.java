/*
 * Runs two download links in turn as user1 against the stub server and checks what each failure
 * shows: the server's refusal text in a dialog, then error 211's message. The second failure must
 * also leave an "Answers" log entry and a lecture row with no progress ring and no local file.
 */
package net.zenritra.beatplayer.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import net.zenritra.beatplayer.AppTestBase;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.error.ErrorMessageManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginActivity_;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** A download the server refuses, then one whose media the server doesn't have. */
public class DownloadErrorTest extends AppTestBase {
  @Test
  public void refusalShowsTheServersMessageAndAMissingFileItsErrorText() {
    // L4 has no downloadUrl: the server refuses it
    host.open("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L4&p=PAY1&sid=SALE1&t=download", server);
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 40000);
    host.type("user_password", "pass1");
    host.click("login_button");
    // The refusal text comes from the server's reply, not from the app's strings.
    host.runUntil(() -> host.screen().contains("This lecture cannot be downloaded."), 40000);
    host.click("confirm_button");

    // the refused one left the queue, so L6 starts; the server answers 404 for its media
    host.open("beatplayer://lms.test?s=SITE1&u=user1&c=C2&l=L6&p=PAY2&sid=SALE2&t=download", server);
    host.runUntil(() -> host.screen().contains(ErrorMessageManager.getErrorMessage(211)), 40000);
    // The failure is also logged under the Answers tag with its code.
    assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.contains("code=211")));
    // Waits until the list has a row at position 1, where L6 is shown.
    host.runUntil(() -> {
      ListView shown = host.foreground().findViewById(R.id.main_list);
      return shown != null && shown.getAdapter() != null && shown.getChildAt(1) != null;
    }, 10000);
    ListView list = host.foreground().findViewById(R.id.main_list);
    Lecture l6 = (Lecture) list.getAdapter().getItem(1);
    assertEquals("L6", l6.getLectureId());
    // -1 means the lecture is not downloading.
    assertEquals(-1, DownloadManager.getInstance().downloadProgress(l6));
    assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.down_progress).getVisibility());
    assertFalse(l6.hasLocalFile());
  }
}
