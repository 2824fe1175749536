/*
 * New contact, or edit of one of the account's own contacts (extra "id"), built in code: names,
 * company, job, phone, e-mail, website, address, notes, custom fields (add and remove), the photo
 * (pick or remove), sharing and group. Save checks the form, sends it to the server and puts the
 * saved contact into the store, then finishes with RESULT_OK; offline nothing is saved. Back with
 * unsaved changes asks first. A shared contact is never opened here.
 */
package fr.ixtedor.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Nouveau contact / modification d'un contact. */
public class EditActivity extends Activity {
    /**
     * Request code for the image picker. onActivityResult ignores every other code.
     */
    static final int REQ_PHOTO = 41;

    private Prefs prefs;
    /** Contact modifié, ou null pour un nouveau. */
    private Model.Contact orig;
    /**
     * form() reads these inputs, and the snapshot is built from form(), so every input counts
     * toward detecting unsaved changes.
     */
    private EditText first, last, company, job, phone, email, website, address, notes;
    private LinearLayout fieldsBox;
    /**
     * Each custom-field row on screen has one [label, value] pair here, kept in display order.
     * Removing a row also removes its pair, so form() only sees the rows that are still shown.
     */
    private final List<EditText[]> fields = new ArrayList<>();
    /**
     * share holds the visibility choice, and form() reads it through value().
     */
    private Form.Share share;
    /**
     * A groupId of 0 means no group, which is what pickGroup stores when the first choice is
     * picked.
     */
    private long groupId;
    private TextView groupBtn;
    private ImageView photoView;
    /** Nouvelle photo (base64) à envoyer, ou null. */
    private String photo;
    /**
     * removePhoto is set by "remove photo" and cleared when a new photo is picked. save sends it
     * as "remove_photo".
     */
    private boolean removePhoto;
    /** Le formulaire tel qu'ouvert, pour savoir s'il a changé. */
    private String initial;
    /**
     * saving blocks a second save while the server call is running. The done callback clears it
     * whatever the outcome.
     */
    private boolean saving;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        Store.I.loadCache(this);
        long id = getIntent().getLongExtra("id", 0);
        // An id of 0 means a new contact. Any other id must belong to one of the account's own
        // contacts in the store.
        if (id != 0) {
            orig = Store.I.find(id);
            if (orig == null || !orig.mine) {
                Ui.toast(this, S.t(orig == null ? R.string.s_contact_introuvable_2 : R.string.s_contact_partage_lecture_seule));
                finish();
                // Returning here stops the form from being built for a contact that was not found
                // or is shared.
                return;
            }
        }
        // Un contact vide a des textes vides (pas null), comme ceux du serveur.
        Model.Contact c = orig != null ? orig : Model.Contact.parse(new JSONObject());
        ScrollView sv = new ScrollView(this);
        sv.setFitsSystemWindows(true);
        sv.setBackgroundColor(0xFFFFFFFF);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 32));
        sv.addView(col);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> onBackPressed());
        head.addView(back);
        head.addView(Ui.text(this, S.t(orig == null ? R.string.s_nouveau_contact : R.string.s_modifier_le_contact),
                20, 0xFF202124, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        col.addView(head);

        LinearLayout ph = new LinearLayout(this);
        ph.setGravity(Gravity.CENTER_VERTICAL);
        photoView = new ImageView(this);
        // The avatar starts from the existing contact, or from the empty one for a new contact.
        photoView.setImageBitmap(Photos.avatar(this, c, Ui.dp(this, 72), true));
        ph.addView(photoView, new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)));
        TextView pick = Ui.text(this, S.t(R.string.s_choisir_une_photo), 14, 0xFF0F766E, true);
        pick.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        // The picked image comes back through onActivityResult with REQ_PHOTO.
        pick.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQ_PHOTO));
        ph.addView(pick);
        TextView rm = Ui.text(this, S.t(R.string.s_retirer_la_photo), 14, 0xFFC5221F, true);
        rm.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        rm.setOnClickListener(v -> {
            // Any photo picked earlier is dropped, and the removal is marked. The avatar is
            // rebuilt from form(), whose photo version is null while removePhoto is set.
            photo = null;
            removePhoto = true;
            photoView.setImageBitmap(Photos.avatar(this, form(), Ui.dp(this, 72), true));
        });
        ph.addView(rm);
        col.addView(ph);

        first = input(col, R.string.s_prenom, c.firstName);
        last = input(col, R.string.s_nom, c.lastName);
        company = input(col, R.string.s_societe, c.company);
        job = input(col, R.string.s_fonction, c.jobTitle);
        phone = input(col, R.string.s_telephone, c.phone);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        email = input(col, R.string.s_e_mail, c.email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        website = input(col, R.string.s_site_web, c.website);
        address = input(col, R.string.s_adresse, c.address);
        notes = input(col, R.string.s_notes, c.notes);
        notes.setHint(S.t(R.string.s_informations_utiles_facultatif));
        notes.setSingleLine(false);
        notes.setMinLines(2);

        col.addView(Form.label(this, S.t(R.string.s_champs_supplementaires_autre_numero_)));
        fieldsBox = new LinearLayout(this);
        fieldsBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(fieldsBox);
        // Each existing custom field gets an editable row, in stored order.
        for (Model.Field f : c.fields) addField(f.label, f.value);
        TextView more = Ui.text(this, "＋ " + S.t(R.string.s_ajouter_un_champ), 14, 0xFF0F766E, true);
        more.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        more.setOnClickListener(v -> addField("", ""));
        col.addView(more);

        col.addView(Form.label(this, S.t(R.string.s_partage_2)));
        // The sharing picker starts at the contact's visibility when editing, or at the default
        // share preference for a new contact.
        share = new Form.Share(this, prefs.shareOptions(), orig != null ? orig.visibility : prefs.share());
        col.addView(share.group);

        col.addView(Form.label(this, S.t(R.string.s_groupe)));
        groupId = c.groupId;
        groupBtn = Ui.text(this, "", 15, 0xFF202124, false);
        groupBtn.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        groupBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        groupBtn.setOnClickListener(v -> pickGroup());
        col.addView(groupBtn);
        showGroup();

        View save = Ui.button(this, S.t(R.string.s_enregistrer), true);
        save.setOnClickListener(v -> save());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 20);
        col.addView(save, lp);

        setContentView(sv);
        // The snapshot is taken only after every input has been filled. Back therefore compares
        // against the form exactly as it was opened.
        initial = snapshot();
    }

    /**
     * The label appears above the input and is also passed to Ui.field together with the initial
     * value.
     */
    private EditText input(LinearLayout col, int label, String value) {
        col.addView(Form.label(this, S.t(label)));
        EditText e = Ui.field(this, S.t(label), value);
        col.addView(e);
        return e;
    }

    /**
     * The label and value take width in a 2 to 3 ratio. The ✕ button removes this exact pair
     * object from fields.
     */
    private void addField(String label, String value) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        EditText l = Ui.field(this, S.t(R.string.s_libelle), label);
        EditText v = Ui.field(this, S.t(R.string.s_valeur), value);
        EditText[] pair = {l, v};
        r.addView(l, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        r.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        TextView x = Ui.text(this, "✕", 18, 0xFF5F6368, true);
        x.setGravity(Gravity.CENTER);
        x.setContentDescription(S.t(R.string.s_retirer_ce_champ));
        x.setOnClickListener(b -> { fields.remove(pair); fieldsBox.removeView(r); });
        r.addView(x, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        fields.add(pair);
        fieldsBox.addView(r);
    }

    private void pickGroup() {
        List<Model.Group> gs = new ArrayList<>();
        // Only the account's own groups are offered.
        for (Model.Group g : Store.I.groups) if (g.mine) gs.add(g);
        String[] names = new String[gs.size() + 1];
        names[0] = S.t(R.string.s_aucun_groupe);
        // Index 0 is "no group", so choice i maps to gs.get(i - 1). For example, if groupId is the
        // id of gs.get(1), check becomes 2. If the current group is not among the account's own
        // groups, check stays 0.
        int check = 0;
        for (int i = 0; i < gs.size(); i++) {
            names[i + 1] = gs.get(i).name;
            if (gs.get(i).id == groupId) check = i + 1;
        }
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_groupe))
                .setSingleChoiceItems(names, check, (d, w) -> {
                    groupId = w == 0 ? 0 : gs.get(w - 1).id;
                    showGroup();
                    d.dismiss();
                }).show();
    }

    private void showGroup() {
        // If the group is not in the store, the button shows "no group" while groupId keeps its
        // value.
        Model.Group g = Store.I.group(groupId);
        groupBtn.setText("🏷️  " + (g == null ? S.t(R.string.s_aucun_groupe) : g.name) + "   ▾");
    }

    /** Le contact tel que le formulaire le décrit. */
    private Model.Contact form() {
        // Every text is trimmed. The favorite flag is carried over from the original, and a new
        // contact has id 0. The photo version is null for a new contact or while removal is
        // pending.
        Model.Contact c = new Model.Contact();
        c.id = orig == null ? 0 : orig.id;
        c.firstName = first.getText().toString().trim();
        c.lastName = last.getText().toString().trim();
        c.company = company.getText().toString().trim();
        c.jobTitle = job.getText().toString().trim();
        c.phone = phone.getText().toString().trim();
        c.email = email.getText().toString().trim();
        c.website = website.getText().toString().trim();
        c.address = address.getText().toString().trim();
        c.notes = notes.getText().toString().trim();
        c.groupId = groupId;
        c.favorite = orig != null && orig.favorite;
        c.visibility = share.value();
        c.mine = true;
        c.ownerName = "";
        c.updatedAt = "";
        c.photoV = removePhoto ? null : orig == null ? null : orig.photoV;
        for (EditText[] f : fields) {
            Model.Field x = new Model.Field(f[0].getText().toString().trim(), f[1].getText().toString().trim());
            // Custom fields with an empty value are dropped, whatever their label.
            if (!x.value.isEmpty()) c.fields.add(x);
        }
        return c;
    }

    private String snapshot() {
        // The pending photo and the removal flag are part of the snapshot, so picking or removing
        // a photo counts as a change. If JSON building fails, the snapshot is "".
        try { return Store.json(form()).toString() + photo + removePhoto; }
        catch (Exception e) { return ""; }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Other request codes, a cancelled picker, and a result without a URI are all ignored.
        if (req != REQ_PHOTO || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // The base64 upload string is decoded again to show a preview. Any failure along the
            // way shows the "unreadable image" toast instead.
            photo = Photos.encodeForUpload(this, data.getData());
            removePhoto = false;
            byte[] jpg = Base64.decode(photo, Base64.NO_WRAP);
            photoView.setImageBitmap(BitmapFactory.decodeByteArray(jpg, 0, jpg.length));
        } catch (Exception e) {
            Ui.toast(this, S.t(R.string.s_image_illisible));
        }
    }

    private void save() {
        if (saving) return;
        Model.Contact c = form();
        // At least one of first name, last name or company must be non-empty, and their
        // concatenation is empty only when all three are.
        if ((c.firstName + c.lastName + c.company).isEmpty()) {
            Ui.toast(this, S.t(R.string.s_indiquez_au_moins_un_prenom));
            return;
        }
        // An e-mail is optional, but if one is entered it has to pass the same check that Field
        // applies to e-mail values.
        if (!c.email.isEmpty() && !new Model.Field("", c.email).isEmail()) {
            Ui.toast(this, S.t(R.string.s_adresse_e_mail_invalide));
            return;
        }
        JSONObject body;
        try {
            // Store.json gives the stored form of the contact. The fields the server keeps for
            // itself are removed, and a new contact is sent without an id.
            body = Store.json(c);
            body.remove("mine");
            body.remove("owner_name");
            body.remove("photo_v");
            body.remove("updated_at");
            if (c.id == 0) body.remove("id");
            if (photo != null) body.put("photo", photo);
            if (removePhoto) body.put("remove_photo", true);
        } catch (Exception e) {
            // If building the JSON fails, save stops here before saving is set, so the button
            // still works.
            return;
        }
        saving = true;
        Context app = getApplicationContext();
        // The upload and the new-contact flag are copied for the worker thread, so later changes
        // to the fields do not affect this call.
        String upload = photo;
        boolean isNew = orig == null;
        ContactActivity.serverCall(this, () -> {
            JSONObject r = new Api(prefs).post("save_contact", body);
            Model.Contact saved = Model.Contact.parse(r.getJSONObject("contact"));
            // La photo envoyée est déjà là : elle s'affiche sans attendre la synchro.
            File f = Photos.file(app, saved);
            // The uploaded bytes are written straight to the saved contact's photo file whenever
            // Photos.file gives one.
            if (upload != null && f != null) Files.write(f.toPath(), Base64.decode(upload, Base64.NO_WRAP));
            // The store is updated on the worker thread before the toast text is returned.
            Store.I.put(app, saved);
            return S.t(isNew ? R.string.s_contact_ajoute : R.string.s_contact_enregistre);
        }, R.string.s_hors_connexion_rien_n_a, ok -> {
            // saving is cleared on both outcomes, so a save that failed offline can be tried
            // again.
            saving = false;
            if (ok) { setResult(RESULT_OK); finish(); }
        });
    }

    @Override public void onBackPressed() {
        // An unchanged form closes at once. Otherwise a dialog asks before the changes are
        // discarded.
        if (snapshot().equals(initial)) { finish(); return; }
        new AlertDialog.Builder(this)
                .setMessage(S.t(R.string.s_fermer_sans_enregistrer))
                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }
}
