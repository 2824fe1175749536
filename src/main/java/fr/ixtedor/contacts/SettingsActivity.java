/*
 * Builds the settings screen entirely in code as four numbered, collapsible cards: connection,
 * display, phone book, and sync with version. At most one card is open at a time. Each card
 * builder creates its widgets and keeps the ones that change later in fields. The update methods
 * refresh those fields from Prefs and the shared Store.I cache. Pairing, ping, version check and
 * refresh run on plain threads and post their results back through the main-looper handler.
 * Toggles write straight to Prefs, and onPause passes the result on to Sync and the widgets.
 */
package fr.ixtedor.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Réglages : une carte blanche par rubrique, numérotée, avec une flèche.
 * Un tap ouvre la rubrique et referme les autres. La connexion au serveur
 * est la première rubrique.
 */
public class SettingsActivity extends Activity {

    private Prefs prefs;

    /**
     * Handler bound to the main looper, so every background thread in this screen goes through it
     * to touch views. Posts run in the order they were made.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    private EditText tokenField;
    /**
     * These views are created by the card builders during onCreate, so the update methods only
     * work once those builders have run.
     */
    private TextView tokenState, testResult, syncState, permState, versionState, groupBtn;
    private View permBtn;
    private View logoutBtn;
    private LinearLayout shareBox;

    /**
     * Parallel lists indexed by card position: bodies.get(i) is the collapsible body of card i and
     * chevrons.get(i) is its arrow. section() appends to both together, so they always have the
     * same size.
     */
    private final List<View> bodies = new ArrayList<View>();
    private final List<TextView> chevrons = new ArrayList<TextView>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // The cache is loaded before the cards are built because phoneBook() calls updateGroup(),
        // which looks up the import group in Store.I.
        Store.I.loadCache(this);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 32));
        root.setFitsSystemWindows(true);
        sv.addView(root);

        // ---- En-tête : « ← Réglages » -------------------------------------------------
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        head.addView(back);
        head.addView(Ui.text(this, S.t(R.string.s_reglages), 22, 0xFF202124, true));
        root.addView(head);
        root.addView(space(8));

        // The order of these calls fixes each card's index (0 to 3). toggle() refreshes by index 2
        // and 3, so reordering them means updating toggle() too.
        section(root, S.t(R.string.s_connexion_ixtedor), S.t(R.string.s_ixtedor_fr_et_code_d), connection());
        section(root, S.t(R.string.s_affichage), S.t(R.string.s_tri_contacts_partages), display());
        section(root, S.t(R.string.s_repertoire_telephone), S.t(R.string.s_import_export_partage_groupe_photos), phoneBook());
        section(root, S.t(R.string.s_synchronisation_version), S.t(R.string.s_etat_synchronisation_automatique_mis), syncAndVersion());

        setContentView(sv);

        // Pas de jeton : on ouvre directement la connexion.
        int open = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
        if (open >= 0) toggle(open);
    }

    /**
     * The permission state and sync summary are re-read on every return to the screen, because
     * both can change while it is in the background.
     */
    @Override protected void onResume() {
        super.onResume();
        updatePerm();
        updateSync();
    }

    @Override protected void onPause() {
        super.onPause();
        // The screen has no save button. Each time it leaves the foreground, the current
        // preferences go to Sync.apply and the widgets are redrawn.
        Sync.apply(this);
        Widgets.updateAll(this);
    }

    // ---- Rubriques --------------------------------------------------------------------

    /** Une rubrique : un en-tête numéroté (toujours visible) et un corps qui se déplie. */
    private void section(LinearLayout root, String title, String sub, View body) {
        // The index is read before this card's body is added. It therefore equals the body's
        // position in bodies, and the visible number is one higher. For example, the first call
        // gets i = 0 and shows "1. ".
        final int i = bodies.size();
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 16, this));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        head.setMinimumHeight(Ui.dp(this, 64));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.text(this, (i + 1) + ". " + title, 16, 0xFF202124, true));
        box.addView(Ui.text(this, sub, 13, 0xFF5F6368, false));
        head.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView arrow = Ui.text(this, "▾", 18, 0xFF5F6368, true);
        head.addView(arrow);
        // The whole header row is the tap target. It passes the captured index, not the view, to
        // toggle().
        head.setOnClickListener(v -> toggle(i));
        card.addView(head);

        body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        // Every body starts hidden. onCreate decides afterwards whether one opens.
        body.setVisibility(View.GONE);
        card.addView(body);

        bodies.add(body);
        chevrons.add(arrow);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        root.addView(card, lp);
    }

    private void toggle(int idx) {
        // Tapping an open card closes it, leaving all cards closed. Tapping a closed card opens it
        // and closes the rest. For example, with card 1 open, tapping card 1 sets open to false
        // and hides all four, while tapping card 3 shows only card 3.
        boolean wasOpen = bodies.get(idx).getVisibility() == View.VISIBLE;
        boolean open = !wasOpen;
        for (int i = 0; i < bodies.size(); i++) {
            boolean show = open && i == idx;
            bodies.get(i).setVisibility(show ? View.VISIBLE : View.GONE);
            chevrons.get(i).setText(show ? "▴" : "▾");
        }
        // The phone-book and sync cards show data that may be stale, so they are refreshed when
        // opened rather than only in onResume.
        if (open && idx == 2) updatePerm();   // répertoire
        if (open && idx == 3) updateSync();   // synchronisation
    }

    // ---- Composants partagés ----------------------------------------------------------

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    private View space(int dpV) {
        View v = new View(this);
        // A one-pixel-wide spacer: only its height, given in dp, matters inside a vertical column.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dpV)));
        return v;
    }

    private TextView label(String t) {
        TextView tv = Ui.text(this, t, 13, 0xFF5F6368, true);
        tv.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return tv;
    }

    /** Un interrupteur « titre + explication ». */
    private Switch toggleRow(LinearLayout col, String title, String sub, boolean checked) {
        Switch sw = new Switch(this);
        sw.setText(title);
        sw.setTextSize(15);
        sw.setTextColor(0xFF202124);
        sw.setChecked(checked);
        sw.setMinHeight(Ui.dp(this, 48));
        col.addView(sw, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (sub != null) {
            TextView s = Ui.text(this, sub, 12, 0xFF5F6368, false);
            // The end padding keeps the explanation text clear of the switch column on the right.
            s.setPaddingRelative(0, 0, Ui.dp(this, 56), Ui.dp(this, 6));
            col.addView(s);
        }
        return sw;
    }

    private View buttonWith(String label, boolean primary, View.OnClickListener l) {
        Button b = Ui.button(this, label, primary);
        b.setOnClickListener(l);
        return b;
    }

    private void addButton(LinearLayout col, View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        col.addView(v, lp);
    }

    private TextView choice(String t) {
        TextView v = Ui.text(this, t, 15, 0xFF202124, false);
        v.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        v.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        return v;
    }

    // ---- 1. Connexion -----------------------------------------------------------------

    private View connection() {
        LinearLayout col = column();

        col.addView(label(S.t(R.string.s_serveur)));
        TextView url = Ui.text(this, "🔒  https://cloud.example", 16, 0xFF202124, true);
        url.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        url.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        col.addView(url);

        col.addView(label(S.t(R.string.s_code_d_appairage_ou_jeton)));
        tokenField = Ui.field(this, S.t(R.string.s_abcd_2345_ou_pbc), null);
        // The code is typed in capitals with no suggestions, and the visible-password variation
        // stops the keyboard from learning or correcting it.
        tokenField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        col.addView(tokenField);

        tokenState = Ui.text(this, "", 12, 0xFF5F6368, false);
        tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
        col.addView(tokenState);

        addButton(col, buttonWith(S.t(R.string.s_tester_la_connexion), true, v -> testConnection()));
        testResult = Ui.text(this, "", 14, 0xFF5F6368, false);
        testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
        col.addView(testResult);

        TextView hint = Ui.text(this, S.t(R.string.s_creez_un_code_sur_ixtedor), 12, 0xFF5F6368, false);
        hint.setPadding(0, Ui.dp(this, 10), 0, 0);
        col.addView(hint);

        // Connection-card views exist before updateTokenState runs, and it shows or hides
        // logoutBtn depending on whether a token is saved.
        addButton(col, logoutBtn = buttonWith(S.t(R.string.s_deconnecter_ce_telephone), false, v -> logout()));
        updateTokenState();
        return col;
    }

    private void updateTokenState() {
        String tok = prefs.token();
        // The phone counts as connected only when the saved token has the "pbc_" prefix. It then
        // shows the last six characters, so "pbc_abcdef123456" displays "123456".
        boolean connected = tok != null && tok.startsWith("pbc_");
        tokenState.setText(connected
                ? S.t(R.string.s_connecte) + tok.substring(tok.length() - 6) + ")"
                  + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName())
                : S.t(R.string.s_aucun_compte_connecte));
        if (logoutBtn != null) logoutBtn.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    private void testConnection() {
        // The current token is captured on the UI thread. The worker uses it when the field is
        // empty and compares against it later to detect an account switch.
        final String old = prefs.token();
        // Code saisi s'il y en a ; sinon, on teste le jeton déjà enregistré.
        final String typed = tokenField.getText().toString().trim();
        testResult.setTextColor(0xFF5F6368);
        testResult.setText(S.t(R.string.s_connexion_a) + "cloud.example…");
        new Thread(() -> {
            String base = prefs.apiUrl();
            String tok = typed.isEmpty() ? old : typed;
            String msg; boolean ok = false;
            try {
                // A typed value without the "pbc_" prefix is treated as a pairing code and
                // exchanged for a token, with the device maker and model as the label. A typed
                // value that already starts with "pbc_" is used directly as the token.
                if (!typed.isEmpty() && !typed.startsWith("pbc_")) {
                    JSONObject p = new Api(base, null).pair(typed, Build.MANUFACTURER + " " + Build.MODEL);
                    tok = p.getString("token");
                }
                // An empty field with no saved token ends up here with status 0. The catch below
                // turns this into the red "✗" message without any network call.
                if (tok == null || tok.isEmpty()) throw new Api.ApiException(0, S.t(R.string.s_saisissez_le_code_d_appairage), null);

                // Nothing is saved until the ping succeeds. Any exception above leaves the old
                // token and cache untouched.
                JSONObject ping = new Api(base, tok).ping();
                msg = S.t(R.string.s_connecte_au_compte_de) + ping.optString("user");
                ok = true;
                final String fTok = tok;
                // The save is posted before the result message, so both run on the main thread in
                // that order. Prefs are already updated when the green message appears.
                h.post(() -> {
                    // When a different token replaces an existing one, the cached contacts of the
                    // previous account are cleared first.
                    if (old != null && !old.equals(fTok)) Store.I.clear(this);
                    prefs.setToken(fTok);
                    prefs.setAccountName(ping.optString("user"));
                    // Le foyer et le partage, selon le compte.
                    Set<String> opts = new HashSet<>();
                    JSONArray a = ping.optJSONArray("share_options");
                    if (a != null) for (int i = 0; i < a.length(); i++) opts.add(a.optString(i));
                    prefs.setShareOptions(opts);
                    // The saved default sharing falls back to "private" when the new account does
                    // not offer it. For example, if "foyer" was saved but share_options lists only
                    // "private", the default becomes "private".
                    if (!prefs.shareOptions().contains(prefs.share())) prefs.setShare(Prefs.SHARE_PRIVATE);
                    Updates.store(this, ping.optJSONObject("app"));
                    tokenField.setText("");
                    updateTokenState();
                    // The share radio group is rebuilt because the offered options may have
                    // changed with the account.
                    buildShare();
                    // syncNow sees the token saved just above, so its hasToken check passes.
                    syncNow(); // premier rafraîchissement, en arrière-plan
                });
            } catch (Api.ApiException e) {
                // API errors show their own message, while unreachable host and TLS failures get
                // dedicated texts. Anything else falls through to the generic message.
                msg = "✗ " + e.getMessage();
            } catch (UnknownHostException e) {
                msg = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
            } catch (SSLException e) {
                msg = S.t(R.string.s_connexion_securisee_impossible_certi);
            } catch (Exception e) {
                msg = S.t(R.string.s_connexion_impossible) + e.getMessage();
            }
            final String fMsg = msg; final boolean fOk = ok;
            h.post(() -> {
                testResult.setTextColor(fOk ? 0xFF188038 : 0xFFC5221F);
                testResult.setText(fMsg);
            });
        }).start();
    }

    private void logout() {
        new AlertDialog.Builder(this)
            .setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
            .setMessage(S.t(R.string.s_vos_contacts_ixtedor_ne_seront))
            .setPositiveButton(S.t(R.string.s_deconnecter), (d, w) -> {
                // The token and the cached contacts are dropped together. Sync and the widgets are
                // then told at once, instead of waiting for onPause.
                prefs.forgetToken();
                Store.I.clear(this);
                Sync.apply(this);
                Widgets.updateAll(this);
                updateTokenState();
                testResult.setText("");
            })
            .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }

    // ---- 2. Affichage -----------------------------------------------------------------

    private View display() {
        LinearLayout col = column();
        // Display options write to Prefs on every flip. Nothing is applied here beyond the saved
        // value.
        toggleRow(col, S.t(R.string.s_trier_par_nom_de_famille),
                S.t(R.string.s_sinon_la_liste_est_triee), prefs.sortByLastName())
                .setOnCheckedChangeListener((b, on) -> prefs.setSortByLastName(on));
        toggleRow(col, S.t(R.string.s_afficher_les_contacts_partages),
                S.t(R.string.s_contacts_partages_par_votre_conjoint), prefs.showShared())
                .setOnCheckedChangeListener((b, on) -> prefs.setShowShared(on));
        return col;
    }

    // ---- 3. Répertoire ----------------------------------------------------------------

    private View phoneBook() {
        LinearLayout col = column();

        permState = Ui.text(this, "", 14, 0xFF202124, false);
        permState.setPadding(0, Ui.dp(this, 8), 0, 0);
        col.addView(permState);
        addButton(col, permBtn = buttonWith(S.t(R.string.s_autoriser_l_acces_aux_contacts), false,
                v -> requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        PhoneView.REQ_PERM)));

        col.addView(label(S.t(R.string.s_partage_des_nouveaux_contacts_et)));
        shareBox = column();
        col.addView(shareBox);
        // The share box is filled once here, and later rebuilt by buildShare() after a successful
        // connection test.
        buildShare();

        col.addView(label(S.t(R.string.s_groupe_des_contacts_importes)));
        groupBtn = choice("");
        groupBtn.setOnClickListener(v -> {
            final List<Model.Group> gs;
            // The group list is copied under the Store lock. The dialog and its click handler then
            // work on a stable snapshot even if a refresh runs meanwhile.
            synchronized (Store.I) { gs = new ArrayList<Model.Group>(Store.I.groups); }
            // Entry 0 is "no group", so group i sits at position i + 1. A pick of `which` maps
            // back to gs.get(which - 1), and 0 is stored as 0L for none.
            String[] names = new String[gs.size() + 1];
            names[0] = S.t(R.string.s_aucun_groupe);
            int check = 0;
            for (int i = 0; i < gs.size(); i++) {
                names[i + 1] = gs.get(i).name;
                // Preselects the saved group. If the saved id matches none of the snapshot, the
                // "no group" entry stays checked.
                if (gs.get(i).id == prefs.importGroup()) check = i + 1;
            }
            new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_groupe_des_contacts_importes))
                .setSingleChoiceItems(names, check, (d, which) -> {
                    prefs.setImportGroup(which == 0 ? 0L : gs.get(which - 1).id);
                    updateGroup();
                    d.dismiss();
                }).show();
        });
        col.addView(groupBtn);
        updateGroup();

        toggleRow(col, S.t(R.string.s_importer_les_photos_du_telephone),
                S.t(R.string.s_la_photo_du_contact_est), prefs.importPhotos())
                .setOnCheckedChangeListener((b, on) -> prefs.setImportPhotos(on));
        toggleRow(col, S.t(R.string.s_exporter_les_photos_vers_le),
                S.t(R.string.s_la_photo_ixtedor_est_ajoutee), prefs.exportPhotos())
                .setOnCheckedChangeListener((b, on) -> prefs.setExportPhotos(on));

        TextView dup = Ui.text(this, S.t(R.string.s_doublons_un_contact_du_telephone),
                12, 0xFF5F6368, false);
        dup.setPadding(0, Ui.dp(this, 8), 0, 0);
        col.addView(dup);
        return col;
    }

    private void updateGroup() {
        Model.Group g = Store.I.group(prefs.importGroup());
        // Shows "no group" both when nothing is saved and when the saved id is no longer found in
        // Store.I.
        groupBtn.setText("🏷️  " + (g == null ? S.t(R.string.s_aucun_groupe) : g.name) + "   ▾");
    }

    private void updatePerm() {
        // This returns early if the phone-book card has not built its views yet.
        if (permState == null) return;
        boolean ok = PhoneView.granted(this);
        permState.setText(ok ? S.t(R.string.s_acces_aux_contacts_du_telephone)
                : S.t(R.string.s_acces_aux_contacts_du_telephone_2));
        permState.setTextColor(ok ? 0xFF188038 : 0xFFE37400);
        // The grant button is hidden once both the state and the request are no longer needed.
        permBtn.setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    /**
     * The request code and results are ignored. The state is re-read from PhoneView.granted, which
     * also covers a partial grant.
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) { updatePerm(); }

    // ---- 4. Synchronisation, mises à jour ---------------------------------------------

    private View syncAndVersion() {
        LinearLayout col = column();

        col.addView(label(S.t(R.string.s_synchronisation_2)));
        syncState = Ui.text(this, "", 14, 0xFF202124, false);
        col.addView(syncState);
        addButton(col, buttonWith(S.t(R.string.s_synchroniser_maintenant), true, v -> syncNow()));

        toggleRow(col, S.t(R.string.s_synchronisation_automatique),
                S.t(R.string.s_toutes_les_6_heures_environ), prefs.backgroundSync())
            .setOnCheckedChangeListener((b, on) -> {
                prefs.setBackgroundSync(on);
                // Saving the switch alone is not enough. Sync.reset is called right after so the
                // scheduling follows the new value.
                Sync.reset(this);
            });

        col.addView(label(S.t(R.string.s_application)));
        versionState = Ui.text(this, "", 14, 0xFF202124, false);
        col.addView(versionState);

        // Mises à jour automatiques de l'appli.
        col.addView(AutoUpdate.controls(this));
        updateVersion();

        addButton(col, buttonWith(S.t(R.string.s_rechercher_une_mise_a_jour), false, v -> {
            versionState.setText(S.t(R.string.s_recherche));
            new Thread(() -> {
                // Any failure of the version check is swallowed. The label is still refreshed, so
                // it never stays on the "searching" text.
                try { Updates.store(this, new Api(prefs.apiUrl(), null).get("version").optJSONObject("app")); }
                catch (Exception ignored) { }
                h.post(this::updateVersion);
            }).start();
        }));

        addButton(col, buttonWith(S.t(R.string.s_ouvrir_les_contacts_sur_ixtedor), false, v -> {
            // Opening the web page fails quietly when no activity can handle the link.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example/contacts/index.php"))); }
            catch (RuntimeException ignored) { }
        }));
        return col;
    }

    private void syncNow() {
        // Without a token, no refresh is started and only a toast is shown.
        if (!prefs.hasToken()) {
            Ui.toast(this, S.t(R.string.s_connectez_d_abord_l_application_3));
            return;
        }
        // The null check allows a call before the sync card exists. Otherwise the label shows an
        // in-progress text until the posted update replaces it.
        if (syncState != null) { syncState.setTextColor(0xFF5F6368); syncState.setText(S.t(R.string.s_synchronisation)); }
        new Thread(() -> {
            // The refresh runs off the main thread with the application context, so it does not
            // hold on to this activity. Afterwards, the group label is refreshed too because the
            // groups may have changed.
            Store.I.refresh(getApplicationContext());
            h.post(() -> { updateSync(); updateGroup(); });
        }).start();
    }

    private void updateSync() {
        if (syncState == null) return;
        long t = prefs.lastSync();
        String err = prefs.lastSyncError();
        StringBuilder s = new StringBuilder(t > 0
                ? S.t(R.string.s_derniere_synchronisation) + Ui.dateTime(t) : S.t(R.string.s_jamais_synchronise));
        // Counts are shown only once the Store has loaded. Before that, the summary holds just the
        // last-sync line and any error.
        if (Store.I.loaded) {
            int cs, mine, ph;
            synchronized (Store.I) {
                cs = Store.I.contacts.size(); mine = 0; ph = 0;
                // Shared contacts are derived as total minus own. For example, 10 contacts of
                // which 4 are mine gives "4 yours, 6 shared". Photos count contacts whose photoV
                // is set.
                for (Model.Contact c : Store.I.contacts) { if (c.mine) mine++; if (c.photoV != null) ph++; }
            }
            s.append("\n").append(cs).append(S.t(R.string.s_contacts_3)).append(mine).append(S.t(R.string.s_a_vous))
             .append(cs - mine).append(S.t(R.string.s_partages)).append(ph).append(S.t(R.string.s_photos))
             .append(Store.I.groups.size()).append(S.t(R.string.s_groupes_2));
        }
        if (!err.isEmpty()) s.append("\n⚠ ").append(err);
        syncState.setText(s.toString());
        // Any stored sync error both adds a warning line and turns the whole text orange.
        syncState.setTextColor(err.isEmpty() ? 0xFF202124 : 0xFFE37400);
    }

    // ---- Partage par défaut -----------------------------------------------------------

    private void buildShare() {
        // shareBox is null until phoneBook() has run.
        if (shareBox == null) return;     // rubrique pas encore construite
        // The old radio group is removed so that repeated rebuilds do not stack duplicates.
        shareBox.removeAllViews();
        Form.Share sr = new Form.Share(this, prefs.shareOptions(), prefs.share());
        // Each selection change writes the chosen value straight to Prefs.
        sr.group.setOnCheckedChangeListener((g, id) -> prefs.setShare(sr.value()));
        shareBox.addView(sr.group);
        TextView hint = Ui.text(this,
                prefs.shareOptions().contains(Prefs.SHARE_FOYER)
                        ? S.t(R.string.s_vous_pouvez_changer_le_partage)
                        : S.t(R.string.s_rejoignez_un_foyer_sur_ixtedor),
                12, 0xFF5F6368, false);
        shareBox.addView(hint);
    }

    private void updateVersion() {
        // A null result means no newer version is known, and the label then reads as up to date.
        String avail = Updates.newerVersion(this);
        versionState.setText(S.t(R.string.s_version_installee) + Updates.INSTALLED
                + (avail == null ? S.t(R.string.s_a_jour)
                : S.t(R.string.s_version) + avail + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
        versionState.setTextColor(avail == null ? 0xFF202124 : 0xFF0F766E);
    }
}
