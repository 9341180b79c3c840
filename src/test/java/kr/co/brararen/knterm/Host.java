package kr.co.brararen.knterm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric: permissions, the install right, an ANDROID_ID, sound, the
 * activity stack (a started activity is launched, a finished one gives way to the one below),
 * the main looper, and a user's taps and typing.
 */
public class Host {
    /**
     * The topmost activity is last. settle pushes and pops entries as the app starts and finishes
     * activities.
     */
    public static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activities of other apps that the app started (the installer, for one). */
    public static final ArrayList<Intent> others = new ArrayList<>();
    /** AsyncTasks run one at a time, as on Android, and are counted until they end. */
    public static final AtomicInteger pending = new AtomicInteger();
    /**
     * A single thread, so background tasks end in the order they started, as AsyncTask's serial
     * executor runs them on Android.
     */
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();

    /** The app's start, with the permissions named here not granted. */
    public static MainActivity start(String... denied) {
        stack.clear();
        others.clear();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the hand-off, so pending is already above zero while a task waits in
            // the queue. Otherwise waitFor could see zero between execute and run.
            pending.incrementAndGet();
            serial.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The count is decremented in finally, so a task that throws still brings it
                    // back down. Otherwise open and answered would wait out their timeout.
                    pending.decrementAndGet();
                }
            });
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(denied);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // A fixed ANDROID_ID, so code reading it sees the same value in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(main);
        // 500 ms lets delayed work posted during start run before the first check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        return main.get();
    }

    /** Runs what is due on the main looper, lets a little time pass, then settles the activity stack. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
    }

    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Only BizActivity is built here. Any other intent, such as the installer's, is kept
            // in others and never launched.
            if (next.getComponent() == null || !next.getComponent().getClassName().equals(BizActivity.class.getName())) {
                others.add(next);
                continue;
            }
            // The one below is paused, as Android does when a new activity comes on top.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity(BizActivity.class, next).setup());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Pops finished activities from the top until a running one remains, then resumes that
        // one. Several can finish in one step.
        while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) stack.get(stack.size() - 1).resume();
        }
    }

    /**
     * The activity the top one started for a result is launched, the user acts on it, and what it
     * finishes with goes back to the top one.
     */
    public static <T extends Activity> void forResult(Class<T> type, java.util.function.Consumer<T> user) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
        ActivityController<T> started = Robolectric.buildActivity(type, new Intent(request.intent)).setup();
        user.accept(started.get());
        idle();
        // Passing the request's own intent lets the result be matched to its request code.
        shadowOf(top()).receiveResult(request.intent, shadowOf(started.get()).getResultCode(), shadowOf(started.get()).getResultIntent());
        started.pause().stop().destroy();
        idle();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The timeout is 20 s of wall-clock time, because the server and the tasks run on real
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            // The looper is advanced on each try so that callbacks posted by background tasks
            // reach the main thread.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public static BizView biz() {
        return top() instanceof BizActivity ? ((BizActivity) top())._biz : null;
    }

    /** Waits until the program of that class is on top and ready. */
    public static BizView open(Class<? extends BizView> program) {
        // Ready means the program's list has been built and no task is still running.
        waitFor(program.getSimpleName(), () -> program.isInstance(biz()) && biz()._list != null && pending.get() == 0);
        return biz();
    }

    /** A tap: focus, as a touch gives an EditText, then the click. */
    public static void tap(String alias) {
        biz()._controls.get(alias).requestFocus();
        biz()._controls.get(alias).performClick();
        idle();
    }

    /** A key of the on-screen keyboard, or a button on the screen. */
    public static void key(String text) {
        View found = findText(((BizActivity) top())._keyboard, text);
        // The keyboard is searched first and then the whole window, so a keyboard key wins over a
        // button with the same text.
        if (found == null) found = findText(top().getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no key " + text);
        found.performClick();
        idle();
    }

    public static void keys(String text) {
        for (char c : text.toCharArray()) key(String.valueOf(c));
    }

    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing AppCompat dialog counts. A latest dialog that has been dismissed gives
        // null.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Types into the open dialog's text field and answers OK. */
    public static void answer(String text) {
        AlertDialog d = dialog();
        ((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Falls back to the platform AlertDialog. Any other dialog type fails with a
        // ClassCastException.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The message of the latest dialog. */
    public static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString().trim();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static View find(View view, Class<?> type) {
        // Depth first, so the first match in child order wins.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
