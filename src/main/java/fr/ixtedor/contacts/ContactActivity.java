/*
 * The contact card, built in code: avatar, name, company and job, every number with call, SMS and
 * WhatsApp, every e-mail, the address with the route, the website, notes, the other custom
 * fields, the group, and who shared a shared contact. The account's own contacts can be starred,
 * edited and deleted (server first, then the store); any contact can be added to the phone's
 * address book, and a long press copies a value. The result is RESULT_OK once something changed.
 */
package fr.ixtedor.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

/** Fiche d'un contact. */
public class ContactActivity extends Activity {
    /**
     * Request code for EditActivity. When the editor returns RESULT_OK, onActivityResult redraws
     * the card.
     */
    static final int REQ_EDIT = 1;
    /**
     * Request code for the contacts permissions that addToPhone asks for. If they are granted,
     * onRequestPermissionsResult runs addToPhone again.
     */
    static final int REQ_PERM = 32;

    /**
     * The worker threads in addToPhone and insert use this main-thread handler to show their
     * dialogs and toasts.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * The id comes from the "id" extra and defaults to 0. draw looks it up in the store again each
     * time, so the card always shows the store's current copy.
     */
    private long id;
    /**
     * c is the contact as last drawn. The server actions read its id from here.
     */
    private Model.Contact c;
    private LinearLayout root;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The store cache is loaded first so that draw can find the contact by id.
        Store.I.loadCache(this);
        id = getIntent().getLongExtra("id", 0);
        ScrollView sv = new ScrollView(this);
        sv.setFitsSystemWindows(true);
        sv.setBackgroundColor(0xFFFFFFFF);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 32));
        sv.addView(root);
        setContentView(sv);
        // If the contact is not in the store, the activity shows a message and closes instead of
        // leaving an empty card.
        if (!draw()) { Ui.toast(this, S.t(R.string.s_contact_introuvable)); finish(); }
    }

    /** Redessine la fiche depuis le store ; faux si le contact n'y est plus. */
    private boolean draw() {
        c = Store.I.find(id);
        // The views are cleared before the null check. A contact that has gone therefore leaves an
        // empty column until the caller finishes the activity.
        root.removeAllViews();
        if (c == null) return false;

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = icon("←", S.t(R.string.s_retour), v -> finish());
        head.addView(back);
        // This spacer takes weight 1, which pushes the action icons to the far end of the header.
        head.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // Only the account's own contacts get the star, edit and delete icons. Shared contacts get
        // the read-only notice further down instead.
        if (c.mine) {
            head.addView(icon(c.favorite ? "⭐" : "☆", S.t(c.favorite ? R.string.s_retirer_des_favoris
                    : R.string.s_ajouter_aux_favoris), v -> favorite()));
            head.addView(icon("✏️", S.t(R.string.s_modifier), v -> startActivityForResult(
                    new Intent(this, EditActivity.class).putExtra("id", c.id), REQ_EDIT)));
            head.addView(icon("🗑", S.t(R.string.s_supprimer_ce_contact), v -> confirmDelete()));
        }
        root.addView(head);

        ImageView av = new ImageView(this);
        av.setImageBitmap(Photos.avatar(this, c, Ui.dp(this, 96), true));
        av.setContentDescription(S.t(R.string.s_photo_de) + c.name());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 96));
        ap.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(av, ap);
        TextView name = Ui.text(this, c.name(), 22, 0xFF202124, true);
        name.setGravity(Gravity.CENTER);
        root.addView(name);
        // Company and job are joined with " · " only when both are non-empty. For example, "Co"
        // and "Dev" give "Co · Dev", while "" and "Dev" give "Dev". The line is hidden when the
        // result is empty.
        String job = (c.company + (c.company.isEmpty() || c.jobTitle.isEmpty() ? "" : " · ") + c.jobTitle).trim();
        if (!job.isEmpty()) {
            TextView j = Ui.text(this, job, 15, 0xFF5F6368, false);
            j.setGravity(Gravity.CENTER);
            root.addView(j);
        }
        if (!c.mine) {
            // The "shared by" line is added only when an owner name is known. The read-only notice
            // is always shown for shared contacts.
            TextView sh = Ui.text(this, (c.ownerName.isEmpty() ? "" : S.t(R.string.s_partage_par) + c.ownerName + "\n")
                    + S.t(R.string.s_contact_partage_lecture_seule), 13, 0xFFE37400, false);
            sh.setGravity(Gravity.CENTER);
            sh.setPadding(0, Ui.dp(this, 6), 0, 0);
            root.addView(sh);
        }

        // Each entry is a pair of label and number. Every number row gets call, SMS and WhatsApp
        // icons that act on p[1].
        for (String[] p : c.phones()) {
            LinearLayout r = line(p[0], p[1]);
            r.addView(icon("📞", S.t(R.string.s_appeler), v -> Actions.call(this, p[1], false)));
            r.addView(icon("💬", S.t(R.string.s_sms), v -> Actions.sms(this, p[1])));
            r.addView(icon("🟢", S.t(R.string.s_whatsapp), v -> Actions.whatsapp(this, p[1])));
        }
        for (String[] e : c.emails())
            line(e[0], e[1]).addView(icon("✉️", S.t(R.string.s_e_mail), v -> Actions.email(this, e[1])));
        if (!c.address.isEmpty())
            line(S.t(R.string.s_adresse), c.address).addView(icon("🧭", S.t(R.string.s_itineraire), v -> Actions.route(this, c.address)));
        if (!c.website.isEmpty())
            line(S.t(R.string.s_site_web), c.website).addView(icon("🌐", S.t(R.string.s_site_web), v -> Actions.web(this, c.website)));
        if (!c.notes.isEmpty()) line(S.t(R.string.s_notes), c.notes);
        // Custom fields recognised as a phone or an e-mail are left out here. Each remaining field
        // is shown under its own label, or under a generic label when its label is empty.
        for (Model.Field f : c.fields)
            if (!f.isPhone() && !f.isEmail()) line(f.label.isEmpty() ? S.t(R.string.s_information) : f.label, f.value);
        // The group row appears only when the store knows a group with this id.
        Model.Group g = Store.I.group(c.groupId);
        if (g != null) line(S.t(R.string.s_groupe), g.name);

        View add = Ui.button(this, S.t(R.string.s_ajouter_au_repertoire_du_telephone), false);
        add.setOnClickListener(v -> addToPhone());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 20);
        root.addView(add, lp);
        return true;
    }

    /**
     * Each icon is a 48 dp square with a content description, and it runs the given listener when
     * tapped.
     */
    private TextView icon(String glyph, String desc, View.OnClickListener l) {
        TextView t = Ui.text(this, glyph, 20, 0xFF0F766E, false);
        t.setGravity(Gravity.CENTER);
        t.setContentDescription(desc);
        t.setOnClickListener(l);
        t.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        return t;
    }

    /** Une ligne « libellé / valeur » ; un appui long copie la valeur. */
    private LinearLayout line(String label, String value) {
        // line adds the row to root itself and returns it, so callers can append icons to the same
        // row.
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(Ui.text(this, label, 12, 0xFF5F6368, false));
        txt.addView(Ui.text(this, value, 16, 0xFF202124, false));
        r.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // A long press puts the value on the clipboard, with the row's label as the clip label,
        // and confirms with a toast.
        r.setOnLongClickListener(v -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(label, value));
            Ui.toast(this, S.t(R.string.s_copie) + value);
            return true;
        });
        root.addView(r);
        return r;
    }

    /**
     * Setting RESULT_OK tells the opener that something changed. The card is then redrawn from the
     * store, and the activity closes if the contact is gone.
     */
    private void changed() {
        setResult(RESULT_OK);
        if (!draw()) finish();
    }

    /** Un appel au serveur (sur un fil de travail) qui rend le texte à afficher en cas de succès. */
    interface Work { String run() throws Exception; }

    /**
     * Lance work hors du fil principal, puis affiche son texte ; hors connexion, offlineMsg, et
     * pour un refus du serveur, son message. done reçoit le succès, sur le fil principal.
     */
    static void serverCall(Activity a, Work work, int offlineMsg, java.util.function.Consumer<Boolean> done) {
        // The handler is bound to the main looper whatever thread calls serverCall, so both the
        // toast and done run on the UI thread.
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String msg;
            boolean ok = false;
            try {
                // ok becomes true only after work returns normally. An IOException gives the
                // offline text, and any other exception gives its own message.
                msg = work.run();
                ok = true;
            } catch (IOException e) {
                msg = S.t(offlineMsg);
            } catch (Exception e) {
                msg = e.getMessage();
            }
            final String m = msg;
            final boolean fOk = ok;
            // done receives false whenever work threw an exception.
            h.post(() -> { Ui.toast(a, m); done.accept(fOk); });
        }).start();
    }

    private void favorite() {
        // The new state is the opposite of the current one. The id is copied so that the worker
        // does not read c, which draw may replace.
        boolean on = !c.favorite;
        long cid = c.id;
        serverCall(this, () -> {
            JSONObject r = new Api(new Prefs(this)).post("favorite", new JSONObject().put("id", cid).put("favorite", on));
            // The server sends back the updated contact, which replaces the stored copy. changed()
            // then redraws the card from the store.
            Store.I.put(getApplicationContext(), Model.Contact.parse(r.getJSONObject("contact")));
            return S.t(on ? R.string.s_ajoute_aux_favoris : R.string.s_retire_des_favoris);
        }, R.string.s_hors_connexion_favori_non_modifie, ok -> { if (ok) changed(); });
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_supprimer_ce_contact_2))
                .setMessage(c.name() + S.t(R.string.s_sera_supprime_de_ixtedor))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> delete())
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    private void delete() {
        // The contact leaves the store only after the server has accepted the deletion. On success
        // the activity closes with RESULT_OK rather than redrawing, because there is nothing left
        // to show.
        long cid = c.id;
        serverCall(this, () -> {
            new Api(new Prefs(this)).post("delete_contact", new JSONObject().put("id", cid));
            Store.I.remove(getApplicationContext(), cid);
            return S.t(R.string.s_contact_supprime);
        }, R.string.s_hors_connexion_contact_non_supprime, ok -> {
            if (ok) { setResult(RESULT_OK); finish(); }
        });
    }

    /** Ajout au carnet du téléphone ; prévient d'abord si le contact y est déjà. */
    private void addToPhone() {
        // Without the permissions, both are requested and the method stops here.
        // onRequestPermissionsResult calls it again once they are granted.
        if (!PhoneView.granted(this)) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQ_PERM);
            return;
        }
        Model.Contact cur = c;
        Context app = getApplicationContext();
        new Thread(() -> {
            boolean dup;
            // The contact's duplicate keys are compared with the keys of the whole phone book. If
            // reading the phone book fails, the contact counts as not a duplicate and is inserted.
            try { dup = PhoneBook.overlaps(cur.dupKeys(), PhoneBook.keys(PhoneBook.readAll(app))); }
            catch (Exception e) { dup = false; }
            // With no overlap, the insert runs directly on this worker thread.
            if (!dup) { insert(cur); return; }
            // The warning dialog is built on the main thread. Confirming it starts a new worker
            // thread, because insert must not run on the UI thread.
            h.post(() -> new AlertDialog.Builder(this)
                    .setMessage(S.t(R.string.s_ce_contact_est_deja_dans))
                    .setPositiveButton(S.t(R.string.s_ajouter_au_repertoire_du_telephone), (d, w) -> new Thread(() -> insert(cur)).start())
                    .setNegativeButton(S.t(R.string.s_annuler), null)
                    .show());
        }).start();
    }

    /** Sur un fil de travail. */
    private void insert(Model.Contact cur) {
        Context app = getApplicationContext();
        String msg;
        try {
            // The photo bytes are added only when the photo-export preference is on. Any failure
            // during the insert shows the "impossible" message.
            PhoneBook.insert(app, cur, new Prefs(app).exportPhotos() ? Photos.bytes(app, cur) : null);
            msg = S.t(R.string.s_contact_ajoute_au_repertoire_du);
        } catch (Exception e) {
            msg = S.t(R.string.s_ajout_au_telephone_impossible);
        }
        final String m = msg;
        h.post(() -> Ui.toast(this, m));
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        // Permissions are rechecked here. If they were refused, nothing happens.
        if (req == REQ_PERM && PhoneView.granted(this)) addToPhone();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Only a RESULT_OK returned by the editor triggers a redraw.
        if (req == REQ_EDIT && res == RESULT_OK) changed();
    }
}
