/*
 * Logs user1 into the first site and checks what settings show: site name, login id, version
 * suffix, storage text and the login section. It then turns cellular off and checks that streaming
 * a lecture warns about mobile data. Last, it logs out from settings and checks that the site list
 * returns and that the server got a session-ending login.
 */
package net.zenritra.beatplayer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selvevel.lib.data.KKeyValueStore;

import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.site.SiteListFragment_;
import net.zenritra.beatplayer.site.TwoSitesBase;

import org.junit.Test;

public class SettingsTest extends TwoSitesBase {
  @Test
  public void settingsShowTheAccountTheCellularSwitchHoldsAndLogoutReturnsToTheSites() throws Exception {
    addTwoSites();
    login("Stand-in Academy", "user1", "pass1");
    host.click("nav_setting");
    host.runUntil(() -> host.foreground() instanceof SettingActivity_, 3000);
    assertEquals("Stand-in Academy", text(R.id.site_name));
    assertEquals("user1", text(R.id.login_id));
    assertTrue(text(R.id.version).endsWith("3.0.8"));
    // Matches used over total, e.g. "12.3 MB / 2 GB"; the unit prefix is optional, so "512 B" also
    // passes.
    assertTrue(text(R.id.storage_info), text(R.id.storage_info).matches("[0-9.]+ [KMGT]?B / [0-9.]+ [KMGT]?B"));
    assertEquals(View.VISIBLE, host.foreground().findViewById(R.id.login_section).getVisibility());

    host.click("cell_switch");
    // With the default true, a missing key fails too; only a stored false passes.
    assertFalse(KKeyValueStore.getBoolean("enableCellular", true));
    host.click("nav_close");
    host.run(1000);
    tapRow("Listening Basics");
    host.run(1000);
    tapRow("2. First steps"); // streamed, on the host's mobile data
    host.run(500);
    assertTrue(host.screen(), host.screen().contains(host.foreground().getString(R.string.alert_msg_use_cellular_network)));
    host.click("confirm_button");

    host.click("nav_setting");
    host.runUntil(() -> host.foreground() instanceof SettingActivity_, 3000);
    host.click("logout_button");
    host.runUntil(() -> shown() instanceof SiteListFragment_, 5000);
    assertEquals("false", server.received("login").get(1).getString("login"));
  }

  private String text(int id) {
    return ((TextView) host.foreground().findViewById(id)).getText().toString();
  }
}
