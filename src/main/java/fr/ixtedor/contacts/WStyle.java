/*
 * The look of each widget id: its theme (0 auto after the system's night mode, 1 light, 2 dark,
 * 3 anthracite) and its background transparency (0 to 90 %), kept per id, and what the widget
 * draws from them: the background drawable and the text colours.
 */
package fr.ixtedor.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/** Apparence des widgets (thème et transparence), par identifiant de widget. */
final class WStyle {
    private WStyle() {}

    private static final int[] LIGHT = {R.drawable.pbw_bg_light_0, R.drawable.pbw_bg_light_1, R.drawable.pbw_bg_light_2,
            R.drawable.pbw_bg_light_3, R.drawable.pbw_bg_light_4, R.drawable.pbw_bg_light_5, R.drawable.pbw_bg_light_6,
            R.drawable.pbw_bg_light_7, R.drawable.pbw_bg_light_8, R.drawable.pbw_bg_light_9};
    private static final int[] DARK = {R.drawable.pbw_bg_dark_0, R.drawable.pbw_bg_dark_1, R.drawable.pbw_bg_dark_2,
            R.drawable.pbw_bg_dark_3, R.drawable.pbw_bg_dark_4, R.drawable.pbw_bg_dark_5, R.drawable.pbw_bg_dark_6,
            R.drawable.pbw_bg_dark_7, R.drawable.pbw_bg_dark_8, R.drawable.pbw_bg_dark_9};
    private static final int[] ANTH = {R.drawable.pbw_bg_anth_0, R.drawable.pbw_bg_anth_1, R.drawable.pbw_bg_anth_2,
            R.drawable.pbw_bg_anth_3, R.drawable.pbw_bg_anth_4, R.drawable.pbw_bg_anth_5, R.drawable.pbw_bg_anth_6,
            R.drawable.pbw_bg_anth_7, R.drawable.pbw_bg_anth_8, R.drawable.pbw_bg_anth_9};

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("widget_style", Context.MODE_PRIVATE);
    }

    /**
     * kind and title belong to the shared form of this call: the contact widget is kind 0 and has
     * no title of its own (null), so neither is kept.
     */
    static void save(Context c, int wid, int kind, int theme, int transparency, String title) {
        sp(c).edit().putInt("w" + wid + "_theme", theme).putInt("w" + wid + "_transp", transparency).apply();
    }

    static int theme(Context c, int wid) { return sp(c).getInt("w" + wid + "_theme", 0); }

    static int transparency(Context c, int wid) { return sp(c).getInt("w" + wid + "_transp", 0); }

    static void forget(Context c, int wid) {
        sp(c).edit().remove("w" + wid + "_theme").remove("w" + wid + "_transp").apply();
    }

    /** Thème sombre (sombre, anthracite, ou auto quand le système est en mode nuit). */
    static boolean dark(Context c, int wid) {
        int t = theme(c, wid);
        if (t == 0) return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        return t == 2 || t == 3;
    }

    /** Fond : un dessin par thème et par palier de 10 % de transparence. */
    static int background(Context c, int wid) {
        int step = Math.max(0, Math.min(9, transparency(c, wid) / 10));
        if (theme(c, wid) == 3) return ANTH[step];
        return (dark(c, wid) ? DARK : LIGHT)[step];
    }

    static int textColor(Context c, int wid) {
        return c.getColor(dark(c, wid) ? R.color.widget_on_accent : R.color.widget_text);
    }

    static int mutedColor(Context c, int wid) {
        return c.getColor(dark(c, wid) ? R.color.widget_line : R.color.widget_muted);
    }
}
