/*
 * Deletes sites by long press. After logging in to the first site, it places an empty file at a
 * download path for lecture L2 and deletes the site. Once the pager holds one page, it checks the
 * single deleteFile request for L2, that the file is gone, and that the site and its cached logins
 * are gone from the database. Deleting the second site leaves no pages, so the message replaces
 * the hidden list.
 */
package net.zenritra.beatplayer.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.List;

public class SiteDeletionTest extends TwoSitesBase {
  @Test
  public void longPressDeletesTheSiteItsLoginsAndDownloadsThenTheServiceMessageShows() throws Exception {
    addTwoSites();
    login("Stand-in Academy", "user1", "pass1");
    File download = new File(host.foreground().getFilesDir(), "SniperPlayer/user1/SITE1/C1/L2.mp4");
    download.getParentFile().mkdirs();
    download.createNewFile();
    back();

    page("Stand-in Academy").performLongClick();
    host.run(500);
    host.click("confirm_button");
    // Both conditions are needed, since the list can be visible with two pages before deletion
    // finishes; the wait allows up to 15 seconds.
    host.runUntil(() -> host.foreground().findViewById(R.id.list).getVisibility() == View.VISIBLE
        && ((android.support.v4.view.ViewPager) host.foreground().findViewById(R.id.list)).getAdapter().getCount() == 1, 15000);
    // page throws AssertionError when no page shows the name, so this asserts the page left is
    // Second Campus.
    page("Second Campus");
    List<JSONObject> deleted = server.received("deleteFile");
    assertEquals(1, deleted.size());
    assertEquals("L2", deleted.get(0).getString("lectureId"));
    assertFalse(download.exists());
    assertNull(BeatDBHelper.getInstance().getSite("SITE1"));
    assertEquals(0, BeatDBHelper.getInstance().cachedLoginCount("SITE1"));

    page("Second Campus").performLongClick();
    host.run(500);
    host.click("confirm_button");
    host.runUntil(() -> host.foreground().findViewById(R.id.message).getVisibility() == View.VISIBLE, 15000);
    assertEquals(View.INVISIBLE, host.foreground().findViewById(R.id.list).getVisibility());
  }
}
