/*
 * Checks that launching the app with no site stored lands on MainActivity_ with the site list
 * fragment in the main content area, the list hidden and a visible message that starts with "No
 * site yet". Host.launch starts the manifest's launcher activity, and runUntil steps the main
 * looper until MainActivity_ is in front.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.zenritra.beatplayer.site.SiteListFragment_;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
  @Test
  public void launcherOpensTheEmptySiteListWithTheServiceMessage() {
    host.launch();
    host.runUntil(() -> host.foreground() instanceof MainActivity_, 3000);
    // One more second of looper time lets queued main-thread work settle before the visibilities
    // are read.
    host.run(1000);

    Fragment shown = ((MainActivity_) host.foreground()).getSupportFragmentManager().findFragmentById(R.id.main_content);
    assertTrue(shown instanceof SiteListFragment_);
    assertEquals(View.INVISIBLE, shown.getView().findViewById(R.id.list).getVisibility());
    TextView message = shown.getView().findViewById(R.id.message);
    assertEquals(View.VISIBLE, message.getVisibility());
    assertTrue(message.getText().toString().startsWith("No site yet"));
  }
}
