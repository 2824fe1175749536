/*
 * Moves contacts between the phone's address book and IxteDor, in one of two directions. In
 * import mode it lists phone entries and flags those whose duplicate keys overlap the IxteDor
 * store. In export mode it lists the sorted IxteDor contacts and flags those overlapping the
 * phone's keys. reload reads the phone book on a worker thread and hands the list to draw on the
 * main thread, and draw rebuilds the checkbox rows from the shared picked and dupIds sets. The
 * action button goes through run's confirmation dialog to doImport or doExport, which set busy,
 * work off the main thread and clear the selection when finished.
 */
package fr.ixtedor.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Import/export avec le répertoire du téléphone. */
final class PhoneView extends LinearLayout {

    /**
     * Request code used when asking for both contact permissions at once.
     */
    static final int REQ_PERM = 31;
    private final Activity activity;
    /**
     * Bound to the main looper so worker threads can post results and progress text back to the
     * thread that owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout body;
    private final TextView status, modeExport, modeImport, action;
    /**
     * Current direction: false lists phone entries for import, true lists IxteDor contacts for
     * export.
     */
    private boolean export;
    /**
     * True for the whole of an import or export run; setMode, selectAllNew and run return early
     * while it is set, and the action button is dimmed.
     */
    private boolean busy;

    /**
     * Last phone book read, or null when it failed; only ever replaced as a whole on the main
     * thread by reload, never modified in place.
     */
    private List<PhoneBook.Entry> phone = new ArrayList<>();
    /**
     * Ids of checked rows: phone entry ids in import mode, IxteDor contact ids in export mode, so
     * the set is emptied on every mode change.
     */
    private final Set<Long> picked = new HashSet<>();
    /**
     * Ids flagged as probable duplicates by the last draw; selectAllNew skips them and run counts
     * them in its warning.
     */
    private final Set<Long> dupIds = new HashSet<>();

    PhoneView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);

        LinearLayout toggle = new LinearLayout(activity);
        toggle.setBackground(Ui.round(0xfff1f4f8, 0, 22, activity));
        toggle.setPadding(dp(4), dp(4), dp(4), dp(4));
        modeImport = segment(S.t(R.string.s_importer_dans_ixtedor), v -> setMode(false));
        modeExport = segment(S.t(R.string.s_exporter_vers_le_telephone), v -> setMode(true));
        toggle.addView(modeImport, new LayoutParams(0, dp(40), 1));
        toggle.addView(modeExport, new LayoutParams(0, dp(40), 1));
        LayoutParams toggleLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        toggleLp.setMargins(dp(12), dp(4), dp(12), dp(6));
        addView(toggle, toggleLp);

        status = Ui.text(activity, "", 13, 0xff5f6368, false);
        status.setPadding(dp(16), 0, dp(16), dp(6));
        addView(status);
        ScrollView scroll = new ScrollView(activity);
        body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        scroll.addView(body);
        // Zero height with weight 1 makes the scrolling list take all the space left between the
        // status line and the footer.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout footer = new LinearLayout(activity);
        footer.setPadding(dp(12), dp(6), dp(12), dp(8));
        TextView allNew = Ui.text(activity, S.t(R.string.s_tout_cocher_sauf_doublons), 13, 0xff0f766e, true);
        allNew.setGravity(Gravity.CENTER_VERTICAL);
        allNew.setOnClickListener(v -> selectAllNew());
        footer.addView(allNew, new LayoutParams(0, dp(48), 1));
        action = Ui.text(activity, "", 14, 0xffffffff, true);
        action.setGravity(Gravity.CENTER);
        action.setPadding(dp(16), 0, dp(16), 0);
        action.setBackground(Ui.round(0xff0f766e, 0, 22, activity));
        action.setOnClickListener(v -> run());
        footer.addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(44)));
        addView(footer);

        // Starts in import mode; setMode also performs the first reload.
        setMode(false);
    }

    private int dp(float v) {
        return Ui.dp(activity, v);
    }

    private TextView segment(String t, OnClickListener click) {
        TextView s = Ui.text(activity, t, 13, 0xff5f6368, true);
        s.setGravity(Gravity.CENTER);
        s.setOnClickListener(click);
        return s;
    }

    /**
     * Both permissions are required together: holding only read or only write still shows the
     * permission prompt.
     */
    static boolean granted(Context c) {
        return c.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(android.Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Refused while busy, so the direction cannot change under a running worker; the selection is
     * dropped because ids from one side mean nothing on the other.
     */
    private void setMode(boolean exp) {
        if (busy) return;
        export = exp;
        modeExport.setBackground(exp ? Ui.round(0xffffffff, 0, 18, activity) : null);
        modeImport.setBackground(exp ? null : Ui.round(0xffffffff, 0, 18, activity));
        modeExport.setTextColor(exp ? 0xff0f766e : 0xff5f6368);
        modeImport.setTextColor(exp ? 0xff5f6368 : 0xff0f766e);
        picked.clear();
        reload();
    }

    /** Recharge le répertoire du téléphone et affiche la liste de la direction courante. */
    void reload() {
        body.removeAllViews();
        // Checks run in order: permission, then a stored token, and only then the phone book read.
        if (!granted(activity)) { askPermission(); return; }
        // With no token only a hint is shown, and the button is refreshed to its empty, dimmed
        // state.
        if (!new Prefs(activity).hasToken()) {
            body.addView(note(S.t(R.string.s_connectez_d_abord_l_application_2)));
            updateAction();
            return;
        }
        status.setText(S.t(R.string.s_lecture_du_repertoire_du_telephone));
        new Thread(() -> {
            List<PhoneBook.Entry> list;
            String err = null;
            // A failed read leaves phone null and shows the error in the status line, so it is
            // never taken for an empty phone book with no duplicates.
            try { list = PhoneBook.readAll(activity); } catch (Exception e) { list = null; err = "✗ " + e.getMessage(); }
            final List<PhoneBook.Entry> l = list;
            final String error = err;
            // phone is assigned only here, on the main thread, so draw always sees a complete
            // list.
            handler.post(() -> { phone = l; if (l == null) status.setText(error); draw(); });
        }).start();
    }

    private void askPermission() {
        body.addView(note(S.t(R.string.s_pour_echanger_des_contacts_avec)));
        Button grant = Ui.button(activity, S.t(R.string.s_autoriser_l_acces_aux_contacts), true);
        grant.setOnClickListener(v -> activity.requestPermissions(new String[]{
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS},
                REQ_PERM));
        LayoutParams grantLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        grantLp.setMargins(dp(16), dp(8), dp(16), 0);
        body.addView(grant, grantLp);
        status.setText("");
        updateAction();
    }

    private TextView note(String t) {
        TextView n = Ui.text(activity, t, 14, 0xff5f6368, false);
        n.setPadding(dp(20), dp(20), dp(20), dp(8));
        return n;
    }

    /**
     * Rebuilds every row and recomputes dupIds from scratch. dupCount counts flagged rows: 120
     * phone entries with 15 overlapping keys give a status of 120 and 15.
     */
    private void draw() {
        body.removeAllViews();
        dupIds.clear();
        // After a failed read nothing is listed or picked, so nothing can be imported or exported.
        if (phone == null) { picked.clear(); updateAction(); return; }
        Prefs prefs = new Prefs(activity);
        int dupCount = 0;
        if (!export) {
            // Import : on propose le téléphone ; les doublons sont détectés contre IxteDor.
            Set<String> localKeys = new HashSet<>();
            // The store's contact list is walked under the same lock Photos.syncAll takes to copy
            // it.
            synchronized (Store.I) {
                for (Model.Contact c : Store.I.contacts) localKeys.addAll(c.dupKeys());
            }
            for (PhoneBook.Entry e : phone) {
                boolean dup = PhoneBook.overlaps(e.dupKeys(), localKeys);
                if (dup) { dupIds.add(e.id); dupCount++; }
                body.addView(line(e.id, e.name().isEmpty() ? S.t(R.string.s_sans_nom) : e.name(), e.subtitle(),
                        dup ? S.t(R.string.s_deja_dans_ixtedor) : null));
            }
            // Adds a notice when the IxteDor directory is not loaded yet, because overlaps
            // against an empty store flag nothing.
            status.setText(phone.size() + S.t(R.string.s_contacts_dans_le_telephone) + dupCount + S.t(R.string.s_deja_dans_ixtedor_2)
                    + (Store.I.loaded ? "" : S.t(R.string.s_annuaire_ixtedor_non_charge_synchro)));
            if (phone.isEmpty()) body.addView(note(S.t(R.string.s_aucun_contact_dans_le_repertoire)));
        } else {
            // Export : on propose IxteDor ; les doublons sont détectés contre le téléphone.
            Set<String> phoneKeys = PhoneBook.keys(phone);
            // selectAllNew and doExport call the same Store.I.sorted(prefs), so their ids match
            // the rows shown here.
            List<Model.Contact> onglet = Store.I.sorted(prefs);
            for (Model.Contact c : onglet) {
                boolean dup = PhoneBook.overlaps(c.dupKeys(), phoneKeys);
                if (dup) { dupIds.add(c.id); dupCount++; }
                body.addView(line(c.id, c.name(), c.subtitle(),
                        dup ? S.t(R.string.s_deja_dans_le_telephone) : null));
            }
            status.setText(onglet.size() + S.t(R.string.s_contacts_ixtedor) + dupCount + S.t(R.string.s_deja_dans_le_telephone_2));
            if (onglet.isEmpty()) body.addView(note(S.t(R.string.s_aucun_contact_ixtedor_a_exporter)));
        }
        updateAction();
    }

    /** Une ligne cochable. warn = motif (doublon) affiché en avertissement, ou null. */
    private View line(final long id, String title, String sub, String warn) {
        CheckBox cb = new CheckBox(activity);
        String label = title + "\n" + (warn != null
                ? "⚠ " + warn + (TextUtils.isEmpty(sub) ? "" : " · " + sub) : (sub == null ? "" : sub));
        cb.setText(label);
        cb.setTextSize(15);
        cb.setTextColor(warn != null ? 0xff5f6368 : 0xff202124);
        cb.setMinHeight(dp(56));
        cb.setPadding(dp(8), dp(4), dp(8), dp(4));
        // The checked state is restored from picked before the listener is attached, so restoring
        // it neither alters picked nor refreshes the button.
        cb.setChecked(picked.contains(id));
        cb.setOnCheckedChangeListener((b, checked) -> {
            if (checked) picked.add(id); else picked.remove(id);
            updateAction();
        });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(12), 0, dp(12), 0);
        cb.setLayoutParams(lp);
        return cb;
    }

    /**
     * Replaces the selection with every listed id missing from dupIds, then redraws so the boxes
     * show it; it relies on dupIds from the last draw.
     */
    private void selectAllNew() {
        if (busy || phone == null) return;
        picked.clear();
        if (!export) for (PhoneBook.Entry e : phone) { if (!dupIds.contains(e.id)) picked.add(e.id); }
        else for (Model.Contact c : Store.I.sorted(new Prefs(activity))) {
            if (!dupIds.contains(c.id)) picked.add(c.id);
        }
        draw();
    }

    private void updateAction() {
        int n = picked.size();
        // The ternary binds looser than +, so while busy the label is only "…"; otherwise it is
        // the verb plus a count when n > 0, e.g. three picked gives "verb (3)".
        action.setText(busy ? "…" : (export ? S.t(R.string.s_exporter) : S.t(R.string.s_importer))
                + (n > 0 ? " (" + n + ")" : ""));
        // Dimmed under the same conditions that make run return early.
        action.setAlpha(n > 0 && !busy ? 1f : 0.5f);
    }

    /**
     * Confirms first: the message gives the picked count, the sharing label in import mode only,
     * and a warning counting picked ids found in dupIds (10 picked, 2 flagged → 2).
     */
    private void run() {
        if (busy || picked.isEmpty()) return;
        int dups = 0;
        for (long id : picked) if (dupIds.contains(id)) dups++;
        String msg = picked.size() + (export ? S.t(R.string.s_contact_s_seront_ajoutes_au)
                : S.t(R.string.s_contact_s_seront_ajoutes_a) + Ui.shareLabel(new Prefs(activity).share()) + " »."
        ) + (dups > 0 ? "\n\n⚠ " + dups + S.t(R.string.s_sont_des_doublons_probables_ils) : "");
        new AlertDialog.Builder(activity)
                .setTitle(export ? S.t(R.string.s_exporter_vers_le_telephone_2) : S.t(R.string.s_importer_dans_ixtedor_2))
                .setMessage(msg)
                .setPositiveButton(export ? S.t(R.string.s_exporter) : S.t(R.string.s_importer),
                        (d, w) -> { if (export) doExport(); else doImport(); })
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    /* --------------------------- Téléphone -> IxteDor --------------------------- */
    private void doImport() {
        // busy is set before the worker starts, so the controls lock immediately.
        busy = true;
        updateAction();
        Prefs prefs = new Prefs(activity);
        List<PhoneBook.Entry> todo = new ArrayList<>();
        // The selected entries are copied on the main thread; the worker never reads picked or
        // phone.
        for (PhoneBook.Entry e : phone) if (picked.contains(e.id)) todo.add(e);
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            int created = 0, errs = 0;
            String fatal = null;
            final int total = todo.size();
            // Sends batches of 50, so 120 entries go as 0–49, 50–99 and 100–119; the first failed
            // batch stops the loop, and counts from accepted batches are kept.
            for (int start = 0; start < total && fatal == null; start += 50) {
                final int sent = start;
                handler.post(() -> status.setText(S.t(R.string.s_import) + sent + " / " + total));
                try {
                    // On prépare le lot au moment de l'envoi (photos incluses), un lot à la fois.
                    JSONArray arr = new JSONArray();
                    // Each batch is converted only when it is sent, photos included when
                    // importPhotos is on.
                    for (PhoneBook.Entry e : todo.subList(start, Math.min(total, start + 50)))
                        arr.put(PhoneBook.toIxtedor(app, e, prefs.importPhotos()));
                    JSONObject body = new JSONObject().put("contacts", arr)
                            .put("visibility", prefs.share());
                    // Groupe de destination : on ne l'envoie que s'il existe encore.
                    if (prefs.importGroup() > 0 && Store.I.group(prefs.importGroup()) != null) {
                        body.put("group_id", prefs.importGroup());
                    }
                    JSONObject res = new Api(prefs).post("import_contacts", body);
                    // A missing "created" or "errors" array counts as zero.
                    created += res.optJSONArray("created") == null ? 0 : res.optJSONArray("created").length();
                    errs    += res.optJSONArray("errors")  == null ? 0 : res.optJSONArray("errors").length();
                } catch (Api.ApiException ex) {
                    fatal = ex.getMessage(); // on garde ce qui a été importé, on s'arrête ici
                } catch (Exception ex) {
                    // Any failure other than an API error gets the generic offline message.
                    fatal = S.t(R.string.s_hors_connexion_import_interrompu);
                }
            }
            // Refreshed even after a failed batch, since earlier batches may already have been
            // created.
            Store.I.refresh(app);
            String summary = "✓ " + created + S.t(R.string.s_contact_s_importe_s)
                    + (errs > 0 ? " · " + errs + S.t(R.string.s_refuse_s_nom_ou_e) : "")
                    + (fatal != null ? "\n✗ " + fatal : "");
            // Import leaves the phone book unchanged, so draw reuses it instead of re-reading.
            handler.post(() -> {
                busy = false;
                picked.clear();
                Ui.toast(activity, summary);
                draw();
            });
        }).start();
    }

    /* --------------------------- IxteDor -> téléphone --------------------------- */
    private void doExport() {
        busy = true;
        updateAction();
        Prefs prefs = new Prefs(activity);
        List<Model.Contact> todo = new ArrayList<>();
        for (Model.Contact c : Store.I.sorted(prefs)) if (picked.contains(c.id)) todo.add(c);
        new Thread(() -> {
            int ok = 0, fail = 0;
            for (int i = 0; i < todo.size(); i++) {
                // Progress is posted every 10 contacts (0, 10, 20…), not for each one.
                if (i % 10 == 0) {
                    final int n = i;
                    handler.post(() -> status.setText(S.t(R.string.s_export) + n + " / " + todo.size()));
                }
                try {
                    // Each contact is inserted on its own; a failure is counted and the loop
                    // continues. Photo bytes are passed only when exportPhotos is on and a cached
                    // file exists, otherwise null.
                    PhoneBook.insert(activity, todo.get(i),
                            prefs.exportPhotos() ? Photos.bytes(activity, todo.get(i)) : null);
                    ok++;
                } catch (Exception e) { fail++; }
            }
            String summary = "✓ " + ok + S.t(R.string.s_contact_s_ajoute_s_au)
                    + (fail > 0 ? " · " + fail + S.t(R.string.s_echec_s) : "");
            handler.post(() -> {
                busy = false;
                picked.clear();
                Ui.toast(activity, summary);
                // Export changed the phone book, so it is re-read so the new entries show as
                // duplicates.
                reload();
            });
        }).start();
    }
}
