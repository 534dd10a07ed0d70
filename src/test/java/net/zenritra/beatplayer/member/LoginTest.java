/*
 * Drives the login screen opened by a deep link to SITE2's paid lecture M2. Checks made on the
 * device warn without posting any login. The server's refusal of a wrong password shows as a
 * dialog. The right password then lets the link go on to a prepare play log for M2 and caches the
 * account with its password.
 */
package net.zenritra.beatplayer.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.zenritra.beatplayer.BeatDBHelper;
import net.zenritra.beatplayer.R;
import net.zenritra.beatplayer.member.model.Account;
import net.zenritra.beatplayer.site.TwoSitesBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class LoginTest extends TwoSitesBase {
  @Test
  public void fieldChecksSendNothingThenTheServerDecidesAndTheLinkGoesOn() throws Exception {
    addTwoSites();
    open("beatplayer://lms2.test?s=SITE2&u=kim&c=D1&l=M2&p=PAY3&sid=SALE3&t=stream");
    warns("", "kpass", R.string.error_empty_id);
    warns("kim", " ", R.string.error_empty_password);
    // The link named u=kim, so any other id is refused on the device before a request is made.
    warns("user1", "pass1", R.string.error_requested_id_not_match);
    // Zero login requests means all three warnings above came from the app itself.
    assertEquals(0, server.received("login").size());

    warns("kim", "wrong", 0);
    assertTrue(host.screen().contains("Wrong ID or password."));
    host.click("confirm_button");

    // Only the password is retyped; the id field still holds kim from the last warns call.
    host.type("user_password", "kpass");
    host.click("login_button");
    host.runUntil(() -> !server.received("playLog").isEmpty(), 5000);
    JSONObject prepare = server.received("playLog").get(0);
    assertEquals("prepare", prepare.getString("action"));
    assertEquals("M2", prepare.getString("lectureId"));
    List<Account> cached = BeatDBHelper.getInstance().cachedLogin("SITE2", true);
    assertEquals(1, cached.size());
    assertEquals("kpass", cached.get(0).getUserPassword());
  }

  /** Types, taps login, and finds the warning (or, for 0, a dialog) shown. */
  private void warns(String id, String password, int warning) {
    host.type("user_id", id);
    host.type("user_password", password);
    host.click("login_button");
    host.run(500);
    String screen = host.screen();
    // For 0 only the dialog marker is looked for, whatever its message, so the caller checks the
    // text and confirms the dialog itself.
    assertTrue(screen, screen.contains(warning == 0 ? "dialog:" : host.foreground().getString(warning)));
    if (warning != 0) host.click("confirm_button");
  }
}
