package net.zenritra.beatplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.lms.LmsServer;

/**
 * The host's part that Robolectric leaves out: starts the activities the app asks for, keeps
 * their back stack (MainActivity_ is singleTask), hands results back, finishes what the app
 * finishes, gives the foreground screen's SurfaceViews a surface as the window system does, and
 * runs the main looper on the clock.
 */
public class Host {
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final List<Integer> requestCodes = new ArrayList<>();
  private final Set<SurfaceView> surfaces = new HashSet<>();
  private int toasts;

  public Host() {
    // the app's unclosed cursors are not this run's news
    dalvik.system.CloseGuard.setReporter(new dalvik.system.CloseGuard.Reporter() {
      @Override
      public void report(String message, Throwable site) {
      }

      @Override
      public void report(String message) {
      }
    });
    // mounted storage with the figures of the disk this runs on, as a device gives them
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    java.io.File disk = new java.io.File(".");
    ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
        (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
  }

  public Activity start(Intent intent) {
    return start(intent, -1);
  }

  /** Opens a beatplayer:// link as the system does, pointed at the server unless it names one. */
  public Activity open(String link, LmsServer server) {
    if (!link.contains("setupurl=")) {
      link += (link.contains("?") ? "&" : "?") + "setupurl=" + Uri.encode(server.url("/setup"))
          + "&serviceurl=" + Uri.encode(server.url("/service"));
    }
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    view.setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
    return start(view);
  }

  /** Starts the manifest's launcher activity. */
  public Activity launch() {
    Application app = RuntimeEnvironment.getApplication();
    return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  /** Runs until the condition holds, failing after the given time. */
  public void runUntil(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out; " + screen());
      step();
    }
  }

  private Activity start(Intent intent, int requestCode) {
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type =
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      for (int i = 0; i < stack.size(); i++) {
        if (type == MainActivity_.class && stack.get(i).get() instanceof MainActivity_) {
          boolean covered = stack.size() > i + 1;
          while (stack.size() > i + 1) pop();
          ActivityController<? extends Activity> main = stack.get(i);
          if (!covered) main.pause();
          main.newIntent(intent);
          if (covered) main.start();
          main.resume();
          return main.get();
        }
      }
      if (!stack.isEmpty()) top().pause();
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
      if (!stack.isEmpty()) stop(top());
      stack.add(controller);
      requestCodes.add(requestCode);
      return controller.get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private ActivityController<? extends Activity> stop(ActivityController<? extends Activity> controller) {
    surface(controller.get().getWindow().getDecorView(), false);
    return controller.stop();
  }

  /** Creates (or destroys) the surfaces of the SurfaceViews under the view. */
  private void surface(View view, boolean create) {
    if (view instanceof SurfaceView && (create ? view.isShown() && surfaces.add((SurfaceView) view) : surfaces.remove(view))) {
      ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
      for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
        if (create) callback.surfaceCreated(holder);
        else callback.surfaceDestroyed(holder);
      }
      if (create) holder.emitSurfaceChanged(PixelFormat.RGBA_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) surface(group.getChildAt(i), create);
    }
  }

  private ActivityController<? extends Activity> top() {
    return stack.get(stack.size() - 1);
  }

  private void pop() {
    ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
    requestCodes.remove(requestCodes.size() - 1);
    if (!gone.get().isDestroyed()) stop(gone.pause()).destroy();
  }

  /** The user leaves the app for a moment and comes back: the foreground screen stops, then resumes. */
  public void away() {
    stop(top().pause()).start().resume();
  }

  public Activity foreground() {
    return stack.isEmpty() ? null : top().get();
  }

  /** Runs the main looper for the given time, in steps, acting on starts and finishes. */
  public void run(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      step();
    } while (System.currentTimeMillis() < end);
  }

  private void step() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    if (stack.isEmpty()) return;
    surface(foreground().getWindow().getDecorView(), true);
    ShadowActivity.IntentForResult next;
    while ((next = shadowOf(foreground()).getNextStartedActivityForResult()) != null) {
      if (next.intent.getComponent() != null) start(next.intent, next.requestCode); // else another app's
    }
    for (int i = stack.size() - 1; i >= 0; i--) {
      Activity activity = stack.get(i).get();
      if (!activity.isFinishing()) continue;
      boolean wasTop = i == stack.size() - 1;
      ActivityController<? extends Activity> gone = stack.remove(i);
      int code = requestCodes.remove(i);
      if (wasTop) stop(gone.pause());
      gone.destroy();
      if (i > 0 && wasTop) {
        ShadowActivity finished = shadowOf(activity);
        if (code >= 0)
          shadowOf(stack.get(i - 1).get()).callOnActivityResult(code, finished.getResultCode(), finished.getResultIntent());
        stack.get(i - 1).start().resume();
      }
    }
  }

  /** Types into the foreground screen's view with the given id name, as a user does. */
  public void type(String id, String text) {
    ((EditText) find(id)).setText(text);
  }

  /** Taps the foreground screen's view (or the shown dialog's) with the given id name. */
  public void click(String id) {
    find(id).performClick();
  }

  /**
   * Taps (or holds) the n-th shown view with the given id name as a finger does: a list row gets
   * its list's item click (or item long click), anything else the nearest (long-)clickable view.
   */
  public void tap(String id, int nth, boolean hold) {
    for (View v = find(id, nth); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int at = list.getPositionForView(v);
        if (!hold) list.performItemClick(v, at, list.getItemIdAtPosition(at));
        else if (list.getOnItemLongClickListener() != null)
          list.getOnItemLongClickListener().onItemLongClick(list, v, at, list.getItemIdAtPosition(at));
        return;
      }
      if (hold ? v.isLongClickable() : v.isClickable()) {
        if (hold) v.performLongClick();
        else v.performClick();
        return;
      }
    }
  }

  /** Presses the enter key in the view with the given id name. */
  public void enter(String id) {
    View view = find(id);
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
  }

  /** Pulls the SwipeRefreshLayout with the given id name down far enough to refresh. */
  public void pull(String id) {
    try {
      Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
      listener.setAccessible(true);
      SwipeRefreshLayout layout = (SwipeRefreshLayout) find(id);
      layout.setRefreshing(true);
      ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private View find(String id) {
    return find(id, 0);
  }

  private View find(String id, int nth) {
    Activity activity = foreground();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      int res = dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName());
      if (shown(dialog) && res != 0 && dialog.findViewById(res) != null) return dialog.findViewById(res);
    }
    int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
    List<View> shown = new ArrayList<>();
    if (nth > 0) collect(activity.getWindow().getDecorView(), res, shown);
    View view = nth > 0 ? (shown.size() > nth ? shown.get(nth) : null) : activity.findViewById(res);
    if (view == null) throw new IllegalArgumentException("no view " + id + (nth > 0 ? " #" + nth : "") + " on " + activity);
    return view;
  }

  private static void collect(View view, int res, List<View> out) {
    if (!view.isShown()) return;
    if (view.getId() == res) out.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), res, out);
    }
  }

  /** What the screen shows: the foreground activity, its visible texts, dialogs and toasts. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    Activity activity = foreground();
    out.append("screen: ").append(activity == null ? "(none)" : activity.getClass().getSimpleName()).append('\n');
    if (activity != null) texts(activity.getWindow().getDecorView(), out);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (!shown(dialog)) continue;
      out.append("dialog:\n");
      texts(dialog.getWindow().getDecorView(), out);
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    return out.toString();
  }

  /** A dialog is seen with the window of the activity that showed it, when that is in front. */
  private boolean shown(Dialog dialog) {
    Context c = dialog.getContext();
    while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
    return dialog.isShowing() && (!(c instanceof Activity) || c == foreground());
  }

  private static void texts(View view, StringBuilder out) {
    if (!view.isShown()) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      CharSequence shown = text.getText();
      if (shown.length() == 0 && view instanceof EditText && text.getHint() != null)
        shown = "[" + text.getHint() + "]";
      if (shown.length() > 0) out.append("  ").append(shown).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }
  }
}
