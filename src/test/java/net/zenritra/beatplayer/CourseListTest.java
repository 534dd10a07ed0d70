/*
 * Three links sign one user into three courses; the test then checks the list's rows and texts, a
 * pull refresh, and that opening a row shows its lecture list in the main content area.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.zenritra.beatplayer.lecture.LectureListFragment_;

import org.junit.Test;

public class CourseListTest extends ListsTestBase {
  @Test
  public void theUsersCoursesAreListedRefreshedAndACurrentOneOpensItsLectures() {
    link("s=SITE1&u=user3&c=C3&l=L9&p=PAY3&sid=SALE3");
    login("pass3");
    link("s=SITE1&u=user3&c=C2&l=L5&p=PAY2&sid=SALE2");
    link("s=SITE1&u=user3&c=C4&l=L11&p=PAY4&sid=SALE4");
    host.click("site_page");
    host.run(2500);

    String screen = host.screen();
    assertTrue(screen, screen.contains("Speaking Lab") && screen.contains("Grammar Workshop")
        && screen.contains(host.foreground().getString(R.string.end_date_format, "2020-01-31")));
    // One row per linked course.
    assertEquals(3, list().getCount());

    host.pull("swipe_refresh_layout");
    host.run(2000);
    // Three courseInfo requests from the first load and three more from the refresh.
    assertEquals(3 + 3, server.received("courseInfo").size());
    assertEquals(3, list().getCount());

    // Opens the third row.
    row("course_name", 2, false);
    assertTrue(((MainActivity_) host.foreground()).getSupportFragmentManager()
        .findFragmentById(R.id.main_content) instanceof LectureListFragment_);
    assertTrue(host.screen().contains("1. Articles"));
  }
}
