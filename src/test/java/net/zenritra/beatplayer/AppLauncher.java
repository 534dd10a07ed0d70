package net.zenritra.beatplayer;


import net.zenritra.beatplayer.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stub.lms.LmsServer;

/**
 * The start command (README): starts the stand-in server and sets the app's setup and service
 * server to it, then the manifest's launcher activity, or the activity the manifest gives a
 * beatplayer:// VIEW link (-Dlink, several separated by spaces, each naming the server unless it
 * names a setupurl), then the user's -Dsteps
 * (link:URL, type:ID:TEXT, click:ID[:N] and hold:ID[:N] on the n-th such view, a list row as
 * its item, enter:ID, pull:ID, back); it runs the main looper for -Dseconds after each and prints
 * what the screen shows whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void run() throws Exception {
    LmsServer server = LmsServer.start(Integer.getInteger("port", 0),
        new File(System.getProperty("data", "stubs/lms/data.json")));
    try {
      Constants.CDNUrlString = server.url("/setup");
      Constants.ServiceUrlString = System.getProperty("serviceurl", server.url("/service"));
      Host host = new Host();
      long millis = (long) (Double.parseDouble(System.getProperty("seconds", "5")) * 1000);
      String links = System.getProperty("link", "").trim();
      String steps = (links.isEmpty() ? "" : "link:" + links.replaceAll("\\s+", " link:")) + " "
          + System.getProperty("steps", "");
      if (links.isEmpty()) {
        host.launch();
        show(host, millis);
      }
      for (String step : steps.trim().split("\\s+")) {
        if (step.isEmpty()) continue;
        String[] part = step.split(":", 3);
        System.out.println("> " + step);
        if (part[0].equals("link")) {
          host.open(step.substring(5), server);
        } else if (part[0].equals("type")) {
          host.type(part[1], part[2]);
        } else if (part[0].equals("click") || part[0].equals("hold")) {
          host.tap(part[1], part.length > 2 ? Integer.parseInt(part[2]) : 0, part[0].equals("hold"));
        } else if (part[0].equals("enter")) {
          host.enter(part[1]);
        } else if (part[0].equals("pull")) {
          host.pull(part[1]);
        } else if (part[0].equals("back")) {
          host.foreground().onBackPressed();
        } else {
          throw new IllegalArgumentException("unknown step " + step);
        }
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
      // a running clock alone is no news
      if (!screen.replaceAll("[0-9]", "").equals(last) || done + 250 >= millis) System.out.print(screen);
      last = screen.replaceAll("[0-9]", "");
    }
  }
}
