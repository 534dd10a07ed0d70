/*
 * Checks two player rules without launching a screen. The tracker test reaches private nested
 * classes by reflection: it builds a BeatPlayerLocal around a stub activity and a MediaTimeTracker
 * inside it, feeds play events through pushPlayEvent and sets the player state to playing before
 * reading the totals. The security test selects a site whose encrypted data carries a blacklist,
 * then adds packages through the shadow package manager and reads SecurityManager's verdict and
 * message.
 */
package net.zenritra.beatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;

import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.player.SecurityManager;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Rules of the player that need no screen: the media-time tracker's figures, the security check. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
  @Test
  public void trackerCountsRealTimeByRateAndMediaTimeOnce() throws Exception {
    // Stub activity with no-op UI hooks; needed only as the outer instance for BeatPlayerLocal's
    // constructor.
    BeatPlayerActivity activity = new BeatPlayerActivity() {
      public void disableUI() {}
      public void enableUI() {}
      public BeatPlayerVideoView getVideoView() { return null; }
      public void onPlayerReady(BeatPlayer player) {}
    };
    Class<?> local = Class.forName(BeatPlayerActivity.class.getName() + "$BeatPlayerLocal");
    Constructor<?> newLocal = local.getDeclaredConstructor(BeatPlayerActivity.class);
    newLocal.setAccessible(true);
    Object player = newLocal.newInstance(activity);
    Constructor<?> newTracker = Class.forName(local.getName() + "$MediaTimeTracker").getDeclaredConstructor(local);
    newTracker.setAccessible(true);
    BeatPlayItem.MediaTimeTracker tracker = (BeatPlayItem.MediaTimeTracker) newTracker.newInstance(player);
    Method push = tracker.getClass().getDeclaredMethod("pushPlayEvent", double.class, double.class, String.class, String.class);
    push.setAccessible(true);
    // Each event is media time, rate and "(" to open or ")" to close. Real time is the span
    // divided by the rate: 0–10 at 1.0 gives 10 s and 5–25 at 2.0 gives 10 s, 20 in all, while
    // media counts the union 0–25 once, 25 s.
    Object[][] events = {{0.0, 1.0, "("}, {10.0, 1.0, ")"}, {5.0, 2.0, "("}, {25.0, 2.0, ")"}, // overlaps: media once
        {27.0, 1.0, "("}, {27.2, 1.0, ")"}, // 200 ms or less: dropped
        {30.0, 1.0, "("}}; // still playing
    for (Object[] e : events) push.invoke(tracker, e[0], e[1], e[2], ".");
    Field state = local.getDeclaredField("_playState");
    state.setAccessible(true);
    // With the state at playing, the block opened at 30.0 is treated as still running.
    state.setInt(player, 2); // PLAYING

    tracker.calculate(); // the start log's: the open block stays open
    assertEquals(20.0, tracker.getTotalPlayedRealDuration(), 1e-9);
    assertEquals(25.0, tracker.getTotalPlayedMediaDuration(), 1e-9);
    // 34.04 becomes 34.0, closing 30.0–34.0 at rate 1.0: 4 s added to both totals gives 24 and 29,
    // and the log lists the merged blocks as start:end:length.
    tracker.calculate(34.04); // the others close it at the current time, rounded to 0.1 s
    assertEquals(24.0, tracker.getTotalPlayedRealDuration(), 1e-9);
    assertEquals(29.0, tracker.getTotalPlayedMediaDuration(), 1e-9);
    assertTrue(tracker.getPlayEventLog(), tracker.getPlayEventLog().endsWith("/ 0.0:25.0:25.0 30.0:34.0:4.0"));
    local.getDeclaredMethod("dispose").invoke(player);
  }

  @Test
  public void securityCheckNamesTheInstalledBlackListedApp() throws Exception {
    String json = "{\"siteId\":\"S9\",\"blackList\":[\"com.example.capture\",\"Recorder Pro\"]}";
    // The Site is read from one cursor row: siteId, the blacklist JSON encrypted with the BASE64
    // type, then six colour columns.
    MatrixCursor row = new MatrixCursor(new String[] {"siteId", "encryptedData", "a", "b", "c", "d", "e", "f"});
    row.addRow(new Object[] {"S9", STCryptor.encryptData(json, STCryptor.EncryptionType.BASE64).getBytes(), "#000000",
        "#000000", "#000000", "#000000", "#000000", "#000000"});
    row.moveToFirst();
    SiteManager.getInstance().setSelectedInfo(new Site(row));
    row.close();
    // No listed app is installed yet, so there is no breach.
    assertFalse(SecurityManager.hasSecurityBreach(RuntimeEnvironment.getApplication()));

    install("org.other.rec", "Recorder Pro"); // a name without a dot is an app label
    assertTrue(SecurityManager.hasSecurityBreach(RuntimeEnvironment.getApplication()));
    // The message begins with the offending app's label.
    assertTrue(SecurityManager.getMessage(), SecurityManager.getMessage().startsWith("Recorder Pro"));
    install("com.example.capture", "Capture"); // one with a dot a package
    assertTrue(SecurityManager.hasSecurityBreach(RuntimeEnvironment.getApplication()));
    // With both installed, the message names Capture, the app matched by package name.
    assertTrue(SecurityManager.getMessage(), SecurityManager.getMessage().startsWith("Capture"));
  }

  /**
   * Registers a package whose packageName and nonLocalizedLabel are what the blacklist entries are
   * matched against.
   */
  private static void install(String name, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }
}
