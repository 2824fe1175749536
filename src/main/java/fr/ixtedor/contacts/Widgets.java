/*
 * Redraws every placed contact widget, after a sync, a logout or a change of settings.
 */
package fr.ixtedor.contacts;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

final class Widgets {
    private Widgets() {}

    static void updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        for (int id : m.getAppWidgetIds(new ComponentName(c, ContactWidget.class)))
            ContactWidget.update(c, m, id);
    }
}
