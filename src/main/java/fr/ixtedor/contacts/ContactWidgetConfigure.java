/*
 * Lets the user pin one cached contact to a home-screen widget and pick its tap action, icon
 * shape, theme and background transparency, then saves all of it under the widget id. The result
 * is set to cancelled first and becomes OK only in finishOk, so backing out leaves the widget
 * unplaced. The full form is built only when a token exists and contacts are cached; otherwise a
 * single message is shown. Saving runs through done, which checks the choice, writes Prefs and
 * WStyle, may pause for the call permission, then finishOk redraws the widget and returns the id.
 */
package fr.ixtedor.contacts;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Page de configuration d'un widget : l'utilisateur choisit le contact à
 * épingler et l'action du toucher.
 */
public class ContactWidgetConfigure extends Activity {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id; onCreate then finishes
     * at once.
     */
    private int wid = AppWidgetManager.INVALID_APPWIDGET_ID;
    private EditText search;
    private LinearLayout list;
    /**
     * Id of the picked contact, read back from Prefs so reopening shows the current pin; done
     * treats any value of zero or below as nothing picked.
     */
    private long chosen;
    /**
     * The three radio groups below store their choice in each button's tag, read back through
     * checked.
     */
    private RadioGroup action;
    private RadioGroup shape;
    /** Thème visuel du widget sélectionné. */
    private RadioGroup themeG;
    /** Transparence du fond, 0..90 %. */
    private SeekBar transpBar;
    /**
     * Mirrors the seek bar's value as text; updated at setup and on every change.
     */
    private TextView transpLabel;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setResult(RESULT_CANCELED);   // sans enregistrer, le widget N'est PAS posé
        wid = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        Store.I.loadCache(this);
        Prefs p = new Prefs(this);
        // Must be read before drawList so the saved contact is highlighted on first display.
        chosen = p.widgetContact(wid);

        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setFitsSystemWindows(true);
        l.setBackgroundColor(0xFFFFFFFF);
        l.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));

        l.addView(Ui.text(this, S.t(R.string.s_regler_le_widget_contact_a), 20, 0xFF202124, true));

        // Every view field below is assigned only in this branch, so drawList and done are
        // reachable only when it ran.
        if (p.hasToken() && !Store.I.contacts.isEmpty()) {
            search = Ui.field(this, S.t(R.string.s_rechercher), null);
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                // Each keystroke rebuilds the whole contact list with the new filter.
                public void onTextChanged(CharSequence s, int a, int b, int c) { drawList(); }
                public void afterTextChanged(Editable s) {}
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sp.topMargin = Ui.dp(this, 8);
            l.addView(search, sp);
            ScrollView sc = new ScrollView(this);
            list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            sc.addView(list);
            // Zero height with weight 1 makes the list take the space left after the other
            // controls, which stay visible.
            l.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            l.addView(Form.label(this, S.t(R.string.s_au_toucher)));
            action = new RadioGroup(this);
            action.setOrientation(RadioGroup.HORIZONTAL);
            radio(action, S.t(R.string.s_menu_rapide_2), Prefs.ACTION_MENU, p.widgetAction(wid));
            radio(action, S.t(R.string.s_appel_direct_2), Prefs.ACTION_CALL, p.widgetAction(wid));
            radio(action, S.t(R.string.s_fiche), Prefs.ACTION_CARD, p.widgetAction(wid));
            l.addView(action);

            l.addView(Form.label(this, S.t(R.string.s_forme_de_l_icone)));
            shape = new RadioGroup(this);
            shape.setOrientation(RadioGroup.HORIZONTAL);
            // The stored flag is turned into the same code strings used as tags, so exactly one of
            // the two buttons matches and starts checked.
            radio(shape, S.t(R.string.s_ronde), "round", p.widgetRound(wid) ? "round" : "square");
            radio(shape, S.t(R.string.s_carree), "square", p.widgetRound(wid) ? "round" : "square");
            l.addView(shape);

            // ── Apparence : thème + transparence (enregistrés via WStyle).
            l.addView(Form.label(this, S.t(R.string.s_apparence)));
            themeG = new RadioGroup(this);
            themeG.setOrientation(RadioGroup.VERTICAL);
            // Compared as text against tags "0" to "3"; a stored value outside that range leaves
            // no theme checked, and done then saves 0.
            int cur = WStyle.theme(this, wid);
            radio(themeG, S.t(R.string.s_auto_clair_sombre_selon_le), "0", String.valueOf(cur));
            radio(themeG, S.t(R.string.s_clair), "1", String.valueOf(cur));
            radio(themeG, S.t(R.string.s_sombre), "2", String.valueOf(cur));
            radio(themeG, S.t(R.string.s_anthracite_pro), "3", String.valueOf(cur));
            l.addView(themeG);
            transpLabel = Ui.text(this, "", 14, 0xFF202124, true);
            l.addView(transpLabel);
            transpBar = new SeekBar(this);
            // The bar starts at zero, so its range is 0 to 90 inclusive.
            transpBar.setMax(90);   // 0 à 90 %
            transpBar.setProgress(WStyle.transparency(this, wid));
            transpLabel.setText(S.t(R.string.s_transparence_du_fond) + transpBar.getProgress() + " %");
            transpBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
                    transpLabel.setText(S.t(R.string.s_transparence_du_fond) + v + " %");
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
            l.addView(transpBar);
            TextView hint = Ui.text(this, S.t(R.string.s_agrandissez_le_widget_sur_deux), 12, 0xFF5F6368, false);
            hint.setPadding(0, Ui.dp(this, 6), 0, 0);
            l.addView(hint);

            Button ok = Ui.button(this, S.t(R.string.s_enregistrer), true);
            ok.setOnClickListener(v -> done());
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.topMargin = Ui.dp(this, 10);
            l.addView(ok, bp);

            setContentView(l);
            // Fills the list once so the rows and the saved selection appear before any typing.
            drawList();
        } else {
            // pas de jeton ou pas encore de contacts en cache
            TextView t = Ui.text(this, p.hasToken()
                ? S.t(R.string.s_aucun_contact_charge_ouvrez_l)
                : S.t(R.string.s_ouvrez_d_abord_l_application), 14, 0xFF5F6368, false);
            t.setPadding(0, Ui.dp(this, 12), 0, 0);
            l.addView(t);
            setContentView(l);
        }
    }

    /**
     * Adds one radio button with code as its tag and checks it when code equals current. A
     * generated id is needed because RadioGroup tracks its checked child by id; checking only
     * after addView lets the group register the button as its checked one.
     */
    private void radio(RadioGroup g, String label, String code, String current) {
        RadioButton b = new RadioButton(this);
        b.setText(label);
        b.setTag(code);
        b.setTextSize(14);
        b.setMinHeight(Ui.dp(this, 44));
        b.setId(View.generateViewId());
        g.addView(b);
        if (code.equals(current)) b.setChecked(true);
    }

    /**
     * Returns the tag of the checked button, or null when none is checked, since the checked id is
     * then -1 and the lookup finds nothing.
     */
    private String checked(RadioGroup g) {
        View b = g.findViewById(g.getCheckedRadioButtonId());
        return b == null ? null : (String) b.getTag();
    }

    /**
     * Rebuilds every row from Store.I.sorted for the folded search text; a contact is kept when
     * the text is empty or is contained in its haystack. The chosen contact gets a background and
     * a check mark, and tapping any row makes it the choice and redraws, so exactly one row is
     * marked.
     */
    private void drawList() {
        list.removeAllViews();
        String q = Ui.fold(search.getText().toString());
        for (Model.Contact c : Store.I.sorted(new Prefs(this))) {
            if (!q.isEmpty() && !c.haystack().contains(q)) continue;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
            row.setMinimumHeight(Ui.dp(this, 56));
            if (c.id == chosen) row.setBackground(Ui.round(0xFFCCFBF1, 0, 12, this));
            ImageView av = new ImageView(this);
            av.setImageBitmap(Photos.avatar(this, c, Ui.dp(this, 40), true));
            row.addView(av, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
            TextView nm = Ui.text(this, c.name() + (c.id == chosen ? "  ✓" : ""), 15, 0xFF202124, c.id == chosen);
            nm.setPaddingRelative(Ui.dp(this, 12), 0, 0, 0);
            row.addView(nm);
            row.setOnClickListener(v -> {
                chosen = c.id;
                drawList();
            });
            list.addView(row);
        }
    }

    /**
     * Refuses to save until a contact is picked. A missing action defaults to "menu", and the
     * shape is round unless "square" is checked, so no selection means round. Theme tags parse as
     * 0 to 3, with 0 when nothing is checked.
     */
    private void done() {
        if (chosen <= 0) {
            Ui.toast(this, S.t(R.string.s_choisissez_un_contact));
            return;
        }
        String a = checked(action);
        if (a == null) a = Prefs.ACTION_MENU;
        new Prefs(this).setWidget(wid, chosen, a, !"square".equals(checked(shape)));
        // Les réglages du thème sont écrits par WStyle.
        String t = checked(themeG);
        WStyle.save(this, wid, 0, t == null ? 0 : Integer.parseInt(t),
            transpBar.getProgress(), null);
        // L'appel direct passe par une vraie permission, à demander au moment
        // où l'utilisateur choisit ce mode.
        if (Prefs.ACTION_CALL.equals(a)
            && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Returns before finishOk; saving has already happened, and the request result decides
            // when the page closes.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 7);
            return;
        }
        finishOk();
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        // Only the request made in done is handled. The page closes either way: a refusal shows a
        // notice but keeps the "call" setting already saved.
        if (rc == 7) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
                Ui.toast(this, S.t(R.string.s_appel_direct_non_autorise_le));
            }
            finishOk();
        }
    }

    /**
     * Redraws the widget with the saved settings before reporting OK with the widget id, which the
     * launcher expects in order to keep the widget.
     */
    private void finishOk() {
        ContactWidget.update(this, AppWidgetManager.getInstance(this), wid);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
        finish();
    }
}
