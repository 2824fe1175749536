/*
 * Automatic updates: with the switch on and a newer version known, the main screen offers that
 * version once (install now, or later with a reminder notification); the settings screen gets the
 * switch and the version-history dialog, which lists the server's versions and marks the
 * installed one.
 */
package fr.ixtedor.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mises à jour automatiques de l'appli. */
final class AutoUpdate {
    /**
     * AutoUpdate only has static members, so it is never instantiated.
     */
    private AutoUpdate() {}

    /**
     * init creates the notification channel with this id, and notify posts to it. init has to run
     * before a reminder is posted, because on Android 8 and later a notification sent to a channel
     * that does not exist is not shown.
     */
    static final String CHANNEL = "updates";
    /**
     * A fixed id means a new reminder replaces the earlier one in the notification bar instead of
     * adding a second one.
     */
    static final int NOTIF_ID = 17;

    /**
     * When no "auto" value has been stored yet, this defaults to true, so automatic updates stay
     * on until the switch turns them off.
     */
    static boolean enabled(Context c) { return Updates.sp(c).getBoolean("auto", true); }

    /** Canal des notifications de mise à jour. */
    static void init(Context c) {
        c.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, S.t(R.string.au_notif_ch), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Propose une fois chaque nouvelle version connue. */
    static void onResume(Activity a) {
        // A null result means no newer version is known, and the method returns before showing
        // anything.
        String v = Updates.newerVersion(a);
        // "offered" holds the last version string proposed. For example, if "1.4" was offered and
        // the newer version is still "1.4", nothing is shown; once it becomes "1.5" the strings
        // differ and the dialog appears again.
        if (!enabled(a) || v == null || v.equals(Updates.sp(a).getString("offered", ""))) return;
        // The version is recorded before the dialog opens. Closing the dialog without choosing
        // still counts as offered, so the next resume stays silent for that version.
        Updates.sp(a).edit().putString("offered", v).apply();
        // "Install" hands the version and its download URL to Installer. "Later" only posts the
        // reminder notification.
        new AlertDialog.Builder(a)
                .setTitle(S.t(R.string.au_title))
                .setMessage(S.t(R.string.au_msg) + v)
                .setPositiveButton(S.t(R.string.upd_btn_install), (d, w) -> Installer.start(a, v, Updates.downloadUrl(a), null))
                .setNegativeButton(S.t(R.string.au_later), (d, w) -> notify(a, v))
                .show();
    }

    /** Rappel dans la barre de notifications ; le toucher ouvre l'écran principal et son bandeau. */
    private static void notify(Context c, String version) {
        // Touching the reminder opens MainActivity. Recent Android versions require a mutability
        // flag, so the intent is marked immutable.
        PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the reminder as soon as it is touched.
        c.getSystemService(NotificationManager.class).notify(NOTIF_ID, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(S.t(R.string.au_title))
                .setContentText(S.t(R.string.au_notif_text) + version)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }

    /** L'interrupteur et le bouton d'historique des réglages. */
    static View controls(Activity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        Switch sw = new Switch(a);
        sw.setText(S.t(R.string.au_switch));
        sw.setTextSize(15);
        sw.setTextColor(0xFF202124);
        sw.setMinHeight(Ui.dp(a, 48));
        sw.setChecked(enabled(a));
        // The switch writes "auto" straight away, and onResume reads it through enabled() the next
        // time it runs.
        sw.setOnCheckedChangeListener((b, on) -> Updates.sp(a).edit().putBoolean("auto", on).apply());
        col.addView(sw);
        col.addView(Ui.text(a, S.t(R.string.au_enable), 12, 0xFF5F6368, false));
        View history = Ui.button(a, S.t(R.string.au_history_btn), false);
        history.setOnClickListener(v -> history(a));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(a, 12);
        col.addView(history, lp);
        return col;
    }

    /** Historique des versions, chargé depuis le serveur. */
    private static void history(Activity a) {
        // The dialog opens at once with a loading text. The background thread below replaces that
        // text when the request finishes.
        TextView body = Ui.text(a, S.t(R.string.au_loading), 14, 0xFF202124, false);
        body.setPadding(Ui.dp(a, 24), Ui.dp(a, 12), Ui.dp(a, 24), 0);
        new AlertDialog.Builder(a).setTitle(S.t(R.string.au_history_title)).setView(body)
                .setPositiveButton(S.t(R.string.upd_btn_close), null).show();
        // Views can only be changed on the main thread, so the result is posted back through this
        // handler.
        Handler h = new Handler(Looper.getMainLooper());
        // The API URL is read here, before the worker thread starts.
        String url = new Prefs(a).apiUrl();
        new Thread(() -> {
            String text;
            try {
                // If "versions" is missing or is not an array, vs is null, the loop adds nothing,
                // and the "none" text is shown.
                JSONArray vs = new Api(url, null).get("versions").optJSONArray("versions");
                StringBuilder sb = new StringBuilder();
                // Entries that are not objects are skipped, and entries are separated by a blank
                // line. For example, {"version":"1.2","date":"d"} where 1.2 is installed becomes
                // "1.2" followed by the installed mark and " · d". Date and notes are added only
                // when they are non-empty.
                for (int i = 0; vs != null && i < vs.length(); i++) {
                    JSONObject v = vs.optJSONObject(i);
                    if (v == null) continue;
                    String num = v.optString("version");
                    sb.append(sb.length() > 0 ? "\n\n" : "").append(num)
                      .append(Updates.INSTALLED.equals(num) ? S.t(R.string.au_installed) : "")
                      .append(v.optString("date").isEmpty() ? "" : " · " + v.optString("date"))
                      .append(v.optString("notes").isEmpty() ? "" : "\n" + v.optString("notes"));
                }
                text = sb.length() == 0 ? S.t(R.string.au_none) : sb.toString();
            } catch (IOException e) {
                // A network failure shows the offline text, while a refusal from the server shows
                // that server's own message.
                text = S.t(R.string.au_offline);
            } catch (Api.ApiException e) {
                text = e.getMessage();
            }
            final String t = text;
            h.post(() -> body.setText(t));
        }).start();
    }
}
