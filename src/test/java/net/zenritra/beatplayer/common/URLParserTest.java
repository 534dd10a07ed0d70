/*
 * Feeds beatplayer links to the URLParser singleton and checks what each parse leaves behind: the
 * parser's getters and lastQuery fields, the download lecture list, the managers' last parsed ids,
 * entries in KKeyValueStore and the server URLs in Constants. The parse helper only wraps Uri
 * parsing. Because the parser, managers and Constants are shared static state, the first test sets
 * the values it compares against before parsing.
 */
package net.zenritra.beatplayer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.selvevel.lib.data.KKeyValueStore;

import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.member.model.Account;
import net.zenritra.beatplayer.site.SiteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules of URLParser.parse: what a link leaves in the parser, the stores and Constants. */
@RunWith(RobolectricTestRunner.class)
public class URLParserTest {
  /**
   * One instance for every test; a later parse overwrites or clears what an earlier one set.
   */
  private final URLParser parser = URLParser.getInstance();

  private boolean parse(String link) {
    return parser.parse(Uri.parse(link));
  }

  @Test
  public void newKeysCommaListAndServerUrls() {
    // Known starting URLs, so the change made by setupurl and serviceurl can be seen.
    Constants.CDNUrlString = "http://127.0.0.1:1/setup";
    Constants.ServiceUrlString = "http://127.0.0.1:1/old";
    // A logged-in account and a cleared flag, so the test can show that parsing resets both.
    LoginManager.getInstance().setCurrentAccount(new Account("user1", "pass1", "SITE1", "x"));
    LoginManager.getInstance().setIgnoreCachedMultiAccount(false);
    // With l=L2,L3 the lecture id takes the first entry and the list holds both; the setupurl
    // value is percent-encoded, so its own query (?a=b) survives decoding.
    assertTrue(parse("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2,L3&p=PAY1&sid=SALE1&t=download&e=X9"
        + "&setupurl=http%3A%2F%2F127.0.0.1%3A1%2Fsetup%3Fa%3Db&serviceurl=http%3A%2F%2F127.0.0.1%3A1%2Fservice"));

    assertEquals("SITE1", parser.getString("siteId"));
    assertEquals("user1", parser.getString("userId"));
    assertEquals("C1", parser.getString("courseId"));
    assertEquals("L2", parser.getString("lectureId"));
    assertEquals("PAY1", parser.getString("payId"));
    assertEquals("SALE1", parser.getString("saleId"));
    assertEquals("download", parser.getString("linkType"));
    assertEquals("X9", parser.getString("extraId"));
    assertEquals("lms.test", parser.getString("lmsDomain"));
    assertEquals(Arrays.asList("SITE1", "user1", "C1", "L2", "X9"), Arrays.asList(parser.lastQuerySiteId,
        parser.lastQueryUserId, parser.lastQueryCourseId, parser.lastQueryLectureId, parser.lastQueryExtraId));
    assertEquals(Arrays.asList("L2", "L3"), parser.mDownloadLectureList);
    assertEquals("SITE1", SiteManager.getInstance().mLastUrlParsingId);
    assertEquals("L2", LectureManager.getInstance().mLastUrlParsingId);
    // The store keeps the domain under siteId + "_lms" and the user under "last_uid_" + siteId.
    assertEquals("lms.test", KKeyValueStore.getString("SITE1_lms"));
    assertEquals("user1", KKeyValueStore.getString("last_uid_SITE1"));
    assertEquals("http://127.0.0.1:1/setup?a=b", Constants.CDNUrlString);
    assertEquals("http://127.0.0.1:1/service", Constants.ServiceUrlString);
    // every link asks for a login again
    assertNull(LoginManager.getInstance().getCurrentAccount());
    assertTrue(LoginManager.getInstance().getIgnoreCachedMultiAccount());

    // a later link keeps the server urls, and another server's, and forgets the last one's lectures and extra id
    assertTrue(parse("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L4&p=PAY1&sid=SALE1&t=stream"
        + "&setupurl=http%3A%2F%2F127.0.0.1%3A2%2Fsetup&serviceurl=https%3A%2F%2F127.0.0.1%3A1%2Fservice"));
    assertEquals(Arrays.asList("L4"), parser.mDownloadLectureList);
    // Without an e parameter the extra id becomes "0".
    assertEquals("0", parser.lastQueryExtraId);
    assertEquals("http://127.0.0.1:1/setup?a=b", Constants.CDNUrlString);
    assertEquals("http://127.0.0.1:1/service", Constants.ServiceUrlString);
  }

  @Test
  public void legacyKeysOverrideTheNewOnes() {
    // Both s and siteid are given, and both t and type: the legacy names win.
    assertTrue(parse("beatplayer://old.test?s=SITE1&siteid=SITE9&userid=u9&type=stream&t=download"
        + "&mediaid=M1&c=C1&l=L1&p=PAY1&sid=SALE1"));

    assertEquals("SITE9", parser.getString("siteId"));
    assertEquals("SITE9", parser.lastQuerySiteId);
    assertEquals("u9", parser.getString("userId"));
    assertEquals("u9", parser.lastQueryUserId);
    assertEquals("stream", parser.getString("linkType"));
    assertEquals("M1", parser.getString("mediaid"));
    // The domain is stored under the legacy site id.
    assertEquals("old.test", KKeyValueStore.getString("SITE9_lms"));
  }

  @Test
  public void sampleAndAnonymousLinksUseTheSampleUser() {
    // Seeded so the test can show that a sample link leaves the stored user alone.
    KKeyValueStore.putString("last_uid_SITE2", "before");
    // p=sample replaces the named user with "sample".
    assertTrue(parse("beatplayer://lms.test?s=SITE2&u=user1&c=C1&l=L1&p=sample&sid=SALE1&t=stream"));
    assertEquals("sample", parser.getString("userId"));
    assertEquals("sample", parser.lastQueryUserId);
    assertEquals("before", KKeyValueStore.getString("last_uid_SITE2"));

    assertTrue(parse("beatplayer://lms.test?s=SITE2&c=C1&l=L1&p=PAY1&sid=SALE1&t=stream"));
    assertEquals("sample", parser.getString("userId"));
    assertEquals("sample", parser.lastQueryUserId);

    // An empty u counts the same as a missing one.
    assertTrue(parse("beatplayer://lms.test?s=SITE2&u=&c=C1&l=L1&p=PAY1&sid=SALE1"));
    assertEquals("sample", parser.lastQueryUserId);

    // A non-beatplayer scheme fails and resets lastQuerySiteId to null.
    assertFalse(parse("https://lms.test?s=SITE2&u=user1"));
    assertNull(parser.lastQuerySiteId);
  }

  @Test
  public void aLaterLinkKeepsTheUserThePreviousLinkNamedOnItsSite() {
    assertTrue(parse("beatplayer://lms.test?s=SITE1&u=user1&c=C1&l=L2&p=PAY1&sid=SALE1&t=stream"));
    assertEquals("user1", KKeyValueStore.getString("last_uid_SITE1"));
    assertTrue(parse("beatplayer://lms.test?s=SITE1&c=C1&l=L1&p=sample&sid=SALE1&t=stream"));
    assertEquals("user1", KKeyValueStore.getString("last_uid_SITE1"));
  }
}
