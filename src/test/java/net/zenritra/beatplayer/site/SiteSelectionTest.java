/*
 * Checks site taps and list syncs. With the server stopped, tapping still opens the login screen,
 * and going back shows the fetch-site error. The server then restarts on the same port with Second
 * Campus renamed in its data, and logging in to each site checks the bar and tab colours and the
 * courses shown. Last, it checks that a site-sync-complete broadcast leaves the course list alone
 * but moves the site pager to the selected site.
 */
package net.zenritra.beatplayer.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.course.CourseListFragment_;
import net.zenritra.beatplayer.member.LoginActivity_;
import net.zenritra.beatplayer.site.task.SiteSyncTask;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import stub.lms.LmsServer;

public class SiteSelectionTest extends TwoSitesBase {
  @Test
  public void tapLogsInWithTheSitesColoursAndTheListSyncsEachSite() throws Exception {
    addTwoSites();
    page("Stand-in Academy");

    // the server gone, the list's site sync fails with the fetch-site error
    int port = server.port();
    server.stop();
    page("Second Campus").performClick();
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 5000);
    back();
    host.run(1000);
    assertTrue(host.screen(), host.screen().contains(host.foreground().getString(R.string.error_fetch_site)));
    host.click("confirm_button");

    // back, with the site renamed there
    File data = File.createTempFile("data", ".json");
    // The rename goes into a temp copy, so data.json is left as it is; finding the page under the
    // new name later shows the list synced again.
    Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/lms/data.json").toPath()))
        .replace("\"Second Campus\"", "\"Second Campus II\"").getBytes());
    server = LmsServer.start(port, data);

    login("Second Campus", "kim", "kpass");
    assertEquals(0xFF00796B, colour(R.id.bar_container));
    assertEquals(0xFFE0F2F1, colour(R.id.tab));
    assertTrue(host.screen().contains("Second Steps"));
    back();
    page("Second Campus II");

    login("Stand-in Academy", "user1", "pass1");
    // A new server starts with an empty record, so index 0 is kim's login; index 1 naming SITE2
    // shows kim's session ended before user1 logged in.
    assertEquals("SITE2", server.received("login").get(1).getString("siteId")); // kim's session ended
    assertEquals(0xFF3F51B5, colour(R.id.bar_container));
    assertTrue(host.screen().contains("Listening Basics"));

    // a sync ending after the tap leaves the course list shown; one ending on the list shows the selected site
    BeatBroadcastManager.send(host.foreground(), SiteSyncTask.SITE_SYNC_COMPLETE_INTENT);
    host.run(500);
    assertTrue(shown() instanceof CourseListFragment_);
    back();
    ViewPager pager = host.foreground().findViewById(R.id.list);
    // Moves to the page that is not SITE1 (SITE2 either way), so the check below shows the sync
    // moving the pager back to the selected SITE1.
    pager.setCurrentItem(BeatDBHelper.getInstance().getSiteList().get(0).getSiteId().equals("SITE1") ? 1 : 0);
    BeatBroadcastManager.send(host.foreground(), SiteSyncTask.SITE_SYNC_COMPLETE_INTENT);
    host.run(500);
    assertEquals("SITE1", BeatDBHelper.getInstance().getSiteList().get(pager.getCurrentItem()).getSiteId());
  }

  private int colour(int id) {
    // Works only for views whose background is a plain ColorDrawable; any other background throws
    // ClassCastException.
    return ((ColorDrawable) host.foreground().findViewById(id).getBackground()).getColor();
  }
}
