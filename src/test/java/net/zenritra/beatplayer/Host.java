package net.zenritra.beatplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out: starts the activities the app asks for, keeps
 * their back stack (MainActivity_ is singleTask), hands results back, finishes what the app
 * finishes, and runs the main looper on the clock.
 */
public class Host {
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final List<Integer> requestCodes = new ArrayList<>();
  private int toasts;

  public Activity start(Intent intent) {
    return start(intent, -1);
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
      if (!stack.isEmpty()) top().stop();
      stack.add(controller);
      requestCodes.add(requestCode);
      return controller.get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private ActivityController<? extends Activity> top() {
    return stack.get(stack.size() - 1);
  }

  private void pop() {
    ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
    requestCodes.remove(requestCodes.size() - 1);
    if (!gone.get().isDestroyed()) gone.pause().stop().destroy();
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
      if (wasTop) gone.pause().stop();
      gone.destroy();
      if (i > 0 && wasTop) {
        ShadowActivity finished = shadowOf(activity);
        if (code >= 0)
          shadowOf(stack.get(i - 1).get()).callOnActivityResult(code, finished.getResultCode(), finished.getResultIntent());
        stack.get(i - 1).start().resume();
      }
    }
  }

  /** What the screen shows: the foreground activity, its visible texts, dialogs and toasts. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    Activity activity = foreground();
    out.append("screen: ").append(activity == null ? "(none)" : activity.getClass().getSimpleName()).append('\n');
    if (activity != null) texts(activity.getWindow().getDecorView(), out);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (!dialog.isShowing()) continue;
      out.append("dialog:\n");
      texts(dialog.getWindow().getDecorView(), out);
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    return out.toString();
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
