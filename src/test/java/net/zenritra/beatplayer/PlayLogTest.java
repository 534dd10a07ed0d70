/*
 * Drives the PlaybackManager singleton through one long scenario on a lecture that a link stored
 * before any login, checking each step's callback result and the play logs the stub server
 * received. The send helper turns each asynchronous log call into a result string by running the
 * host until a Callback fires. The network helper flips the shadowed connectivity state, and post
 * injects a log straight into the server. The steps depend on their order: the prepare log must
 * succeed before the start, update and finish logs have a session to refer to, and the offline
 * part counts server logs against a total taken earlier.
 */
package net.zenritra.beatplayer;

import static net.zenritra.beatplayer.PlaybackTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.zenritra.beatplayer.common.BeatBroadcastManager;
import net.zenritra.beatplayer.lecture.LectureManager;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.member.LoginActivity_;
import net.zenritra.beatplayer.player.PlaybackManager;
import net.zenritra.beatplayer.player.model.PlaylistItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * PlaybackManager's rules on the lectures a link stored (user1, not logged in): the playlist, the
 * play-log branches, the overlap refusal, deferred logs offline and their sending on reconnect.
 */
public class PlayLogTest extends AppTestBase {
  /**
   * Shared singleton, so the playlist, current item and study id carry over from step to step
   * within the test.
   */
  final PlaybackManager manager = PlaybackManager.getInstance();

  /**
   * Records the outcome as "ok" or "fail"; result stays null until either method runs, which is
   * the condition send polls for.
   */
  class Callback implements PlaybackManager.LogCompletionCallback {
    String result;
    public void onSuccess() { result = "ok"; }
    public void onFail() { result = "fail"; }
  }

  @Test
  public void playlistAndPlayLogBranches() throws Exception {
    // Opening the link stores the course's lectures; the test waits for the login screen but never
    // logs in.
    host.open(PlaybackTest.LINK, server);
    host.runUntil(() -> host.foreground() instanceof LoginActivity_, 30000);
    Lecture l2 = BeatDBHelper.getInstance().getLecture("SITE1", "C1", "L2", "user1");

    // without permission: the samples and the lecture, in course order
    manager.composePlaylist(l2);
    // Two items with L2 at index 1, so index 2 equals the count and is past the end, which yields
    // null.
    assertEquals(2, manager.getPlaylistCount());
    assertEquals(1, manager.getStartIndex());
    assertEquals("L1", manager.getPlaylistItemAt(0).getLectureId());
    assertNull(manager.getPlaylistItemAt(2));

    // A lecture the server doesn't know (L9) makes the prepare log fail and leaves no study id
    // set.
    Lecture unknown = new Lecture(new JSONObject(
        "{siteId:SITE1,courseId:C1,lectureId:L9,payId:PAY1,saleId:SALE1,streamUrl:'http://127.0.0.1/x.wav'}"));
    LectureManager.getInstance().setSelectedInfo(unknown);
    assertEquals("fail", send(cb -> manager.sendPrepareLog(unknown, cb)));
    assertNull(manager.getCurrentStudyId());

    LectureManager.getInstance().setSelectedInfo(l2);
    assertEquals("ok", send(cb -> manager.sendPrepareLog(l2, cb)));
    assertNotNull(manager.getCurrentStudyId());
    PlaylistItem item = manager.getCurrentItem();
    // The successful prepare reply sets the item's fetched stream URL to the stub server's media
    // path for C1/L2.
    assertEquals(server.url("/media/c1-l2.mp4"), item.getFetchedStreamUrl());

    // Stub tracker with distinct figures so each start-log field can be matched to its source: 3.0
    // goes to playedTime, 6.0 to playedMediaTime and 7.5 to finalMediaTime, while lastMediaTime
    // comes from currentMediaTime, 7.25.
    item.mediaTimeTracker = new BeatPlayItem.MediaTimeTracker() {
      public void calculate() {}
      public void calculate(double time) {}
      public double getFinalMediaTime() { return 7.5; }
      public double getTotalPlayedRealDuration() { return 3.0; }
      public double getTotalPlayedMediaDuration() { return 6.0; }
      public String getPlayEventLog() { return "log"; }
    };
    item.currentMediaTime = 7.25;
    assertEquals("ok", send(manager::sendStartLog));
    JSONObject start = logs(server, "start").get(0);
    assertEquals(3.0, start.getDouble("playedTime"), 0);
    assertEquals(6.0, start.getDouble("playedMediaTime"), 0);
    assertEquals(7.5, start.getDouble("finalMediaTime"), 0);
    assertEquals(7.25, start.getDouble("lastMediaTime"), 0);

    // the same account starts on another device: the next update is refused and stops the player
    post(new JSONObject(start.toString()).put("deviceId", "another-device"));
    boolean[] stopped = {false};
    BeatBroadcastManager.register(RuntimeEnvironment.getApplication(), "stopPlayer", new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) { stopped[0] = true; }
    });
    assertEquals("fail", send(manager::sendUpdateLog));
    // Gives the looper time to deliver the stopPlayer broadcast that follows the refused update.
    host.run(100);
    assertTrue(stopped[0]);

    assertEquals("ok", send(manager::sendFinishLog));
    // Baseline count of play logs, compared after the start log that sends nothing and again after
    // the offline sends.
    int sent = server.received("playLog").size();
    assertEquals("ok", send(manager::sendStartLog)); // no prepared session (a sample): nothing to send
    assertEquals(sent, server.received("playLog").size());

    network(false);
    Callback prepare = new Callback();
    manager.sendPrepareLog(l2, prepare);
    // Offline, the prepare callback fires synchronously, so the result is set without running the
    // host.
    assertEquals("ok", prepare.result); // at once: no reply to wait for
    assertEquals("ok", send(manager::sendFinishLog));
    // Both the prepare and the finish are kept in the deferred list, and the server count stays at
    // the baseline.
    assertEquals(2, BeatDBHelper.getInstance().getDeferredLogList().size());
    assertEquals(sent, server.received("playLog").size());
    network(true);
    // The connectivity broadcast triggers sending the deferred logs; the wait ends once the list
    // has drained.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    host.runUntil(() -> BeatDBHelper.getInstance().getDeferredLogList().isEmpty(), 10000);
    JSONObject finish = logs(server, "finish").get(1);
    // The second finish and the third prepare (after the L9 and first L2 prepares) are the
    // replayed pair, so both deferred logs carry one study id; 6.0 matches the stub tracker's
    // media duration.
    assertEquals(logs(server, "prepare").get(2).getString("studyId"), finish.getString("studyId"));
    assertEquals(6.0, finish.getDouble("playedMediaTime"), 0);
  }

  /**
   * Runs one log call with a fresh Callback and keeps the host running for up to 10000 ms until it
   * reports, then returns "ok" or "fail".
   */
  private String send(java.util.function.Consumer<PlaybackManager.LogCompletionCallback> log) {
    Callback callback = new Callback();
    log.accept(callback);
    host.runUntil(() -> callback.result != null, 10000);
    return callback.result;
  }

  private void network(boolean on) {
    // Wi-Fi is reported connected only when on is true; mobile is always reported disconnected, so
    // "online" here means Wi-Fi alone.
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
      shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true,
          on && type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
  }

  /**
   * Builds the body the server expects: the JSON text as UTF-8, Base64-encoded, then URL-encoded
   * as the p field; the call must get an HTTP 200 back.
   */
  private void post(JSONObject log) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(server.url("/lms/playlog")).openConnection();
    http.setDoOutput(true);
    try (OutputStream out = http.getOutputStream()) {
      out.write(("p=" + URLEncoder.encode(Base64.getEncoder().encodeToString(log.toString().getBytes("UTF-8")), "UTF-8")).getBytes("UTF-8"));
    }
    assertEquals(200, http.getResponseCode());
  }
}
