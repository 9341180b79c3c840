package kr.co.brararen.knterm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher, MainActivity, on Robolectric as the host (see Host). With
 * -Dserver=HOST:PORT the address is typed into the first-start prompt. Prints what the screen
 * then shows. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // Starts the app with no address answered yet; the prompt appears only when no server is
        // stored.
        Host.start();
        String server = System.getProperty("server", "");
        // The server property is typed only while the first-start prompt is up; otherwise it is
        // ignored.
        if (server.length() > 0 && Host.dialog() != null) {
            Host.answer(server);
            long end = System.currentTimeMillis() + 15000;
            // Waits at most 15 seconds for Login with its list loaded, or for a toast such as a
            // refused address.
            while (!(Host.biz() instanceof Login && Host.biz()._list != null) && Host.toast() == null && System.currentTimeMillis() < end) {
                Host.idle();
            }
            // One more idle after the loop ends, also when it timed out.
            Host.idle();
        }
        StringBuilder screen = new StringBuilder("== " + Host.top().getTitle() + " ==\n");
        print(Host.top().getWindow().getDecorView(), screen);
        if (Host.dialog() != null) print(Host.dialog().getWindow().getDecorView(), screen.append("-- dialog --\n"));
        if (Host.toast() != null) screen.append("-- toast: ").append(Host.toast()).append('\n');
        System.out.println(screen);
    }

    /**
     * Writes each visible non-empty text depth-first, one per line; a hidden view, or a Keyboard
     * or BizList whose _isShown is false, is skipped with all its children.
     */
    private static void print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Keyboard && !((Keyboard) view)._isShown || view instanceof BizList && !((BizList) view)._isShown) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) screen.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
