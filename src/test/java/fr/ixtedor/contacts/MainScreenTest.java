/*
 * Main screen against the stub server: the contact list (sort, letter headers, search, chips,
 * refresh, offline bar) and the phone-book tab (import with duplicate flags, export), then the
 * rules under them: Ui.fold/letter with the search field, and Store.sorted.
 */
package fr.ixtedor.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.ixtedor.stubs.ContactsServer;
import fr.ixtedor.stubs.FakeContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Harness {
    private ActivityController<MainActivity> ctl;
    private View root;
    private ContactsView cv;

    private void start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        root = ctl.get().getWindow().getDecorView();
        cv = first(root, ContactsView.class);
        until(() -> rows().contains("Leroy Marc") || rows().contains("Marc Leroy"));
    }

    private static <T> T first(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Letter headers and row names, as the list shows them. */
    private List<String> rows() {
        ViewGroup list = (ViewGroup) ((ViewGroup) cv.getChildAt(2)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (!(r instanceof TextView)) r = ((ViewGroup) ((ViewGroup) r).getChildAt(1)).getChildAt(0);
            out.add(((TextView) r).getText().toString());
        }
        return out;
    }

    private List<String> search(String q) {
        first(cv, EditText.class).setText(q);
        shadowOf(Looper.getMainLooper()).idle();
        return rows();
    }

    private List<String> chip(int i) {
        ((ViewGroup) ((ViewGroup) cv.getChildAt(1)).getChildAt(0)).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return rows();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void contactListSortsSearchesFiltersRefreshesAndGoesOffline() throws Exception {
        Prefs p = pair("Anne Martin");
        start();
        assertEquals(List.of("B", "Bernard Zoé", "Boulangerie Durand", "D", "Dupont Éloïse", "L", "Leroy Marc",
                "Leroy Sophie", "M", "Martin Jean", "P", "Petit Luc"), rows());
        p.setSortByLastName(false);
        ctl.pause().resume();
        assertEquals(List.of("B", "Boulangerie Durand", "E", "Éloïse Dupont", "J", "Jean Martin", "L", "Luc Petit",
                "M", "Marc Leroy", "S", "Sophie Leroy", "Z", "Zoé Bernard"), rows());
        for (String q : new String[]{"eloise", "dupont eloise", "06 12 34"})
            assertEquals(q, List.of("Éloïse Dupont"), search(q));
        search("");
        assertEquals(List.of("E", "Éloïse Dupont"), chip(1));
        assertEquals(List.of("E", "Éloïse Dupont", "L", "Luc Petit", "M", "Marc Leroy", "S", "Sophie Leroy"), chip(2));
        chip(3);   // la puce groupe ouvre le choix : « Famille »
        ShadowAlertDialog groups = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        groups.clickOnItem(List.of(groups.getItems()).indexOf("Famille"));
        assertEquals(List.of("E", "Éloïse Dupont"), search(""));
        chip(0);
        new Api(p).post("save_contact", new JSONObject().put("first_name", "Nina").put("last_name", "Aubert"));
        find(root, "⟳").performClick();
        until(() -> rows().contains("Nina Aubert"));
        List<String> shown = rows();
        // Serveur arrêté : la barre hors connexion donne la date de la copie, la liste reste.
        ContactsServer gone = ContactsServer.start();
        System.setProperty("ixtedor.api.url", gone.url());
        gone.stop();
        find(root, "⟳").performClick();
        until(() -> find(root, S.t(R.string.s_hors_connexion)) != null);
        TextView bar = (TextView) find(root, S.t(R.string.s_hors_connexion));
        assertTrue(bar.getText().toString().contains(Ui.dateTime(Store.I.savedAt)));
        assertEquals(shown, rows());
        System.setProperty("ixtedor.api.url", server.url());
        bar.performClick();
        until(() -> bar.getVisibility() == View.GONE);
    }

    @Test public void phoneTabImportsNewEntriesAndExportsToTheAddressBook() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        pair("Anne Martin");
        FakeContactsProvider.addContact(app.getContentResolver(), "Nina", "Aubert", "07 00 00 00 01", null);
        FakeContactsProvider.addContact(app.getContentResolver(), "Élo", "Dupont", "+33 6 12 34 56 78", null);
        start();
        find(root, S.t(R.string.s_repertoire_telephone)).performClick();
        until(() -> find(root, "Nina Aubert") != null);
        String dup = S.t(R.string.s_deja_dans_ixtedor);
        assertTrue(((TextView) find(root, "Élo Dupont")).getText().toString().contains(dup));
        assertFalse(((TextView) find(root, "Nina Aubert")).getText().toString().contains(dup));
        find(root, "Nina Aubert").performClick();
        find(root, S.t(R.string.s_importer) + " (1)").performClick();
        confirm();
        until(() -> ("✓ 1" + S.t(R.string.s_contact_s_importe_s)).equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> own = server.ownContacts("Anne Martin");
        assertEquals(6, own.size());
        assertEquals("Aubert", own.get(5).getString("last_name"));

        find(root, S.t(R.string.s_exporter_vers_le_telephone)).performClick();
        until(() -> find(root, "Jean Martin") != null);
        find(root, "Jean Martin").performClick();
        find(root, S.t(R.string.s_exporter) + " (1)").performClick();
        confirm();
        until(() -> ("✓ 1" + S.t(R.string.s_contact_s_ajoute_s_au)).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PhoneBook.readAll(app).stream().anyMatch(e -> e.name().equals("Jean Martin")
                && e.phones.get(0)[1].equals("01 23 45 67 89")));
    }

    @Test public void foldLetterAndSearchField() throws Exception {
        assertEquals("eloise dupont", Ui.fold("  ÉLOÏSE Dupont "));
        assertEquals("", Ui.fold(null));
        assertEquals("E", Ui.letter("éric"));
        assertEquals("#", Ui.letter("42 rue"));
        assertEquals("#", Ui.letter(""));
        pair("Anne Martin");
        start();
        assertEquals(List.of("Bernard Zoé"), search("ZOÉ"));
        assertEquals(List.of("Dupont Éloïse"), search("06.12.34"));   // chiffres, séparateurs ignorés
        assertEquals(List.of("Martin Jean"), search("0711"));         // numéro d'un champ perso
        assertEquals(List.of(S.t(R.string.s_aucun_contact_ne_correspond)), search("x061234"));
        search("leroy");
        assertEquals(List.of(S.t(R.string.s_aucun_contact_ne_correspond)), chip(1));
    }

    @Test public void sortIgnoresCaseAndAccentsAndHidesShared() throws Exception {
        String[][] cs = {{"émile", "Zed", "true"}, {"Bob", "adam", "true"}, {"alice", "Émond", "false"}, {"Zoé", "bé", "true"}};
        for (int i = 0; i < cs.length; i++)
            Store.I.put(app, Model.Contact.parse(new JSONObject().put("id", i + 1).put("first_name", cs[i][0])
                    .put("last_name", cs[i][1]).put("mine", Boolean.parseBoolean(cs[i][2]))));
        Prefs p = new Prefs(app);
        assertEquals(List.of("adam Bob", "bé Zoé", "Émond alice", "Zed émile"), names(p, true));
        assertEquals(List.of("alice Émond", "Bob adam", "émile Zed", "Zoé bé"), names(p, false));
        p.setShowShared(false);
        assertEquals(List.of("Bob adam", "émile Zed", "Zoé bé"), names(p, false));
    }

    private static List<String> names(Prefs p, boolean last) {
        p.setSortByLastName(last);
        List<String> out = new ArrayList<>();
        for (Model.Contact c : Store.I.sorted(p)) out.add(c.sortName(last));
        return out;
    }
}
