/*
 * The contact card (ContactActivity) and the contact form (EditActivity), reached from the list of
 * MainActivity as Anne against the stub server: the card and its actions, the star, a new contact
 * with a photo, edit and delete, the copy to the phone's address book; then the form's rules,
 * read-only shared contacts and what is refused offline.
 */
package fr.ixtedor.contacts;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardTest extends Harness {
    MainActivity main;

    @Before public void anne() throws Exception {
        pair("Anne Martin");
        long t = Store.I.savedAt;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> Store.I.savedAt != t); // la synchro lancée par onResume est passée
    }

    @Test public void cardShowsFieldsAndStartsActions() {
        ContactActivity card = open("Éloïse Dupont");
        assertTrue(texts(root(card)).containsAll(List.of("Éloïse Dupont", "06 12 34 56 78", "eloise.dupont@example.fr",
                "12 rue des Lilas 75011 Paris", "eloise.example.fr", "Cousine d'Anne, préfère les SMS.", "12/05/1990", "Famille")));
        assertEquals("tel:0612345678", tap(card, R.string.s_appeler));
        assertEquals("smsto:0612345678", tap(card, R.string.s_sms));
        assertEquals("https://wa.me/33612345678", tap(card, R.string.s_whatsapp));
        assertEquals("mailto:eloise.dupont@example.fr", tap(card, R.string.s_e_mail));
        assertEquals("geo:0,0?q=12 rue des Lilas 75011 Paris", tap(card, R.string.s_itineraire));
        assertEquals("https://eloise.example.fr", tap(card, R.string.s_site_web));
        assertNull(icon(open("Jean Martin"), R.string.s_itineraire));
    }

    @Test public void starTogglesFavouriteOnServerAndInList() throws Exception {
        ContactActivity card = open("Zoé Bernard");
        click(card, R.string.s_ajouter_aux_favoris);
        expect(R.string.s_ajoute_aux_favoris);
        assertTrue(own("id", 103).getBoolean("is_favorite"));
        back(main, card);
        find(root(main), S.t(R.string.s_favoris)).performClick();
        assertNotNull(find(root(main), "Zoé Bernard"));
        assertNull(find(root(main), "Jean Martin"));
        click(card, R.string.s_retirer_des_favoris);
        expect(R.string.s_retire_des_favoris);
        assertFalse(own("id", 103).getBoolean("is_favorite"));
        assertNotNull(icon(card, R.string.s_ajouter_aux_favoris));
    }

    @Test public void plusButtonCreatesContactWithPhoto() throws Exception {
        EditActivity edit = newForm();
        save(edit);
        expect(R.string.s_indiquez_au_moins_un_prenom);
        type(edit, R.string.s_prenom, 0, "Nina");
        type(edit, R.string.s_nom, 0, "Roux");
        type(edit, R.string.s_telephone, 0, "06 11 22 33 44");
        type(edit, R.string.s_e_mail, 0, "nina@example.fr");
        find(root(edit), S.t(R.string.s_ajouter_un_champ)).performClick();
        find(root(edit), S.t(R.string.s_ajouter_un_champ)).performClick();
        type(edit, R.string.s_libelle, 0, "Pro");
        type(edit, R.string.s_valeur, 0, "01 44 55 66 77");
        type(edit, R.string.s_libelle, 1, "Code");
        type(edit, R.string.s_valeur, 1, "B-12");
        File jpg = new File(app.getCacheDir(), "p.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        find(root(edit), S.t(R.string.s_choisir_une_photo)).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        save(edit);
        until(edit::isFinishing);
        assertEquals(S.t(R.string.s_contact_ajoute), ShadowToast.getTextOfLatestToast());
        back(main, edit);
        assertNotNull(find(root(main), "Nina Roux"));
        JSONObject c = own("first_name", "Nina");
        assertEquals("06 11 22 33 44", c.getString("phone"));
        assertEquals("nina@example.fr", c.getString("email"));
        assertEquals("[{\"label\":\"Pro\",\"value\":\"01 44 55 66 77\"},{\"label\":\"Code\",\"value\":\"B-12\"}]",
                c.getJSONArray("custom_fields").toString());
        assertNotNull(server.photo(c.getLong("id")));
    }

    @Test public void editThenDeleteFollowInListAndServer() throws Exception {
        ContactActivity card = open("Éloïse Dupont");
        click(card, R.string.s_modifier);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        type(edit, R.string.s_prenom, 0, "Lola");
        click(edit, R.string.s_retirer_ce_champ);
        save(edit);
        until(edit::isFinishing);
        back(card, edit);
        assertTrue(texts(root(card)).contains("Lola Dupont"));
        assertFalse(texts(root(card)).contains("12/05/1990"));
        JSONObject c = own("id", 101);
        assertEquals("Lola", c.getString("first_name"));
        assertEquals(0, c.getJSONArray("custom_fields").length());
        // le reste ne bouge pas : favori, partage, groupe, photo
        assertTrue(c.getBoolean("is_favorite"));
        assertEquals("foyer", c.getString("visibility"));
        assertEquals(11, c.getLong("group_id"));
        assertNotNull(server.photo(101));
        back(main, card);
        card = open("Lola Dupont");
        click(card, R.string.s_supprimer_ce_contact);
        confirm("Lola Dupont");
        until(card::isFinishing);
        assertEquals(S.t(R.string.s_contact_supprime), ShadowToast.getTextOfLatestToast());
        back(main, card);
        assertNull(find(root(main), "Lola"));
        assertNull(own("id", 101));
    }

    @Test public void addToPhoneBookOnceThenAsks() {
        ContactActivity card = open("Éloïse Dupont");
        View add = find(root(card), S.t(R.string.s_ajouter_au_repertoire_du_telephone));
        add.performClick();
        String[] perms = {READ_CONTACTS, WRITE_CONTACTS};
        assertArrayEquals(perms, shadowOf(card).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(perms);
        card.onRequestPermissionsResult(ContactActivity.REQ_PERM, perms, new int[2]);
        expect(R.string.s_contact_ajoute_au_repertoire_du);
        List<PhoneBook.Entry> book = PhoneBook.readAll(app);
        assertEquals(1, book.size());
        assertEquals("Éloïse Dupont", book.get(0).name());
        assertEquals("06 12 34 56 78", book.get(0).phones.get(0)[1]);
        assertEquals("eloise.dupont@example.fr", book.get(0).emails.get(0)[1]);
        assertEquals("12 rue des Lilas 75011 Paris", book.get(0).address);
        add.performClick();
        until(() -> S.t(R.string.s_ce_contact_est_deja_dans)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(1, PhoneBook.readAll(app).size());
    }

    /** Règles du formulaire : nom, prénom ou société obligatoire (un numéro ne suffit pas), e-mail valide. */
    @Test public void formNeedsNameOrCompanyAndValidEmail() throws Exception {
        EditActivity edit = newForm();
        type(edit, R.string.s_telephone, 0, "06 99 88 77 66");
        save(edit);
        expect(R.string.s_indiquez_au_moins_un_prenom);
        type(edit, R.string.s_societe, 0, "ACME");
        type(edit, R.string.s_e_mail, 0, "contact@acme");
        save(edit);
        expect(R.string.s_adresse_e_mail_invalide);
        assertFalse(edit.isFinishing());
        assertNull(own("company", "ACME"));
        type(edit, R.string.s_e_mail, 0, "contact@acme.fr");
        save(edit);
        until(edit::isFinishing);
        assertEquals("contact@acme.fr", own("company", "ACME").getString("email"));
    }

    /** Un contact partagé : ni étoile, ni modification, ni suppression ; le formulaire se ferme. */
    @Test public void sharedContactIsReadOnly() {
        ContactActivity card = open("Marc Leroy");
        assertNull(icon(card, R.string.s_ajouter_aux_favoris));
        assertNull(icon(card, R.string.s_modifier));
        assertNull(icon(card, R.string.s_supprimer_ce_contact));
        assertNotNull(find(root(card), S.t(R.string.s_contact_partage_lecture_seule)));
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("id", 201L)).setup().get();
        assertTrue(edit.isFinishing());
        expect(R.string.s_contact_partage_lecture_seule);
    }

    /** Serveur arrêté : étoile, suppression et enregistrement refusés, rien ne change. */
    @Test public void offlineChangesAreRefused() throws Exception {
        ContactActivity card = open("Zoé Bernard");
        click(card, R.string.s_modifier);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        server.stop();
        click(card, R.string.s_ajouter_aux_favoris);
        expect(R.string.s_hors_connexion_favori_non_modifie);
        assertNotNull(icon(card, R.string.s_ajouter_aux_favoris));
        click(card, R.string.s_supprimer_ce_contact);
        confirm("Zoé Bernard");
        expect(R.string.s_hors_connexion_contact_non_supprime);
        assertFalse(card.isFinishing());
        type(edit, R.string.s_prenom, 0, "Zaza");
        save(edit);
        expect(R.string.s_hors_connexion_rien_n_a);
        assertFalse(edit.isFinishing());
        Model.Contact z = Store.I.find(103);
        assertEquals("Zoé", z.firstName);
        assertFalse(z.favorite);
        JSONObject c = own("id", 103);
        assertEquals("Zoé", c.getString("first_name"));
        assertFalse(c.getBoolean("is_favorite"));
    }

    // --- Outils ---

    /** Touche la ligne du contact dans la liste et ouvre la fiche avec l'intent lancé. */
    private ContactActivity open(String name) {
        find(root(main), name).performClick();
        return Robolectric.buildActivity(ContactActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private EditActivity newForm() {
        find(root(main), S.t(R.string.s_nouveau_contact)).performClick();
        return Robolectric.buildActivity(EditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Rend à host le résultat de l'écran child, comme au retour arrière. */
    private static void back(Activity host, Activity child) {
        shadowOf(host).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static List<View> all(View v, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), p));
        return out;
    }

    /** La première icône dont la description est ce texte, ou null. */
    private static View icon(Activity a, int desc) {
        List<View> l = all(root(a), v -> S.t(desc).equals(String.valueOf(v.getContentDescription())));
        return l.isEmpty() ? null : l.get(0);
    }

    private static void click(Activity a, int desc) { icon(a, desc).performClick(); }

    /** Touche l'icône et rend l'adresse (décodée) de l'intent lancé. */
    private static String tap(Activity a, int desc) {
        click(a, desc);
        return Uri.decode(shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** Saisit s dans le n-ième champ dont l'indication est hint. */
    private static void type(Activity a, int hint, int n, String s) {
        ((EditText) all(root(a), v -> v instanceof EditText
                && S.t(hint).equals(String.valueOf(((EditText) v).getHint()))).get(n)).setText(s);
    }

    private static void save(Activity edit) { find(root(edit), S.t(R.string.s_enregistrer)).performClick(); }

    /** Le dialogue de confirmation de suppression doit être là : on confirme. */
    private static void confirm(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(name + S.t(R.string.s_sera_supprime_de_ixtedor), String.valueOf(shadowOf(d).getMessage()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void expect(int msg) { until(() -> S.t(msg).equals(ShadowToast.getTextOfLatestToast())); }

    /** Le contact propre d'Anne sur le serveur dont la clé vaut v, ou null. */
    private JSONObject own(String key, Object v) {
        for (JSONObject o : server.ownContacts("Anne Martin"))
            if (String.valueOf(v).equals(String.valueOf(o.opt(key)))) return o;
        return null;
    }
}
