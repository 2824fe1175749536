/*
 * What the server says of the newest app version (number and download URL), kept in the app's
 * settings, compared number by number with the installed 1.17.0; checkIfDue asks the server at
 * most about once a day.
 */
package fr.ixtedor.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Mises à jour de l'application, hors magasin. */
final class Updates {
    private Updates() {}

    static final String INSTALLED = "1.17.0";
    static final long DAY = 24 * 60 * 60 * 1000L;

    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /** Retient la version annoncée par le serveur (objet « app ») ; null est ignoré. */
    static void store(Context c, JSONObject app) {
        if (app == null) return;
        sp(c).edit().putString("version", app.optString("version", ""))
                .putString("url", app.optString("url", "")).apply();
    }

    /** La version annoncée si elle est plus récente que celle installée, sinon null. */
    static String newerVersion(Context c) {
        String v = sp(c).getString("version", "");
        return compare(v, INSTALLED) > 0 ? v : null;
    }

    static String downloadUrl(Context c) {
        return sp(c).getString("url", null);
    }

    /** Demande la version au serveur si la dernière vérification date d'un jour ; vrai si c'est fait. */
    static boolean checkIfDue(Context c) {
        long now = System.currentTimeMillis();
        if (now - sp(c).getLong("checked", 0) < DAY) return false;
        try {
            store(c, new Api(new Prefs(c).apiUrl(), null).get("version").optJSONObject("app"));
        } catch (Exception e) {
            return false;
        }
        sp(c).edit().putLong("checked", now).apply();
        return true;
    }

    /** Compare numéro par numéro : 1.9 < 1.10 ; un morceau non numérique compte 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        if (i >= parts.length) return 0;
        try { return Integer.parseInt(parts[i].trim()); } catch (NumberFormatException e) { return 0; }
    }
}
