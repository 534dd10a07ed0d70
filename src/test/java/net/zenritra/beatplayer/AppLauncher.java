package net.zenritra.beatplayer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import net.zenritra.beatplayer.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;

import stub.lms.LmsServer;

/**
 * The start command (README): starts the stand-in server, then the manifest's launcher activity,
 * or the activity the manifest gives a beatplayer:// VIEW link (-Dlink, several separated by
 * spaces, each pointed at the server unless it names a setupurl), runs the main looper for
 * -Dseconds after each and prints what the screen shows whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void run() throws Exception {
    LmsServer server = LmsServer.start(Integer.getInteger("port", 0),
        new File(System.getProperty("data", "stubs/lms/data.json")));
    try {
      Constants.ServiceUrlString = System.getProperty("serviceurl", server.url("/service"));
      Application app = RuntimeEnvironment.getApplication();
      Host host = new Host();
      long millis = (long) (Double.parseDouble(System.getProperty("seconds", "5")) * 1000);
      String links = System.getProperty("link", "").trim();
      if (links.isEmpty()) {
        host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(host, millis);
      }
      for (String link : links.isEmpty() ? new String[0] : links.split("\\s+")) {
        if (!link.contains("setupurl=")) {
          link += (link.contains("?") ? "&" : "?") + "setupurl=" + URLEncoder.encode(server.url("/setup"), "UTF-8")
              + "&serviceurl=" + URLEncoder.encode(server.url("/service"), "UTF-8");
        }
        System.out.println("link: " + link);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setComponent(view.resolveActivity(app.getPackageManager()));
        host.start(view);
        show(host, millis);
      }
    } finally {
      server.stop();
    }
  }

  private static void show(Host host, long millis) {
    String last = "";
    for (long done = 0; done < millis; done += 250) {
      host.run(250);
      String screen = host.screen();
      if (!screen.equals(last)) System.out.print(screen);
      last = screen;
    }
  }
}
