/*
 * Builds the main screen in code: a header with refresh and settings buttons, three notice bars
 * that start hidden, two stacked lists of which only one is visible at a time, a bottom tab row
 * and a floating add button. onCreate loads the cached store before building the UI so the first
 * rebuild has data, and opens settings when no token is saved. onResume re-reads the connection
 * state, reloads the visible tab, and starts a throttled background refresh plus an update check.
 * Both worker threads post their results back through the main-thread handler, since only that
 * thread may touch views.
 */
package fr.ixtedor.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    private Prefs prefs;
    private ContactsView contacts;
    private PhoneView phone;
    /**
     * The three bars are hidden until showOffline, updateUpdateBar and onResume decide to show
     * them.
     */
    private TextView tabContacts, tabPhone, fab, updateBar, connectBar, offlineBar;
    /**
     * Tracks which tab is visible; onResume uses it to pick the list to reload, and onBackPressed
     * uses it to decide whether back leaves the activity.
     */
    private boolean phoneTab;
    /**
     * Bound to the main looper so background threads can post view updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time of the last refresh start or successful edit, used for the 30-second
     * throttle in refresh(false); it starts at zero, so the first non-forced refresh always runs.
     */
    private long lastRefresh;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // The cache is loaded before buildUi and selectTab so that contacts.rebuild has data on
        // first display.
        Store.I.loadCache(this);
        setContentView(Trial.wrap(this, buildUi()));
        // Must follow buildUi because it touches the views created there; it also makes the
        // contacts tab the starting tab.
        selectTab(false);
        Sync.apply(this);
        if (!prefs.hasToken()) startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0));
    }

    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.setFitsSystemWindows(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6));
        TextView title = Ui.text(this, S.t(R.string.s_contacts_2), 22, 0xFF202124, true);
        // Width 0 with weight 1 lets the title take all the space left by the two 48dp buttons.
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView refresh = Ui.text(this, "⟳", 22, 0xFF0F766E, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription(S.t(R.string.s_actualiser));
        refresh.setOnClickListener(v -> refresh(true));
        top.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        ImageButton gear = new ImageButton(this);
        gear.setImageResource(R.drawable.ic_settings);
        // The fully transparent rounded background keeps the touch target without a visible fill.
        gear.setBackground(Ui.round(0x00FFFFFF, 0, 24, this));
        gear.setContentDescription(S.t(R.string.s_reglages));
        gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        top.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        col.addView(top);

        // Each bar's click action is fixed here, but its text is set later; only connectBar's text
        // never changes.
        updateBar = bar(v -> openUpdate());
        col.addView(updateBar, barParams());
        connectBar = bar(v -> startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0)));
        connectBar.setText(S.t(R.string.s_connectez_l_application_a_votre_2));
        col.addView(connectBar, barParams());
        // Tapping the offline bar retries with a forced refresh, which bypasses the throttle.
        offlineBar = bar(v -> refresh(true));
        col.addView(offlineBar, barParams());

        contacts = new ContactsView(this);
        // Both lists get height 0 and weight 1; because selectTab hides one with GONE, the visible
        // one fills the space between the bars and the tab row.
        col.addView(contacts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        phone = new PhoneView(this);
        col.addView(phone, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        View sep = new View(this);
        sep.setBackgroundColor(0xFFE0E3E7);
        col.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));
        LinearLayout nav = new LinearLayout(this);
        nav.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        tabContacts = navTab("📇", S.t(R.string.s_mes_contacts_ixtedor));
        tabPhone = navTab("📱", S.t(R.string.s_repertoire_telephone));
        tabContacts.setOnClickListener(v -> selectTab(false));
        tabPhone.setOnClickListener(v -> selectTab(true));
        nav.addView(tabContacts, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        nav.addView(tabPhone, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        col.addView(nav);

        fab = Ui.text(this, "+", 30, Color.WHITE, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.round(0xFF0F766E, 0, 30, this));
        fab.setElevation(Ui.dp(this, 6));
        fab.setContentDescription(S.t(R.string.s_nouveau_contact));
        fab.setOnClickListener(v -> {
            if (!prefs.hasToken()) { Ui.toast(this, S.t(R.string.s_connectez_d_abord_l_application)); return; }
            // onActivityResult ignores the request code, so returning from this screen always
            // rebuilds the list.
            startActivityForResult(new Intent(this, EditActivity.class), 21);
        });
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 60), Gravity.END | Gravity.BOTTOM);
        // The 88dp bottom margin lifts the button clear of the 56dp tab row and its padding.
        fp.setMargins(0, 0, Ui.dp(this, 20), Ui.dp(this, 88));
        root.addView(fab, fp);
        return root;
    }

    private TextView bar(View.OnClickListener l) {
        TextView t = Ui.text(this, "", 13, 0xFF0F766E, true);
        t.setBackground(Ui.round(0xFFCCFBF1, 0, 12, this));
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        t.setMinHeight(Ui.dp(this, 44));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setVisibility(View.GONE);
        t.setOnClickListener(l);
        return t;
    }
    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        return p;
    }
    private TextView navTab(String icon, String label) {
        TextView t = Ui.text(this, icon + "\n" + label, 12, 0xFF5F6368, true);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    /**
     * Swaps visibility and highlight between the two tabs, hides the add button on the phone tab,
     * and reloads only the newly visible list. Only the active tab's content description gets the
     * "selected" suffix.
     */
    private void selectTab(boolean phoneTab) {
        this.phoneTab = phoneTab;
        contacts.setVisibility(phoneTab ? View.GONE : View.VISIBLE);
        phone.setVisibility(phoneTab ? View.VISIBLE : View.GONE);
        fab.setVisibility(phoneTab ? View.GONE : View.VISIBLE);
        tabContacts.setTextColor(phoneTab ? 0xFF5F6368 : 0xFF0F766E);
        tabPhone.setTextColor(phoneTab ? 0xFF0F766E : 0xFF5F6368);
        tabContacts.setBackground(phoneTab ? null : Ui.round(0xFFCCFBF1, 0, 18, this));
        tabPhone.setBackground(phoneTab ? Ui.round(0xFFCCFBF1, 0, 18, this) : null);
        tabContacts.setContentDescription(S.t(R.string.s_onglet_mes_contacts_ixtedor) + (phoneTab ? "" : S.t(R.string.s_selectionne)));
        tabPhone.setContentDescription(S.t(R.string.s_onglet_repertoire_telephone) + (phoneTab ? S.t(R.string.s_selectionne) : ""));
        if (phoneTab) phone.reload(); else contacts.rebuild();
    }

    /**
     * Without a token it only rebuilds from the local store and never starts a network call.
     * Otherwise, non-forced calls within 30 seconds of the last one are dropped: an onResume at
     * t=10s after a refresh at t=0 does nothing, while a tap on the refresh icon always runs. The
     * timestamp is set before the thread starts, so overlapping calls are throttled as well.
     */
    private void refresh(boolean force) {
        if (!prefs.hasToken()) { contacts.rebuild(); return; }
        long now = System.currentTimeMillis();
        if (!force && now - lastRefresh < 30_000) return;
        lastRefresh = now;
        // The worker thread is given the application context rather than the activity.
        Context app = getApplicationContext();
        if (force) Ui.toast(this, S.t(R.string.s_synchronisation));
        new Thread(() -> {
            String err = Store.I.refresh(app);
            // Store.I.refresh returns an error string, or null on success; the rebuild and the bar
            // update then run back on the main thread.
            handler.post(() -> { contacts.rebuild(); showOffline(err); });
        }).start();
    }

    /**
     * An error takes priority and is shown with a warning sign. Otherwise, when the store reports
     * offline, the bar shows the store's save time, falling back to the last sync time from prefs;
     * the date part is dropped when that value is not positive. In every other case the bar is
     * hidden.
     */
    private void showOffline(String err) {
        if (err != null) {
            offlineBar.setText("⚠  " + err);
            offlineBar.setVisibility(View.VISIBLE);
        } else if (Store.I.offline) {
            long ts = Store.I.savedAt != 0 ? Store.I.savedAt : prefs.lastSync();
            offlineBar.setText(S.t(R.string.s_hors_connexion) + (ts > 0 ? (S.t(R.string.s_copie_du) + Ui.dateTime(ts)) : "") + S.t(R.string.s_lecture_seule_toucher_pour_reessayer));
            offlineBar.setVisibility(View.VISIBLE);
        } else offlineBar.setVisibility(View.GONE);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        // Only the contacts permission request reloads the phone list, whatever the grant results.
        if (req == PhoneView.REQ_PERM) phone.reload();
    }
    @Override public void onBackPressed() {
        // On the phone tab, back returns to contacts instead of closing the activity.
        if (phoneTab) { selectTab(false); return; }
        super.onBackPressed();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Rebuilds for any request or result code. A RESULT_OK also restarts the 30-second
        // throttle, so the onResume that follows does not refresh again right away.
        contacts.rebuild();
        if (res == RESULT_OK) lastRefresh = System.currentTimeMillis();
    }

    /**
     * Widgets are refreshed every time this screen leaves the foreground.
     */
    @Override protected void onPause() { super.onPause(); Widgets.updateAll(this); }

    @Override protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        AutoUpdate.onResume(this);
        Trial.refreshBanner();
        // Because this is re-checked on every resume, connecting in settings hides the bar on
        // return.
        connectBar.setVisibility(prefs.hasToken() ? View.GONE : View.VISIBLE);
        if (phoneTab) phone.reload(); else contacts.rebuild();
        updateUpdateBar();
        // Non-forced, so it is subject to the 30-second throttle.
        refresh(false);
        Context app = getApplicationContext();
        new Thread(() -> {
            // The bar is re-evaluated, on the main thread, only when checkIfDue returns true.
            if (Updates.checkIfDue(app)) handler.post(this::updateUpdateBar);
        }).start();
    }

    private void updateUpdateBar() {
        String newer = Updates.newerVersion(this);
        // A null result from newerVersion means there is no newer version, and the bar stays
        // hidden.
        updateBar.setVisibility(newer == null ? View.GONE : View.VISIBLE);
        if (newer != null) updateBar.setText(S.t(R.string.s_nouvelle_version_disponible) + newer + S.t(R.string.s_mettre_a_jour));
    }

    private void openUpdate() {
        Installer.start(this, Updates.newerVersion(this), Updates.downloadUrl(this), null);
    }
}
