/*
 * The start: stands in for the TV and its remote under Robolectric. Installs the leanback apps of
 * -Dapps and a settings activity, starts the activity that the HOME intent resolves to, presses the
 * keys of -Dkeys and prints what the screen shows after each. Run with mvn -q test -Dtest=Launch.
 */
package in.zenveto.leanhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test public void run() {
        for (String label : System.getProperty("apps", "").split(","))
            if (!label.isEmpty()) install(label, Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
        install("Settings", Settings.ACTION_SETTINGS, Intent.CATEGORY_DEFAULT);
        Activity a = start().get();
        show(a, "start");
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            boolean held = key.startsWith("LONG_");
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.substring(held ? 5 : 0));
            long t = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0);
            press(a, down);
            if (held) press(a, KeyEvent.changeTimeRepeat(down, t + 500, 1));
            press(a, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
            show(a, key);
        }
    }

    /**
     * Installs an app of its own package, named after its label, with one activity answering the
     * action and category.
     */
    static ComponentName install(String label, String action, String category) {
        String pkg = "tv." + label.toLowerCase().replaceAll("\\W", "_");
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo ai = pm.addActivityIfNotPresent(c);
        ai.nonLocalizedLabel = label;
        pm.addOrUpdateActivity(ai);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        pm.addIntentFilterForActivity(c, f);
        return c;
    }

    /**
     * Starts, as the TV does, the activity that the HOME intent resolves to.
     */
    static ActivityController<? extends Activity> start() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0).activityInfo.name;
        try {
            return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), home).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the key to the dialog while one shows, else to the activity.
     */
    static void press(Activity a, KeyEvent e) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) d.dispatchKeyEvent(e); else a.dispatchKeyEvent(e);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GridView grid(Activity a) {
        return (GridView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The cells' texts in order, the selected one in brackets and dimmed ones marked.
     */
    static String cells(Activity a) {
        GridView g = grid(a);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            LinearLayout cell = (LinearLayout) g.getAdapter().getView(i, null, g);
            CharSequence t = ((TextView) cell.getChildAt(1)).getText();
            b.append(i == 0 ? "" : " ").append(i == g.getSelectedItemPosition() ? "[" + t + "]" : t).append(cell.getAlpha() < 1 ? "(dimmed)" : "");
        }
        return b.toString();
    }

    static String stroke(Activity a) {
        int c = ((ShadowGradientDrawable) shadowOf(grid(a).getSelector())).getStrokeColor();
        return c == Color.YELLOW ? "yellow" : c == Color.WHITE ? "white" : "none";
    }

    static void show(Activity a, String key) {
        StringBuilder b = new StringBuilder(key).append(" | ").append(cells(a)).append(" | stroke ").append(stroke(a));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing())
            b.append(" | dialog \"").append(shadowOf(d).getTitle()).append("\": ").append(String.join(", ", shadowOf(d).getItems()));
        Intent started = shadowOf(a).getNextStartedActivity();
        if (started != null) b.append(" | started ").append(started.getComponent().flattenToShortString());
        if (ShadowToast.getTextOfLatestToast() != null) b.append(" | toast ").append(ShadowToast.getTextOfLatestToast());
        System.out.println(b);
    }
}
