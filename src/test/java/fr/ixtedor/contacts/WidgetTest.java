/*
 * The home-screen contact widget: placing it through its configuration page, tapping it (quick
 * menu, direct call, card), its redraw after a logout or a sync, its messages and wide tile; then
 * the rules behind it: the tap action's extras (ContactWidget.tapIntent) and the background (WStyle).
 */
package fr.ixtedor.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The widget is driven through the shadow AppWidgetManager. Each tap's intent is launched by hand
 * to test QuickActionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Harness {

    /**
     * Creates a widget instance of ContactWidget with the icon layout and returns its widget id.
     */
    private int place() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(ContactWidget.class, R.layout.widget_contact_icon);
    }

    private View widget(int wid) { return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(wid); }

    private static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    /**
     * Returns the resource id that the widget's background drawable was created from, so tests can
     * compare it with R.drawable ids.
     */
    private static int bg(View w) { return shadowOf(w.getBackground()).getCreatedFromResId(); }

    /**
     * Depth-first search returning the first view of class k in child order, or null.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View v, Class<T> k) {
        if (k.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), k);
            if (f != null) return f;
        }
        return null;
    }

    /** Touche le widget : l'intent que lance son PendingIntent. */
    private Intent tap(int wid) {
        // The click fires the widget's PendingIntent. After idling, the activity intent it started
        // is read from the application shadow.
        widget(wid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Saving without a chosen contact is refused. A filtered pick with the dark look and 40 on the
     * slider finishes with RESULT_OK and draws that contact.
     */
    @Test public void configurePinsContactInChosenLook() throws Exception {
        pair("Anne Martin");
        int wid = place();
        Activity a = Robolectric.buildActivity(ContactWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)).setup().get();
        View root = a.findViewById(android.R.id.content);
        assertNotNull(find(root, "Luc Petit"));
        // The toast is shown and the activity stays open, so the widget is not set up without a
        // contact.
        find(root, S.t(R.string.s_enregistrer)).performClick();
        assertEquals(S.t(R.string.s_choisissez_un_contact), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // The lower-case "dupont" still matches "Éloïse Dupont" and filters out "Luc Petit".
        first(root, EditText.class).setText("dupont");
        assertNull(find(root, "Luc Petit"));
        ((View) find(root, "Éloïse Dupont").getParent()).performClick();
        find(root, S.t(R.string.s_sombre)).performClick();
        // The slider value 40 gives the background suffix 4, as in pbw_bg_dark_4 below.
        first(root, SeekBar.class).setProgress(40);
        find(root, S.t(R.string.s_enregistrer)).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(wid, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View w = widget(wid);
        assertEquals("Éloïse Dupont", text(w, R.id.c_name));
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) w.findViewById(R.id.c_photo)).getDrawable();
        // assertSame requires the very same Bitmap object that Photos.avatar returns for contact
        // 101 at 48 dp, not just an equal image.
        assertSame(Photos.avatar(app, Store.I.find(101), Ui.dp(app, 48), true), photo.getBitmap());
        assertEquals(R.drawable.pbw_bg_dark_4, bg(w));
    }

    /**
     * Each setWidget call is followed by Widgets.updateAll, so the next tap uses the new contact
     * and action.
     */
    @Test public void tapOpensMenuCallOrCard() throws Exception {
        Prefs p = pair("Anne Martin");
        int wid = place();
        p.setWidget(wid, 103, Prefs.ACTION_MENU, true);
        Widgets.updateAll(app);
        View menu = Robolectric.buildActivity(QuickActionActivity.class, tap(wid)).setup().get()
                .findViewById(android.R.id.content);
        assertNotNull(find(menu, "Zoé Bernard"));
        // Contact 103's quick menu has call, SMS and WhatsApp disabled, while e-mail and open card
        // stay enabled.
        assertFalse(find(menu, S.t(R.string.s_appeler_3)).isEnabled());
        assertFalse(find(menu, S.t(R.string.s_sms)).isEnabled());
        assertFalse(find(menu, S.t(R.string.s_whatsapp_2)).isEnabled());
        assertTrue(find(menu, S.t(R.string.s_e_mail_2)).isEnabled());
        assertTrue(find(menu, S.t(R.string.s_ouvrir_la_fiche)).isEnabled());

        p.setWidget(wid, 104, Prefs.ACTION_CALL, true);
        Widgets.updateAll(app);
        Intent call = tap(wid);
        Robolectric.buildActivity(QuickActionActivity.class, call).setup();
        // Without CALL_PHONE the direct call falls back to ACTION_DIAL. Once the permission is
        // granted, the same intent gives ACTION_CALL to +33698765432.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Robolectric.buildActivity(QuickActionActivity.class, call).setup();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("+33698765432", dial.getData().getSchemeSpecificPart());

        p.setWidget(wid, 104, Prefs.ACTION_CARD, true);
        Widgets.updateAll(app);
        Robolectric.buildActivity(QuickActionActivity.class, tap(wid)).setup();
        // With the card action, QuickActionActivity starts ContactActivity with id 104.
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(104, card.getLongExtra("id", 0));
    }

    /**
     * After logout the widget asks the user to connect the app. After a new pairing and a sync job
     * run, it shows the contact again under its new name.
     */
    @Test public void logoutAndSyncRedrawTheWidget() throws Exception {
        Prefs p = pair("Anne Martin");
        int wid = place();
        p.setWidget(wid, 104, Prefs.ACTION_MENU, true);
        Widgets.updateAll(app);
        assertEquals("Luc Petit", text(widget(wid), R.id.c_name));

        View st = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(android.R.id.content);
        ((View) find(st, S.t(R.string.s_connexion_ixtedor)).getParent().getParent()).performClick();
        find(st, S.t(R.string.s_deconnecter_ce_telephone)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Redrawing must follow logout without any explicit updateAll call.
        assertEquals(S.t(R.string.s_connectez_l_application), text(widget(wid), R.id.c_sub));

        // De retour connecté, la synchro suivante remontre le contact, renommé entre-temps.
        p = pair("Anne Martin");
        // The contact is renamed on the server directly, so only the sync job can bring the new
        // first name to the widget.
        new Api(p).post("save_contact", new JSONObject().put("id", 104).put("first_name", "Lucas"));
        Sync s = Robolectric.buildService(Sync.class).create().get();
        s.onStartJob(null);
        until(() -> shadowOf(s).getIsJobFinished());
        View w = widget(wid);
        assertEquals("Lucas Petit", text(w, R.id.c_name));
        // Once a contact is shown, the subtitle line is hidden.
        assertEquals(View.GONE, w.findViewById(R.id.c_sub).getVisibility());
    }

    /**
     * An unset widget asks to be set up and its tap opens MainActivity. An unknown contact id,
     * here 999, gets its own message. A minimum width of 120 switches to the tile layout, whose
     * name view is t_name.
     */
    @Test public void widgetSaysWhatIsMissingAndGrowsToATile() throws Exception {
        Prefs p = pair("Anne Martin");
        int wid = place();
        assertEquals(S.t(R.string.s_regler_ce_widget), text(widget(wid), R.id.c_sub));
        assertEquals(MainActivity.class.getName(), tap(wid).getComponent().getClassName());
        p.setWidget(wid, 999, Prefs.ACTION_MENU, true);
        Widgets.updateAll(app);
        assertEquals(S.t(R.string.s_contact_introuvable_actualisez_l_app), text(widget(wid), R.id.c_sub));

        p.setWidget(wid, 104, Prefs.ACTION_MENU, true);
        Bundle wide = new Bundle();
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 120);
        // The new options change only the width. Widgets.updateAll then draws the wide tile.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(wid, wide);
        Widgets.updateAll(app);
        assertEquals("Luc Petit", text(widget(wid), R.id.t_name));
    }

    /**
     * Menu sets neither flag, call sets only EXTRA_DIRECT and card sets only EXTRA_CARD. All three
     * carry the contact id for QuickActionActivity.
     */
    @Test public void tapActionSetsTheExtras() {
        Intent menu = ContactWidget.tapIntent(app, 7, Prefs.ACTION_MENU);
        assertEquals(7, menu.getLongExtra(QuickActionActivity.EXTRA_ID, 0));
        assertFalse(menu.hasExtra(QuickActionActivity.EXTRA_DIRECT) || menu.hasExtra(QuickActionActivity.EXTRA_CARD));
        Intent call = ContactWidget.tapIntent(app, 7, Prefs.ACTION_CALL);
        assertTrue(call.getBooleanExtra(QuickActionActivity.EXTRA_DIRECT, false));
        assertFalse(call.hasExtra(QuickActionActivity.EXTRA_CARD));
        Intent card = ContactWidget.tapIntent(app, 7, Prefs.ACTION_CARD);
        assertTrue(card.getBooleanExtra(QuickActionActivity.EXTRA_CARD, false));
        assertFalse(card.hasExtra(QuickActionActivity.EXTRA_DIRECT));
        assertEquals(QuickActionActivity.class.getName(), card.getComponent().getClassName());
    }

    /**
     * The values 1, 3 and 2 give light, anth and dark backgrounds. The suffix is the tens digit of
     * the transparency: 0 gives 0, 29 gives 2, 50 gives 5 and 90 gives 9. Value 0 gives light by
     * day and dark under the night qualifier.
     */
    @Test public void themeAndTransparencyPickTheBackground() {
        WStyle.save(app, 5, 0, 1, 0, null);
        assertEquals(R.drawable.pbw_bg_light_0, WStyle.background(app, 5));
        WStyle.save(app, 5, 0, 3, 29, null);
        assertEquals(R.drawable.pbw_bg_anth_2, WStyle.background(app, 5));
        WStyle.save(app, 5, 0, 2, 90, null);
        assertEquals(R.drawable.pbw_bg_dark_9, WStyle.background(app, 5));
        WStyle.save(app, 5, 0, 0, 50, null);
        assertEquals(R.drawable.pbw_bg_light_5, WStyle.background(app, 5));
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(R.drawable.pbw_bg_dark_5, WStyle.background(app, 5));
        // After forget, the night qualifier is still set and the result is pbw_bg_dark_0.
        WStyle.forget(app, 5);
        assertEquals(R.drawable.pbw_bg_dark_0, WStyle.background(app, 5));
    }
}
