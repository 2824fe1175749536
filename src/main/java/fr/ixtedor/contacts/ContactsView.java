/*
 * Shows the combined contact list as a scrolling column under a search field and a row of four
 * filter chips: all, favourites, household, and one group. Every change of search text, chip or
 * chosen group calls rebuild, which redraws the chips and the list from Store.I using the shared
 * filter and groupId fields. matches applies the filter first and then an AND search over words of
 * the query, with a digits-only fallback for phone numbers. Each row opens the contact card
 * through startActivityForResult with REQ_CARD, so the hosting activity receives the result.
 */
package fr.ixtedor.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste cumulée des contacts : recherche accent-insensible et filtres
 * (tous / favoris / foyer / un groupe).
 */
final class ContactsView extends LinearLayout {
    /** Au-delà, inutile d'en dessiner plus : le filtre affine. Évite la liste géante. */
    private static final int MAX_ROWS = 600;

    private final Activity activity;
    private final EditText search;
    private final LinearLayout list;
    /**
     * Index matches the filter codes, so rebuild can highlight the chip whose index equals filter.
     */
    private final TextView[] chips = new TextView[4];
    /**
     * Set to 3 only after a group is picked in pickGroup, never directly by the fourth chip.
     */
    private int filter = 0; // 0 tous, 1 favoris, 2 foyer, 3 groupe
    /**
     * Meaningful only while filter is 3.
     */
    private long groupId;

    ContactsView(Activity a) {
        super(a);
        this.activity = a;
        setOrientation(VERTICAL);

        search = Ui.field(a, S.t(R.string.s_rechercher_un_nom_un_numero), null);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) { rebuild(); }
            public void afterTextChanged(Editable s) {}
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sp.setMargins(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 6));
        addView(search, sp);

        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chipBar = new LinearLayout(a);
        chipBar.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 6));
        String[] labels = {S.t(R.string.s_tous), S.t(R.string.s_favoris), S.t(R.string.s_foyer), S.t(R.string.s_groupes)};
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            TextView chip = Form.chip(a, labels[i]);
            chip.setOnClickListener(v -> {
                // The group chip opens the picker instead of changing the filter; the filter
                // changes only if a group is chosen there.
                if (idx == 3) pickGroup();
                else {
                    filter = idx;
                    rebuild();
                }
            });
            chipBar.addView(chip);
            chips[i] = chip;
        }
        hs.addView(chipBar);
        addView(hs);

        ScrollView sc = new ScrollView(a);
        list = new LinearLayout(a);
        list.setOrientation(VERTICAL);
        list.setPadding(0, 0, 0, Ui.dp(a, 96));
        sc.addView(list);
        addView(sc, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void pickGroup() {
        final List<Model.Group> gs;
        // Copying under the Store.I lock gives the dialog a stable list, so the index w received
        // later still refers to the same group.
        synchronized (Store.I) { gs = new ArrayList<>(Store.I.groups); }
        if (gs.isEmpty()) {
            Ui.toast(activity, S.t(R.string.s_aucun_groupe_creez_en_un));
            return;
        }
        String[] names = new String[gs.size()];
        for (int i = 0; i < gs.size(); i++)
            names[i] = gs.get(i).name + (gs.get(i).mine ? "" : S.t(R.string.s_partage));
        new AlertDialog.Builder(activity).setTitle(S.t(R.string.s_groupe))
            .setItems(names, (d, w) -> {
                filter = 3;
                groupId = gs.get(w).id;
                rebuild();
            }).show();
    }

    private boolean matches(Model.Contact c, String q) {
        if (filter == 1 && !c.favorite) return false;
        // The household filter accepts both "foyer" and "couple" visibility.
        if (filter == 2 && !"foyer".equals(c.visibility) && !"couple".equals(c.visibility)) return false;
        if (filter == 3 && c.groupId != groupId) return false;
        if (q.isEmpty()) return true;
        String hay = c.haystack();
        // tokens : tous doivent matcher (recherche par morceaux, ET logique)
        for (String t : q.split(" ")) {
            String digits = t.replaceAll("[^0-9]", "");
            if (hay.contains(t)) continue;
            // chiffres saisis (au moins 3, séparateurs de numéro ignorés)
            // retrouvés dans un numéro enregistré
            if (digits.length() >= 3 && digits.length() == t.replaceAll("[\\s.+-]", "").length()
                && hay.contains(digits)) continue;
            return false;
        }
        return true;
    }

    /** Redessine les puces et la liste. */
    void rebuild() {
        for (int i = 0; i < 4; i++) Form.select(activity, chips[i], i == filter);
        // When the stored group can no longer be found, the chip falls back to its plain label
        // even though filter stays 3.
        Model.Group cur = filter == 3 ? Store.I.group(groupId) : null;
        chips[3].setText(cur != null ? "🏷️ " + cur.name + " ▾" : S.t(R.string.s_groupes));

        list.removeAllViews();
        Prefs p = new Prefs(activity);
        // Without a token and with nothing loaded, it asks the user to connect; with a token, the
        // loading message shows until Store.I.loaded is set, and rebuild must then be called
        // again.
        if (!p.hasToken() && !Store.I.loaded) {
            list.addView(empty(S.t(R.string.s_connectez_l_application_a_votre)));
            return;
        }
        if (!Store.I.loaded) {
            list.addView(empty(S.t(R.string.s_chargement_des_contacts)));
            return;
        }
        String q = Ui.fold(search.getText().toString());
        boolean sortByLast = p.sortByLastName();
        int total = 0, shown = 0;
        String prevLetter = null;
        for (Model.Contact c : Store.I.sorted(p)) {
            if (!matches(c, q)) continue;
            // Every match is counted, but only the first MAX_ROWS are drawn; with 650 matches, 600
            // rows are shown and a line reports 50 more.
            total++;
            if (shown >= MAX_ROWS) continue;   // on compte le reste sans le dessiner
            String name = c.sortName(sortByLast);
            String letter = Ui.letter(name);
            // section par lettre seulement quand la liste n'est pas filtrée par
            // une recherche (sinon des sauts inutiles)
            if (q.isEmpty() && !letter.equals(prevLetter)) {
                prevLetter = letter;
                list.addView(header(letter));
            }
            list.addView(row(c, sortByLast));
            shown++;
        }
        if (total == 0) {
            // The "no contacts yet" wording is used only with no search and the all filter;
            // otherwise it says nothing matches.
            list.addView(empty(q.isEmpty() && filter == 0
                ? S.t(R.string.s_aucun_contact_pour_le_moment)
                : S.t(R.string.s_aucun_contact_ne_correspond)));
        } else if (total > shown) {
            list.addView(empty((total - shown) + S.t(R.string.s_autres_contacts_affinez_la_recherche)));
        }
    }

    private TextView header(String letter) {
        TextView t = Ui.text(activity, letter, 13, 0xFF0F766E, true);
        t.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 10),
            Ui.dp(activity, 20), Ui.dp(activity, 4));
        return t;
    }

    private TextView empty(String s) {
        TextView t = Ui.text(activity, s, 14, 0xFF5F6368, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 32), Ui.dp(activity, 24), Ui.dp(activity, 32));
        return t;
    }

    /**
     * Builds one row: avatar, name in the chosen sort order, a subtitle, an optional star and an
     * optional call button.
     */
    private View row(Model.Contact c, boolean sortByLast) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(activity, 60));
        row.setPaddingRelative(Ui.dp(activity, 16), Ui.dp(activity, 6), Ui.dp(activity, 12), Ui.dp(activity, 6));
        ImageView av = new ImageView(activity);
        av.setImageBitmap(Photos.avatar(activity, c, Ui.dp(activity, 44), true));
        // Hidden from accessibility because the row itself carries the contact name as its
        // description.
        av.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(av, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));

        LinearLayout txt = new LinearLayout(activity);
        txt.setOrientation(VERTICAL);
        txt.setPaddingRelative(Ui.dp(activity, 14), 0, Ui.dp(activity, 6), 0);
        // nom dans l'ordre de tri choisi, à défaut le nom complet
        String shown = c.sortName(sortByLast).isEmpty() ? c.name() : c.sortName(sortByLast);
        TextView name = Ui.text(activity, shown, 16, 0xFF202124, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(name);

        StringBuilder sub = new StringBuilder(c.subtitle() == null ? "" : c.subtitle());
        if (c.shared()) {
            // The middle-dot separator is added only when a subtitle is already present, so a
            // shared contact with no subtitle starts directly with the share label.
            sub.append(sub.length() > 0 ? " · " : "").append(Ui.shareLabel(c.visibility));
        }
        // The owner name is shown only for contacts that are not the user's own and only when it
        // is not empty.
        if (!c.mine && !c.ownerName.isEmpty()) sub.append(S.t(R.string.s_de)).append(c.ownerName);
        TextView s2 = Ui.text(activity, sub.toString(), 13, 0xFF5F6368, false);
        s2.setSingleLine(true);
        s2.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(s2);
        row.addView(txt, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (c.favorite) row.addView(Ui.text(activity, "⭐", 16, 0xFFE37400, false));

        // No call button is shown when the contact has no phone number; with several numbers,
        // Actions.choose lets the user pick one before calling.
        if (!c.phones().isEmpty()) {
            TextView call = Ui.text(activity, "📞", 20, 0xFF0F766E, false);
            call.setGravity(Gravity.CENTER);
            call.setContentDescription(S.t(R.string.s_appeler_2) + c.name());
            call.setOnClickListener(v -> Actions.choose(activity, S.t(R.string.s_appeler), c.phones(),
                ph -> Actions.call(activity, ph, false)));
            row.addView(call, new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
        }
        row.setContentDescription(c.name());
        // The card is opened for a result so the host activity can react, presumably by calling
        // rebuild, when it returns with REQ_CARD.
        row.setOnClickListener(v -> activity.startActivityForResult(
            new Intent(activity, ContactActivity.class).putExtra("id", c.id), REQ_CARD));
        return row;
    }

    /** Code de requête de l'ouverture d'une fiche contact. */
    static final int REQ_CARD = 21;
}
