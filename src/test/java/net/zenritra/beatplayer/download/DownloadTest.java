/*
 * Queues three lectures of course C1 as user1, one from the link and two by tapping row buttons,
 * and checks that they download one at a time and that a cancelled download resumes with a Range
 * request. It also checks the server reports and list rows afterwards. A local broadcast receiver
 * records completion order, and watch sits inside runUntil predicates so every poll samples ring
 * values and the number downloading at once. row, lecture, indexOf and ringOf look lectures up in
 * the foreground list on each call, because the list and activity can change between polls.
 */
package net.zenritra.beatplayer.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import net.zenritra.beatplayer.AppTestBase;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.download.task.DownloadTask;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginActivity_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Downloads queued from a t=download link and from the lecture rows, with a cancel and a continue. */
public class DownloadTest extends AppTestBase {
  private final Map<String, List<Integer>> rings = new HashMap<>(); // ring values seen while no local file
  private final List<String> completed = new ArrayList<>();
  /**
   * Highest count of lectures downloading at one sampled moment.
   */
  private int mostAtOnce;

  @Test
  public void lecturesDownloadOneAtATimeThroughTheirRows() {
    // Registered before the link opens, so the first completion, L2, is recorded.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        completed.add(intent.getStringExtra("courseId") + intent.getStringExtra("lectureId"));
      }
    }, new IntentFilter(DownloadTask.DOWNLOAD_COMPLETE_INTENT));
    host.open("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&p=PAY1&sid=SALE1&t=download", server);
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 40000);
    host.type("user_password", "pass1");
    host.click("login_button");
    // L3's row appears once login is done and the course list is shown.
    host.runUntil(() -> row("L3") != null, 40000);
    row("L3").findViewById(R.id.download).performClick();
    row("L1").findViewById(R.id.download).performClick();

    // L3 runs (after L2 from the link), L1 waits; tapping L3's ring offers to cancel
    host.runUntil(() -> watch() && ringOf("L3") > 0, 40000);
    // L1 is queued behind L3: no ring progress and not downloading.
    assertTrue(ringOf("L1") == 0 && !lecture("L1").downloading());
    row("L3").findViewById(R.id.down_progress).performClick();
    assertTrue(host.screen().contains(host.foreground().getString(R.string.alert_title_cancel_download)));
    host.click("confirm_button");
    // Confirming the cancel removes L3 from the queue, so L1 starts.
    host.runUntil(() -> watch() && lecture("L1").downloading(), 40000);
    assertFalse(DownloadManager.getInstance().isInDownloadQueue(lecture("L3")));
    assertEquals(View.GONE, row("L3").findViewById(R.id.down_progress).getVisibility());
    assertEquals(View.VISIBLE, row("L3").findViewById(R.id.download).getVisibility());
    assertFalse(lecture("L3").hasLocalFile());

    // once L1 is done, L3 again continues where it stopped
    host.runUntil(() -> watch() && completed.size() == 2, 40000);
    row("L3").findViewById(R.id.download).performClick();
    host.runUntil(() -> watch() && completed.size() == 3, 40000);
    List<JSONObject> media = server.received("media");
    // The resumed request must carry a Range starting at a positive byte offset with an open end.
    assertTrue(media.get(media.size() - 1).toString(), media.get(media.size() - 1).optString("range").matches("bytes=[1-9][0-9]*-"));
    // At least two distinct values strictly between 0 and 100 show the ring moved during L1.
    assertTrue(rings.get("L1").stream().filter(p -> p > 0 && p < 100).distinct().count() >= 2);
    assertEquals(1, mostAtOnce);
    assertEquals("[C1L2, C1L1, C1L3]", completed.toString());

    // one approval per start; progress and end reports carry one id; files are whole and listed
    List<String> starts = new ArrayList<>();
    for (JSONObject r : server.received("downloadProgress")) {
      // checkId "0" marks a start report; L3 appears twice, for its cancelled run and its resumed
      // run.
      if (r.optString("checkId").equals("0")) starts.add(r.optString("lectureId"));
    }
    assertEquals("[L2, L3, L1, L3]", starts.toString());
    for (String id : new String[] {"L1", "L2", "L3"}) {
      List<JSONObject> reports = reports(id);
      JSONObject end = reports.get(reports.size() - 1);
      File file = new File(lecture(id).getLocalPath());
      assertTrue(reports.size() >= 2 && end.optString("finished").equals("true"));
      assertTrue(reports.stream().allMatch(r -> r.optString("checkId").equals(end.optString("checkId"))));
      assertEquals(file.length(), end.optLong("progress"));
      // File size is 44 bytes plus 8000 per second of lecture time, read from the fourth character
      // on; a time whose tail is "45" gives 44 + 8000 × 45 = 360044.
      assertEquals(44 + 8000 * Integer.parseInt(lecture(id).getLectureTime().substring(3)), file.length());
      View row = row(id);
      assertEquals(View.GONE, row.findViewById(R.id.down_progress).getVisibility());
      assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
      // A downloaded row shows its time through the local-file format.
      assertEquals(String.format(host.foreground().getString(R.string.local_file_time_format), lecture(id).getLectureTime()),
          ((TextView) row.findViewById(R.id.lecture_length)).getText().toString());
    }
    // The downloads screen lists all three lectures.
    host.click("download_container");
    host.runUntil(() -> list().getAdapter().getCount() == 3 && row("L1") != null && row("L2") != null && row("L3") != null, 40000);
  }

  /** Records the rings and how many lectures download at once; always true. */
  private boolean watch() {
    // Counts only the lectures present in the list; a ring value is recorded only while the ring
    // is visible and the lecture has no local file.
    int atOnce = 0;
    for (String id : new String[] {"L1", "L2", "L3"}) {
      if (lecture(id) == null) continue;
      atOnce += lecture(id).downloading() ? 1 : 0;
      if (ringOf(id) >= 0 && !lecture(id).hasLocalFile()) rings.computeIfAbsent(id, k -> new ArrayList<>()).add(ringOf(id));
    }
    mostAtOnce = Math.max(mostAtOnce, atOnce);
    return true;
  }

  /** The reports of the lecture's last download (from its last start report on), less the start. */
  private List<JSONObject> reports(String id) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject r : server.received("downloadProgress")) {
      if (!r.optString("lectureId").equals(id)) continue;
      // A start report clears the earlier ones, so a cancelled run's reports drop out and only the
      // last run remains.
      if (r.optString("checkId").equals("0")) out.clear();
      else out.add(r);
    }
    return out;
  }

  private int ringOf(String id) {
    DonutProgress ring = row(id).findViewById(R.id.down_progress);
    // -1 when the ring is hidden, so callers can tell "no ring" from 0%.
    return ring.getVisibility() == View.VISIBLE ? ring.getProgress() : -1;
  }

  private ListView list() {
    return host.foreground().findViewById(R.id.main_list);
  }

  private int indexOf(String id) {
    ListView list = list();
    // A missing list or adapter counts as not found.
    for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Lecture && ((Lecture) item).getLectureId().equals(id)) return i;
    }
    return -1;
  }

  private Lecture lecture(String id) {
    return indexOf(id) < 0 ? null : (Lecture) list().getAdapter().getItem(indexOf(id));
  }

  private View row(String id) {
    // ListView children cover only the visible rows, so the adapter index is shifted by the first
    // visible position; null when the lecture isn't listed.
    return indexOf(id) < 0 ? null : list().getChildAt(indexOf(id) - list().getFirstVisiblePosition());
  }
}
