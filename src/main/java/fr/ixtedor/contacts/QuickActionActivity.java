/*
 * Shows a small menu of quick actions for one contact, whose id arrives in EXTRA_ID. onCreate
 * loads the contact cache and looks the contact up. It then either opens the contact's card,
 * starts the number choice for a direct call, or builds an avatar-and-name header above one row
 * per action. Each row picks a number or address through Actions.choose and finishes the activity
 * once the chosen action runs; the card row hands off to ContactActivity.
 */
package fr.ixtedor.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Menu d'actions rapides d'un contact.
 */
public class QuickActionActivity extends Activity {
    static final String EXTRA_ID = "contact_id";
    static final String EXTRA_CARD = "card";
    static final String EXTRA_DIRECT = "direct"; // appel direct

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Store.I.loadCache(this);
        // A missing extra gives id 0; when find returns no contact, a toast is shown and the
        // activity closes before any layout is built.
        long id = getIntent().getLongExtra(EXTRA_ID, 0);
        Model.Contact c = Store.I.find(id);
        if (c == null) { Ui.toast(this, S.t(R.string.s_contact_introuvable_ouvrez_l_applica)); finish(); return; }
        // Ouverture directe de la fiche.
        if (getIntent().getBooleanExtra(EXTRA_CARD, false)) { openCard(c); return; }
        // Appel direct.
        if (getIntent().getBooleanExtra(EXTRA_DIRECT, false)) {
            // EXTRA_CARD is checked first, so it wins when both flags are set; this direct path
            // passes true to Actions.call, while the menu's call row passes false.
            Actions.choose(this, S.t(R.string.s_appeler_2) + c.name(), c.phones(), num -> { Actions.call(this, num, true); finish(); });
            // With zero or one number the activity finishes right away; with more it stays open
            // until the chosen number's callback finishes it.
            if (c.phones().size() <= 1) finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 18), pad, Ui.dp(this, 14));
        root.setBackgroundColor(getColor(R.color.widget_bg));

        // En-tête : avatar + nom.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(this);
        av.setImageBitmap(Photos.avatar(this, c, Ui.dp(this, 52), true));
        head.addView(av, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPaddingRelative(Ui.dp(this, 14), 0, 0, 0);
        texts.addView(Ui.text(this, c.name(), 18, getColor(R.color.widget_text), true));
        String sub = c.subtitle();
        if (sub != null && !sub.isEmpty()) texts.addView(Ui.text(this, sub, 13, getColor(R.color.widget_muted), false));
        // Zero width with weight 1 lets the text column take all the width left after the 52 dp
        // avatar.
        head.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(head);

        // Phone and mail rows are always added but disabled when the contact has no number or no
        // address; the card row is always enabled.
        boolean hasPhone = !c.phones().isEmpty();
        boolean hasMail = !c.emails().isEmpty();
        row(root, S.t(R.string.s_appeler_3), hasPhone, () -> Actions.choose(this, S.t(R.string.s_appeler), c.phones(), num -> { Actions.call(this, num, false); finish(); }));
        row(root, S.t(R.string.s_sms), hasPhone, () -> Actions.choose(this, "SMS", c.phones(), num -> { Actions.sms(this, num); finish(); }));
        row(root, S.t(R.string.s_e_mail_2), hasMail, () -> Actions.choose(this, S.t(R.string.s_e_mail), c.emails(), m -> { Actions.email(this, m); finish(); }));
        row(root, S.t(R.string.s_whatsapp_2), hasPhone, () -> Actions.choose(this, S.t(R.string.s_whatsapp), c.phones(), num -> { Actions.whatsapp(this, num); finish(); }));
        row(root, S.t(R.string.s_ouvrir_la_fiche), true, () -> openCard(c));

        setContentView(root);
    }

    /**
     * Appends one full-width, 50 dp tall action row with an 8 dp gap above it.
     */
    private void row(LinearLayout root, String text, boolean enabled, Runnable action) {
        TextView r = Ui.text(this, text, 16, getColor(R.color.widget_text), true);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        r.setBackground(getDrawable(R.drawable.widget_chip));
        // A disabled view delivers no clicks, so the listener never runs for a missing number or
        // address; the 0.4 alpha only shows that state.
        r.setEnabled(enabled);
        r.setAlpha(enabled ? 1f : 0.4f);
        r.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 50));
        lp.topMargin = Ui.dp(this, 8);
        root.addView(r, lp);
    }

    private void openCard(Model.Contact c) {
        // The card receives the contact id under the "id" key, and this menu finishes so it does
        // not stay behind the card.
        startActivity(new Intent(this, ContactActivity.class)
                .putExtra("id", c.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
