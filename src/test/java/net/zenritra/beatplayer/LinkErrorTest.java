/*
 * Opens links that the app refuses, and one while the setup server is down. Each case must end on
 * MainActivity_ with either the server's errorMsg or the fetch-site error, and closing that dialog
 * must clear it. The counts of courseInfo and siteInfo requests show how far each link got.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Links the sync refuses, or a setup server that is down: the server's errorMsg, or the fetch-site error; the app lives on. */
public class LinkErrorTest extends AppTestBase {
  private void expectError(String link, String message) {
    host.open(link, server);
    // screen() puts each visible text on its own line, indented by two spaces, so this match needs
    // the whole line and not just a part of a longer text.
    host.runUntil(() -> host.foreground() instanceof MainActivity_ && host.screen().contains("\n  " + message + "\n"), 30000);
    host.click("confirm_button");
    host.runUntil(() -> !host.screen().contains(message), 5000);
  }

  @Test
  public void refusedLinksShowTheServersMessageOrTheFetchSiteError() throws Exception {
    String fetchSite = RuntimeEnvironment.getApplication().getString(R.string.error_fetch_site);
    expectError("beatplayer://lms.test?s=SITE1&u=user2&c=C2&l=L5&p=PAY2&sid=SALE2&t=stream", "No course C2 for user2");
    // The first of these links has no sid and the second no p; both end in the fetch-site error.
    expectError("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&p=PAY1&t=stream", fetchSite);
    expectError("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&sid=SALE1&t=stream", fetchSite);
    // Only the first link, refused by its errorMsg, sent a courseInfo request.
    assertEquals(1, server.received("courseInfo").size());

    int asked = server.received("siteInfo").size();
    server.stop(); // the setup server is down
    expectError("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&p=PAY1&sid=SALE1&t=stream", fetchSite);
    // With the server down, no siteInfo request arrives, but the app still shows the error and
    // stays on MainActivity_.
    assertEquals(asked, server.received("siteInfo").size());
    assertTrue(host.foreground() instanceof MainActivity_);
  }
}
