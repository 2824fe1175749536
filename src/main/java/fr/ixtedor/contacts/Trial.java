/*
 * The account's trial as the server reports it: every answer to a request made with a token may
 * carry a "trial" object (end date, whether it has ended, the account page), which is kept in the
 * app's settings so that it holds across starts. The main screen is wrapped in pbw_trial, whose
 * banner shows the days left while the trial runs and, once it has ended, that a subscription is
 * needed, with a tap opening the account page. Nothing here ends or lengthens the trial.
 */
package fr.ixtedor.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.text.RelativeDateTimeFormatter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Période d'essai du compte, telle que le serveur l'annonce. */
final class Trial {
    private Trial() {}

    private static SharedPreferences sp;
    /** Dernier état annoncé ; null = pas d'essai en cours (bandeau masqué). */
    private static volatile JSONObject state;
    private static WeakReference<View> banner = new WeakReference<>(null);

    static void init(Context c) {
        sp = c.getSharedPreferences("trial", Context.MODE_PRIVATE);
        try {
            String s = sp.getString("state", null);
            state = s == null ? null : new JSONObject(s);
        } catch (Exception e) {
            state = null;
        }
    }

    /**
     * Seules les réponses à un jeton parlent du compte. Une réponse sans objet « trial » dit qu'il
     * n'y a pas d'essai, sauf un refus, qui ne dit rien de l'essai.
     */
    static void onResponse(int code, JSONObject json, boolean tokenSent) {
        if (!tokenSent || json == null || sp == null) return;
        JSONObject t = json.optJSONObject("trial");
        if (t == null && code >= 400) return;
        state = t;
        sp.edit().putString("state", t == null ? null : t.toString()).apply();
        new Handler(Looper.getMainLooper()).post(Trial::refreshBanner);
    }

    static View wrap(Activity a, View screen) {
        View w = LayoutInflater.from(a).inflate(R.layout.pbw_trial, null);
        ((FrameLayout) w.findViewById(R.id.pbw_frame)).addView(screen);
        w.findViewById(R.id.pbw_gear).setOnClickListener(v -> a.startActivity(new Intent(a, SettingsActivity.class)));
        w.findViewById(R.id.pbt_root).setOnClickListener(v -> {
            JSONObject t = state;
            String url = t == null ? "" : t.optString("url", "");
            if (!url.isEmpty()) {
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (RuntimeException ignored) { }
            }
        });
        banner = new WeakReference<>(w);
        refreshBanner();
        return w;
    }

    static void refreshBanner() {
        View w = banner.get();
        if (w == null) return;
        JSONObject t = state;
        View root = w.findViewById(R.id.pbt_root);
        root.setVisibility(t == null ? View.GONE : View.VISIBLE);
        if (t == null) return;
        long ends = t.optLong("ends_at") * 1000L;
        boolean over = t.optBoolean("expired", false) || ends <= System.currentTimeMillis();
        // Jours restants, arrondis au jour entamé (« dans 25 jours »).
        long days = (ends - System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
        ((TextView) w.findViewById(R.id.pbt_title)).setText(over ? S.t(R.string.trial_expired)
                : "⏳ " + RelativeDateTimeFormatter.getInstance(Ui.loc()).format(days,
                        RelativeDateTimeFormatter.Direction.NEXT, RelativeDateTimeFormatter.RelativeUnit.DAYS));
        ((TextView) w.findViewById(R.id.pbt_sub)).setText(over
                ? S.t(R.string.trial_needs) + S.t(R.string.trial_open) : S.t(R.string.trial_open));
    }
}
