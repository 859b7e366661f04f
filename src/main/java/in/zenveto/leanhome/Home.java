/*
 * A TV home screen that shows leanback-launchable apps plus the system settings activity in a
 * grid, launches them on select, and lets the remote hide, unhide or reorder them. load() rebuilds
 * the label, image, order and hidden state from the package manager and saved preferences on every
 * resume. refresh() then derives shown from order and hidden and redraws the grid.
 * dispatchKeyEvent routes remote keys: menu, or a held select key, opens menu(), which either
 * toggles hiding or starts move mode, where D-pad keys swap entries until select or back saves.
 * Only save() writes the order and hidden set back.
 */
package in.zenveto.leanhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Home extends Activity {

    /**
     * The number of grid columns; move mode steps up or down by this many positions.
     */
    static final int COLS = 5;
    /**
     * Flattened ComponentName keys in display order, hidden ones included.
     */
    final List<String> order = new ArrayList<>();
    final Set<String> hidden = new HashSet<>();
    final Map<String, CharSequence> labels = new HashMap<>();
    final Map<String, Drawable> images = new HashMap<>();
    /**
     * The subset of order currently displayed; adapter positions index into this list.
     */
    final List<String> shown = new ArrayList<>();
    /**
     * Position in shown of the entry being moved, or -1 outside move mode.
     */
    int moving = -1;
    /**
     * swallowUp marks that the current select press was already used, so its release must not
     * launch an app.
     */
    boolean swallowUp, showHidden;
    GridView grid;
    GradientDrawable sel;
    SharedPreferences prefs;
    final BaseAdapter adapter = new BaseAdapter() {
        // One extra trailing cell, the show/hide toggle, exists only while something is hidden;
        // with 7 shown and 2 hidden there are 8 cells and position 7 is the toggle.
        @Override public int getCount() {return shown.size() + (hidden.isEmpty() ? 0 : 1);}
        @Override public Object getItem(int pos) {return pos < shown.size() ? shown.get(pos) : null;}
        @Override public long getItemId(int pos) {return pos;}
        @Override public View getView(int pos, View v, ViewGroup p) {return cell(pos, v);}
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getPreferences(MODE_PRIVATE);
        sel = new GradientDrawable();
        sel.setCornerRadius(dp(6));
        grid = new GridView(this);
        grid.setNumColumns(COLS);
        grid.setVerticalSpacing(dp(16));
        grid.setHorizontalSpacing(dp(16));
        grid.setPadding(dp(48), dp(36), dp(48), dp(36));
        grid.setClipToPadding(false);
        grid.setBackgroundColor(Color.BLACK);
        grid.setSelector(sel);
        grid.setDrawSelectorOnTop(true);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((p, v, i, id) -> click(i));
        setContentView(grid);
        // Gives the selector its initial white stroke; sel has no stroke before this.
        setMoving(-1);
    }

    /**
     * Reloading on each resume picks up apps installed or removed while another app was in front.
     */
    @Override protected void onResume() {super.onResume(); load();}
    /**
     * Back is ignored so the home screen cannot be closed with it.
     */
    @Override public void onBackPressed() {}

    void load() {
        PackageManager pm = getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        labels.clear();
        images.clear();
        // The system settings activity is listed together with the leanback apps.
        List<ResolveInfo> apps = pm.queryIntentActivities(q, 0);
        ResolveInfo settings = pm.resolveActivity(new Intent(Settings.ACTION_SETTINGS), 0);
        if (settings != null) {
            apps.add(settings);
        }
        for (ResolveInfo ri : apps) {
            if (ri.activityInfo.packageName.equals(getPackageName())) continue;
            String key = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name).flattenToString();
            labels.put(key, ri.loadLabel(pm));
            Drawable banner = ri.activityInfo.loadBanner(pm);
            // A banner is preferred, with the icon as the fallback.
            images.put(key, banner != null ? banner : ri.loadIcon(pm));
        }
        order.clear();
        // Saved keys whose app is no longer present are dropped.
        for (String k : prefs.getString("order", "").split(","))
            if (labels.containsKey(k)) order.add(k);
        List<String> rest = new ArrayList<>(labels.keySet());
        rest.removeAll(order);
        // Apps not in the saved order are appended after it, sorted by label ignoring case.
        Collections.sort(rest, (a, b) -> labels.get(a).toString().compareToIgnoreCase(labels.get(b).toString()));
        order.addAll(rest);
        hidden.clear();
        hidden.addAll(prefs.getStringSet("hidden", Collections.emptySet()));
        // Forgets hidden keys of apps that are no longer present.
        hidden.retainAll(labels.keySet());
        refresh();
    }

    void refresh() {
        shown.clear();
        for (String k : order)
            if (showHidden || !hidden.contains(k)) shown.add(k);
        adapter.notifyDataSetChanged();
    }

    void save() {
        // A copy of the set is stored, so later edits to hidden do not touch the set given to the
        // editor.
        prefs.edit().putString("order", TextUtils.join(",", order)).putStringSet("hidden", new HashSet<>(hidden)).apply();
    }

    /**
     * Reuses the recycled view when one is given; a new cell holds the image at child 0 and the
     * label at child 1, which the lookups below rely on.
     */
    View cell(int pos, View v) {
        LinearLayout l = (LinearLayout) v;
        if (l == null) {
            l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setPadding(dp(4), dp(4), dp(4), dp(4));
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            l.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(90)));
            TextView t = new TextView(this);
            t.setTextColor(Color.WHITE);
            t.setTextSize(14);
            t.setSingleLine();
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setGravity(Gravity.CENTER);
            l.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ImageView img = (ImageView) l.getChildAt(0);
        TextView t = (TextView) l.getChildAt(1);
        if (pos < shown.size()) {
            String k = shown.get(pos);
            img.setImageDrawable(images.get(k));
            t.setText(labels.get(k));
            // Hidden apps appear only while showHidden is on and are dimmed then.
            l.setAlpha(hidden.contains(k) ? 0.35f : 1f);
        } else {
            img.setImageDrawable(null);
            t.setText(showHidden ? "Hide hidden apps" : "Show hidden (" + hidden.size() + ")");
            l.setAlpha(1f);
        }
        return l;
    }

    void click(int pos) {
        if (pos < 0) return;
        if (pos >= shown.size()) {showHidden = !showHidden; refresh(); return;}
        Intent i = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setComponent(ComponentName.unflattenFromString(shown.get(pos)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Any launch failure is shown as a toast and does not close the screen.
        try {startActivity(i);} catch (Exception e) {Toast.makeText(this, "Can't open: " + e.getMessage(), Toast.LENGTH_LONG).show();}
    }

    void menu(int pos) {
        // The toggle cell and an empty selection get no menu.
        if (pos < 0 || pos >= shown.size()) return;
        String k = shown.get(pos);
        boolean hide = hidden.contains(k);
        // Item 0 starts moving, item 1 flips the hidden state captured when the dialog opened.
        new AlertDialog.Builder(this).setTitle(labels.get(k)).setItems(new String[]{"Move", hide ? "Unhide" : "Hide"}, (d, w) -> {
            if (w == 0) setMoving(pos);
            else {
                if (hide) hidden.remove(k); else hidden.add(k);
                save();
                refresh();
            }
        }).show();
    }

    void setMoving(int pos) {
        moving = pos;
        // A yellow selector stroke signals move mode, and white signals normal browsing.
        sel.setStroke(dp(3), pos < 0 ? Color.WHITE : Color.YELLOW);
        grid.invalidate();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        boolean selectKey = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        int pos = grid.getSelectedItemPosition();
        if (moving >= 0) {
            // Key releases are consumed while moving, so nothing reaches the grid.
            if (!down) return true;
            int dest = moving;
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_LEFT: dest--; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: dest++; break;
                // Up and down jump a whole row; moving from 7, up gives 2 and down gives 12.
                case KeyEvent.KEYCODE_DPAD_UP: dest -= COLS; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: dest += COLS; break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    save();
                    setMoving(-1);
                    // Ending the move with select sets swallowUp, so that key's release does not
                    // launch the app; ending it with back clears the flag.
                    swallowUp = selectKey;
                    return true;
                default: return true;
            }
            // Steps outside shown are ignored, so an entry never lands on the toggle cell.
            if (dest < 0 || dest >= shown.size()) return true;
            // The swap happens in order at the two entries' own indices, so hidden entries between
            // them stay put: order A,H,B with H hidden and A moved right becomes B,H,A.
            Collections.swap(order, order.indexOf(shown.get(moving)), order.indexOf(shown.get(dest)));
            refresh();
            grid.setSelection(dest);
            moving = dest;
            return true;
        }
        if (code == KeyEvent.KEYCODE_MENU) {
            // The menu opens on release, and both press and release are consumed.
            if (!down) menu(pos);
            return true;
        }
        if (selectKey) {
            // A long press on the select key opens the menu; the following release must not launch the app.
            if (down) {
                // The first press clears the flag, and the first auto-repeat opens the menu once
                // and sets it, so neither later repeats nor the release act again.
                if (e.getRepeatCount() == 0) swallowUp = false;
                else if (!swallowUp) {swallowUp = true; menu(pos);}
            } else if (!swallowUp) click(pos);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel.
     */
    int dp(int v) {return Math.round(v * getResources().getDisplayMetrics().density);}
}
