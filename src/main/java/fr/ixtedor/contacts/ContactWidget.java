/*
 * The home-screen widget that pins one contact: its avatar and name, on the background and in the
 * text colours of its WStyle, in the small icon layout or, from two cells wide, the larger tile.
 * A tap opens QuickActionActivity with the contact id and the extra that the chosen tap action
 * needs. Without a token, a pinned contact, or when that contact is no longer found, the widget
 * says so and a tap opens the app.
 */
package fr.ixtedor.contacts;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/** Widget « contact épinglé ». */
public class ContactWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) update(c, m, id);
    }

    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle options) {
        update(c, m, id);
    }

    @Override public void onDeleted(Context c, int[] ids) {
        Prefs p = new Prefs(c);
        for (int id : ids) { p.forgetWidget(id); WStyle.forget(c, id); }
    }

    /** Dessine un widget. */
    static void update(Context c, AppWidgetManager m, int wid) {
        Prefs p = new Prefs(c);
        Store.I.loadCache(c);
        long id = p.widgetContact(wid);
        Model.Contact ct = Store.I.find(id);
        String msg = !p.hasToken() ? S.t(R.string.s_connectez_l_application)
                : id <= 0 ? S.t(R.string.s_regler_ce_widget)
                : ct == null ? S.t(R.string.s_contact_introuvable_actualisez_l_app) : null;
        // Deux cases de large (environ 110 dp) : la grande vignette.
        boolean tile = msg == null
                && m.getAppWidgetOptions(wid).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) >= 110;
        RemoteViews v = new RemoteViews(c.getPackageName(), tile ? R.layout.widget_contact_tile : R.layout.widget_contact_icon);
        int root = tile ? R.id.t_root : R.id.c_root, photo = tile ? R.id.t_photo : R.id.c_photo, name = tile ? R.id.t_name : R.id.c_name;
        v.setInt(root, "setBackgroundResource", WStyle.background(c, wid));
        v.setTextColor(name, WStyle.textColor(c, wid));
        Intent tap;
        if (msg != null) {
            v.setImageViewResource(photo, R.mipmap.ic_launcher);
            v.setTextViewText(name, "");
            v.setTextViewText(R.id.c_sub, msg);
            v.setTextColor(R.id.c_sub, WStyle.mutedColor(c, wid));
            v.setViewVisibility(R.id.c_sub, View.VISIBLE);
            tap = new Intent(c, MainActivity.class);
        } else {
            v.setImageViewBitmap(photo, Photos.avatar(c, ct, Ui.dp(c, tile ? 56 : 48), p.widgetRound(wid)));
            v.setTextViewText(name, ct.name());
            // Le lanceur réutilise la vue : un message d'avant ne reste pas affiché.
            if (!tile) v.setViewVisibility(R.id.c_sub, View.GONE);
            tap = tapIntent(c, ct.id, p.widgetAction(wid));
        }
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        v.setOnClickPendingIntent(root, PendingIntent.getActivity(c, wid, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        m.updateAppWidget(wid, v);
    }

    /** Action au toucher : menu rapide, appel direct ou fiche. */
    static Intent tapIntent(Context c, long id, String action) {
        Intent i = new Intent(c, QuickActionActivity.class).putExtra(QuickActionActivity.EXTRA_ID, id);
        if (Prefs.ACTION_CALL.equals(action)) i.putExtra(QuickActionActivity.EXTRA_DIRECT, true);
        else if (Prefs.ACTION_CARD.equals(action)) i.putExtra(QuickActionActivity.EXTRA_CARD, true);
        return i;
    }
}
