/*
 * Keeps the application context once init has run, resolves string resources through it, chooses
 * the locale used for formatting, and shows server warnings as toasts. init must come first,
 * because t reads app directly, while warn simply returns when app is unset.
 */
package fr.ixtedor.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/** Textes et locale de l'application : langue suivant l'appareil, français par défaut. */
final class S {
    private static Context app;

    private S() {}

    static void init(Context c) {
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    static String t(int resId) {
        return app.getString(resId);
    }

    static Locale locale() {
        Locale def = Locale.getDefault();
        String lg = def.getLanguage();
        // Listed languages keep the device locale unchanged; any other, such as ja, falls back to
        // French (France), except Arabic below.
        if ("fr".equals(lg) || "en".equals(lg) || "de".equals(lg) || "es".equals(lg)
                || "it".equals(lg) || "nl".equals(lg) || "pt".equals(lg) || "tr".equals(lg)
                || "pl".equals(lg) || "ro".equals(lg) || "cs".equals(lg) || "sk".equals(lg)
                || "sv".equals(lg) || "uk".equals(lg) || "hu".equals(lg) || "da".equals(lg)
                || "hr".equals(lg) || "fi".equals(lg)) return def;
        // Arabe : calendrier grégorien et chiffres occidentaux (nu=latn).
        if ("ar".equals(lg)) return Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");
        return Locale.FRANCE;
    }

    static String lang() {
        return locale().getLanguage();
    }

    /**
     * Remonte le champ « warning » d'une réponse serveur à l'utilisateur
     * (toast, UI thread).
     */
    static void warn(JSONObject r) {
        if (r == null || app == null) return;
        // A missing or whitespace-only warning becomes empty, so nothing is shown.
        final String w = r.optString("warning", "").trim();
        if (w.isEmpty()) return;
        // Posting to the main looper lets background threads call warn.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, w, Toast.LENGTH_LONG).show());
    }
}
