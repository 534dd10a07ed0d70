package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.site.SiteListFragment_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stub.lms.LmsServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launcherOpensTheEmptySiteListWithTheServiceMessage() {
    LmsServer server = LmsServer.start(0, new File("stubs/lms/data.json"));
    try {
      Constants.ServiceUrlString = server.url("/service");
      Application app = RuntimeEnvironment.getApplication();
      Host host = new Host();
      host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
      host.run(1500);

      MainActivity_ main = (MainActivity_) host.foreground();
      Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
      assertTrue(shown instanceof SiteListFragment_);
      assertEquals(View.INVISIBLE, shown.getView().findViewById(R.id.list).getVisibility());
      TextView message = shown.getView().findViewById(R.id.message);
      assertEquals(View.VISIBLE, message.getVisibility());
      assertTrue(message.getText().length() > 0);
    } finally {
      server.stop();
    }
  }
}
