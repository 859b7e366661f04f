/*
 * Drives the home screen under Robolectric with a fake remote and checks its grid of apps. Before
 * each test four apps are installed and Home is started. The helpers send key presses to the
 * activity and drain the main looper so posted work runs. Launch.cells reads the grid back as one
 * line of labels, with the selection in brackets. Tests that restart Home through Launch.start
 * check that hiding and order outlive one activity.
 */
package in.zenveto.leanhome;

import static android.view.KeyEvent.*;
import static in.zenveto.leanhome.Launch.cells;
import static in.zenveto.leanhome.Launch.install;
import static in.zenveto.leanhome.Launch.stroke;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Components returned by install, used to check which app a launch starts and to uninstall
     * that app.
     */
    ComponentName alpha, movies;
    ActivityController<? extends Activity> home;

    @Before public void apps() {
        // Labels are mixed case so the expected order shows a sort that ignores case: alpha,
        // Movies, Settings, Zed.
        install("Zed", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
        alpha = install("alpha", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
        movies = install("Movies", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Settings answers the settings action, not the leanback category, yet it still gets a
        // cell in every expected grid.
        install("Settings", Settings.ACTION_SETTINGS, Intent.CATEGORY_DEFAULT);
        home = Launch.start();
    }

    /** Presses the key on Home itself, held down for the given number of auto-repeats. */
    void key(int code, int repeats) {
        long t = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(t, t, ACTION_DOWN, code, 0);
        // Sends repeats + 1 downs with repeat counts 0 to repeats and times t to t + repeats; with
        // 2 the key reads as held, which menu uses for a long press.
        for (int i = 0; i <= repeats; i++) home.get().dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + i, i));
        home.get().dispatchKeyEvent(KeyEvent.changeAction(down, ACTION_UP));
        // Runs what Home posted to the main looper, so the asserts that follow see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void keys(int... codes) {
        for (int c : codes) key(c, 0);
    }

    /** Opens the menu of the selected app and chooses the item. */
    void choose(String item) {
        keys(KEYCODE_MENU);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The item must be among the dialog's items, since its index is looked up in the order
        // getItems returns.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void grid() {
        assertEquals("[alpha] Movies Settings Zed", cells(home.get()));
        LinearLayout cell = (LinearLayout) Launch.grid(home.get()).getAdapter().getView(0, null, Launch.grid(home.get()));
        assertNotNull("the icon stands in for a missing banner", ((ImageView) cell.getChildAt(0)).getDrawable());
        keys(KEYCODE_DPAD_RIGHT);
        choose("Hide");
        // Movies is uninstalled after being hidden, so no Show hidden cell remains; Beta comes
        // after Zed rather than in sorted place, and the selection stays at index 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(movies);
        install("Beta", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
        home.pause().resume();
        assertEquals("alpha [Settings] Zed Beta", cells(home.get()));
    }

    @Test public void launch() {
        keys(KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(alpha, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
        // Makes starting an intent that no longer resolves fail, so after alpha is removed Enter
        // yields the toast instead of a launch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(alpha);
        keys(KEYCODE_ENTER);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't open: "));
        assertFalse(home.get().isFinishing());
    }

    @Test public void menu() {
        keys(KEYCODE_MENU);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alpha", shadowOf(d).getTitle());
        assertArrayEquals(new CharSequence[]{"Move", "Hide"}, shadowOf(d).getItems());
        d.dismiss();
        choose("Hide");
        // Three rights from Movies land on Show hidden (1); Menu there opens nothing, so the count
        // is the first menu plus the one choose opened.
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_MENU);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        keys(KEYCODE_DPAD_LEFT);
        // Center held with two repeats on Zed opens its menu instead of launching it.
        key(KEYCODE_DPAD_CENTER, 2);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test public void hideAndUnhide() {
        choose("Hide");
        assertEquals("[Movies] Settings Zed Show hidden (1)", cells(home.get()));
        // A new activity still lists alpha as hidden, so the hidden set outlives the activity.
        home = Launch.start();
        assertEquals("[Movies] Settings Zed Show hidden (1)", cells(home.get()));
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        choose("Unhide");
        home = Launch.start();
        assertEquals("[alpha] Movies Settings Zed", cells(home.get()));
    }

    @Test public void showHidden() {
        choose("Hide");
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // Showing hidden apps keeps the selection at index 3, dims alpha and turns the last cell
        // into Hide hidden apps.
        assertEquals("alpha(dimmed) Movies Settings [Zed] Hide hidden apps", cells(home.get()));
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals("Movies Settings Zed [Show hidden (1)]", cells(home.get()));
    }

    @Test public void move() {
        keys(KEYCODE_DPAD_RIGHT);
        choose("Hide");
        keys(KEYCODE_DPAD_LEFT);
        choose("Move");
        // Yellow marks move mode and white the normal selector.
        assertEquals("yellow", stroke(home.get()));
        keys(KEYCODE_DPAD_LEFT);
        // Left at index 0 changes nothing; the Right below then swaps alpha with its neighbour.
        assertEquals("[alpha] Settings Zed Show hidden (1)", cells(home.get()));
        keys(KEYCODE_DPAD_RIGHT);
        assertEquals("Settings [alpha] Zed Show hidden (1)", cells(home.get()));
        // The restart below finds Show hidden at index 3, so alpha stops in front of it; Center
        // then leaves move mode without launching.
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals("white", stroke(home.get()));
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        choose("Move");
        // Back also ends move mode and keeps Home running.
        keys(KEYCODE_BACK);
        assertEquals("white", stroke(home.get()));
        home = Launch.start();
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // The moved order is kept across the restart, and hidden Movies shows again between
        // Settings and Zed.
        assertEquals("Settings Movies(dimmed) Zed [alpha] Hide hidden apps", cells(home.get()));
    }

    @Test public void backStays() {
        keys(KEYCODE_BACK);
        assertFalse(home.get().isFinishing());
    }
}
