/*
 * Settings screen against the stub server (pairing, errors, switches, sync summary, logout), the
 * background sync job (scheduled with a token and the switch on, run refreshes the store) and
 * the offline fallback of Store.refresh.
 */
package fr.ixtedor.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.ixtedor.stubs.ContactsServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test first pairs or opens the screen it needs, then checks Prefs, Store.I and the views.
 * The tests rely on Harness for find, until, pair, server and app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest extends Harness {
    /**
     * This is the decor view that tap and open search by text. Only the first test assigns it, so
     * any other test must set it before calling those helpers.
     */
    private View root;

    /**
     * The click alone does not run work that it posts to the main looper. Idling the looper makes
     * status lines and dialogs appear before the next find. If no view carries the text, find
     * yields null and performClick throws.
     */
    private void tap(String text) {
        find(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ouvre la rubrique par un tap sur son en-tête. */
    private void open(int title) {
        ((View) find(root, ". " + S.t(title)).getParent().getParent()).performClick();
    }

    /**
     * Depth-first search in child index order that returns the first EditText under v, or null
     * when none is found. A matching child is searched a second time only to return its result.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (field(((ViewGroup) v).getChildAt(i)) != null) return field(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /**
     * One activity instance is carried through pairing errors, a good pairing, five switches, a
     * manual sync and logout. Each step depends on the state the previous one left.
     */
    @Test public void settingsPairFailLogoutSwitchesAndSyncSummary() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        // The first EditText in layout order is used as the pairing-code input for the rest of the
        // test.
        EditText code = field(root);
        String test = S.t(R.string.s_tester_la_connexion);
        // Testing with the field still empty must produce the local error line. No token is
        // expected to be stored yet.
        tap(test);
        String empty = "✗ " + S.t(R.string.s_saisissez_le_code_d_appairage);
        until(() -> find(root, empty) != null);
        // The error line must use exactly this opaque ARGB colour, not the default text colour.
        assertEquals(0xFFC5221F, ((TextView) find(root, empty)).getCurrentTextColor());
        // The stub server rejects this code. Its message is matched as a literal string rather
        // than through a resource.
        code.setText("ZZZZ-9999");
        tap(test);
        until(() -> find(root, "✗ Code d'appairage invalide ou expiré.") != null);
        Prefs p = new Prefs(app);
        assertFalse(p.hasToken());
        // server.code gives a pairing code that the stub accepts for the named account. Pairing
        // with it stores a token and shows that account's name.
        code.setText(server.code("Anne Martin"));
        tap(test);
        until(() -> find(root, S.t(R.string.s_connecte_au_compte_de) + "Anne Martin") != null);
        assertTrue(p.hasToken());
        assertTrue(((TextView) find(root, S.t(R.string.s_connecte))).getText().toString()
                .endsWith(S.t(R.string.s_compte) + "Anne Martin"));
        // The test waits for Store.I.loaded before going on, so the sync summary below is built on
        // a loaded store.
        until(() -> Store.I.loaded);

        // open expands a section before the taps on its switches.
        open(R.string.s_affichage);
        tap(S.t(R.string.s_trier_par_nom_de_famille));
        tap(S.t(R.string.s_afficher_les_contacts_partages));
        open(R.string.s_repertoire_telephone);
        tap(S.t(R.string.s_importer_les_photos_du_telephone));
        tap(S.t(R.string.s_exporter_les_photos_vers_le));
        open(R.string.s_synchronisation_version);
        tap(S.t(R.string.s_synchronisation_automatique));
        // Each of the five switches was tapped once. The OR makes the assertion fail if any single
        // one is still on.
        assertFalse(p.sortByLastName() || p.showShared() || p.importPhotos() || p.exportPhotos() || p.backgroundSync());

        // A contact is created on the server behind the app's back, so the manual sync must fetch
        // it.
        new Api(p).post("save_contact", new JSONObject().put("first_name", "Nina"));
        tap(S.t(R.string.s_synchroniser_maintenant));
        // Expected summary: 8 contacts, of which 6 are yours and 2 shared (6 + 2 = 8), then 1
        // photo and 3 groups. The numbers are joined with resource fragments into one exact
        // string.
        String sum = "8" + S.t(R.string.s_contacts_3) + "6" + S.t(R.string.s_a_vous) + "2" + S.t(R.string.s_partages)
                + "1" + S.t(R.string.s_photos) + "3" + S.t(R.string.s_groupes_2);
        until(() -> find(root, sum) != null);

        open(R.string.s_connexion_ixtedor);
        tap(S.t(R.string.s_deconnecter_ce_telephone));
        // Logout asks for confirmation. The positive button of the latest dialog confirms it, and
        // the idle that follows lets the result reach the token, the store and the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.hasToken());
        assertTrue(Store.I.contacts.isEmpty());
        assertNotNull(find(root, S.t(R.string.s_aucun_compte_connecte)));
    }

    /**
     * The job must be scheduled only while a token exists and the background switch is on. Running
     * it must reload the store from the server.
     */
    @Test public void syncJobFollowsTokenAndSwitchAndRefreshesTheStore() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        Prefs p = pair("Anne Martin");
        String token = p.token();
        // With a token and the switch on, apply leaves a pending job whose interval is
        // Sync.PERIOD.
        Sync.apply(app);
        JobInfo job = js.getPendingJob(Sync.JOB_ID);
        assertEquals(Sync.PERIOD, job.getIntervalMillis());
        p.setBackgroundSync(false);
        // reset after turning the switch off cancels the job. reset after turning it back on
        // schedules it again.
        Sync.reset(app);
        assertNull(js.getPendingJob(Sync.JOB_ID));
        p.setBackgroundSync(true);
        Sync.reset(app);
        assertNotNull(js.getPendingJob(Sync.JOB_ID));
        p.forgetToken();
        Sync.apply(app);
        // Without a token, apply leaves no pending job of any id, not just none under Sync.JOB_ID.
        assertTrue(js.getAllPendingJobs().isEmpty());

        // The token is restored so the job can reach the server. The extra contact brings the
        // count to the same 8 as the summary in the first test.
        p.setToken(token);
        new Api(p).post("save_contact", new JSONObject().put("first_name", "Nina"));
        Sync s = Robolectric.buildService(Sync.class).create().get();
        // onStartJob returning true means the work goes on after the call returns. The test then
        // waits on the shadow's finished flag before checking the store.
        assertTrue(s.onStartJob(null));
        until(() -> shadowOf(s).getIsJobFinished());
        assertEquals(8, Store.I.contacts.size());
    }

    /**
     * An unreachable server must leave the local copy untouched and mark the store offline. A
     * server error must be returned as text, again without replacing the copy.
     */
    @Test public void refreshKeepsTheCopyOfflineAndReportsServerErrors() throws Exception {
        Prefs p = pair("Anne Martin");
        // Keeping the list reference lets assertSame prove that refresh did not swap in a new
        // list.
        List<Model.Contact> copy = Store.I.contacts;
        long at = Store.I.savedAt;
        // Starting and then stopping a stub gives a URL that nothing answers, and the system
        // property points the app at it.
        ContactsServer gone = ContactsServer.start();
        System.setProperty("ixtedor.api.url", gone.url());
        gone.stop();
        // Offline, refresh returns null, sets offline, keeps contacts and savedAt, and stores the
        // offline message as the last sync error.
        assertNull(Store.I.refresh(app));
        assertTrue(Store.I.offline);
        assertSame(copy, Store.I.contacts);
        assertEquals(at, Store.I.savedAt);
        assertEquals(S.t(R.string.s_hors_connexion_copie_locale_affichee), p.lastSyncError());

        System.setProperty("ixtedor.api.url", server.url());
        // With the URL restored and a token the server does not know, refresh returns the server's
        // message and clears offline. The copy stays in place.
        p.setToken("pbc_revoque");
        assertEquals("Jeton inconnu ou révoqué.", Store.I.refresh(app));
        assertFalse(Store.I.offline);
        assertSame(copy, Store.I.contacts);
    }
}
