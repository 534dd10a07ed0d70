/*
 * Checks course rules: the end-date cutoff on the model, then, for a user with three courses and
 * two downloads, that expired and suspended rows refuse to open, search narrows the list, and
 * delete removes files or reports failure.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.lecture.model.Lecture;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;

public class CourseRulesTest extends ListsTestBase {
  @Test
  public void expiredAndSuspendedCoursesStayShutSearchFiltersAndDeleteRemovesFilesOrSaysItFailed() throws Exception {
    // a course stays open through its end date's day
    assertFalse(new Course(new JSONObject().put("endDate", LocalDate.now().toString())).expired());
    // A day past the end date counts as expired; no end date never does.
    assertTrue(new Course(new JSONObject().put("endDate", LocalDate.now().minusDays(1).toString())).expired());
    assertFalse(new Course(new JSONObject()).expired());

    link("s=SITE1&u=user3&c=C3&l=L9&p=PAY3&sid=SALE3");
    login("pass3");
    link("s=SITE1&u=user3&c=C2&l=L5&p=PAY2&sid=SALE2&t=download");
    link("s=SITE1&u=user3&c=C4&l=L11&p=PAY4&sid=SALE4&t=download");
    // Waits up to ten seconds for both download links to report a finished download.
    host.runUntil(() -> server.received("downloadProgress").stream().filter(r -> r.optBoolean("finished")).count() == 2, 10000);
    host.foreground().onBackPressed();
    host.run(2000);
    assertEquals(3, list().getCount());

    // Row 1 is the expired course and row 0 the suspended one.
    row("course_name", 1, false);
    assertTrue(shows(R.string.error_expired));
    host.click("confirm_button");
    row("course_name", 0, false);
    assertTrue(shows(R.string.error_suspended));
    host.click("confirm_button");
    assertEquals(3, list().getCount());

    host.click("nav_search");
    host.type("keyword", "year");
    host.enter("keyword");
    host.run(1000);
    // Only the expired course matches the keyword.
    assertEquals(1, list().getCount());
    row("course_name", 0, false);
    assertTrue(shows(R.string.error_expired));
    host.click("confirm_button");
    host.click("cancel_search");
    host.run(1000);
    assertEquals(3, list().getCount());

    host.click("download_container");
    host.run(1500);
    // The download screen lists lectures of both downloaded courses.
    assertTrue(host.screen().contains("1. Review") && host.screen().contains("1. Articles"));
    RelativeLayout.LayoutParams mover = (RelativeLayout.LayoutParams) host.foreground().findViewById(R.id.mover).getLayoutParams();
    // The mover sits on the right while the download screen is open.
    assertTrue(mover.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
    host.click("main_container");
    host.run(1500);

    Lecture l5 = BeatDBHelper.getInstance().getLecture("SITE1", "C2", "L5", "user3");
    assertTrue(l5.hasLocalFile());
    // A long press on the expired course asks to delete it.
    row("course_name", 1, true);
    assertTrue(shows(R.string.alert_title_delete_course));
    host.click("confirm_button");
    host.run(1500);
    // The server is told which lecture file was removed.
    assertEquals("C2/L5", server.received("deleteFile").get(0).getString("courseId") + "/" + server.received("deleteFile").get(0).getString("lectureId"));
    assertFalse(l5.hasLocalFile());
    assertEquals(2, list().getCount());
    assertFalse(host.screen().contains("Last Year's Course"));

    // With the server down, a delete fails: the error shows, the list keeps two rows, and the file
    // stays.
    server.stop();
    row("course_name", 1, true);
    host.click("confirm_button");
    host.run(1500);
    assertTrue(shows(R.string.error_delete_course));
    assertEquals(2, list().getCount());
    assertTrue(BeatDBHelper.getInstance().getLecture("SITE1", "C4", "L11", "user3").hasLocalFile());
    host.click("confirm_button");
    // A refresh without the server reports a fetch error.
    host.pull("swipe_refresh_layout");
    host.run(1500);
    assertTrue(shows(R.string.error_fetch_course));
  }
}
