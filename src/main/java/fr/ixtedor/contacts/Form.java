/*
 * Form pieces shared by the screens: the filter chips of the contact list, the section labels of
 * the forms, and Share, the radio group of the sharing options that the account offers.
 */
package fr.ixtedor.contacts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Set;

final class Form {
    private Form() {}

    static TextView chip(Context c, String label) {
        TextView t = Ui.text(c, label, 14, 0xFF5F6368, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(c, 14), 0, Ui.dp(c, 14), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(c, 36));
        lp.setMarginEnd(Ui.dp(c, 8));
        t.setLayoutParams(lp);
        return t;
    }

    /** La puce choisie est surlignée. */
    static void select(Context c, TextView chip, boolean selected) {
        chip.setBackground(Ui.round(selected ? 0xFFCCFBF1 : 0xFFF1F4F8, 0, 18, c));
        chip.setTextColor(selected ? 0xFF0F766E : 0xFF5F6368);
    }

    static TextView label(Context c, String s) {
        TextView t = Ui.text(c, s, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 4));
        return t;
    }

    /** Choix du partage : privé toujours, conjoint et foyer s'ils sont proposés. */
    static final class Share {
        final RadioGroup group;

        Share(Context c, Set<String> offered, String current) {
            group = new RadioGroup(c);
            String[] codes = {Prefs.SHARE_PRIVATE, Prefs.SHARE_COUPLE, Prefs.SHARE_FOYER};
            int[] labels = {R.string.s_prive_moi_uniquement, R.string.s_mon_conjoint_et_moi, R.string.s_pour_vous_et_les_membres};
            for (int i = 0; i < codes.length; i++) {
                if (i > 0 && !offered.contains(codes[i])) continue;
                RadioButton b = new RadioButton(c);
                b.setText(S.t(labels[i]));
                b.setTag(codes[i]);
                b.setMinHeight(Ui.dp(c, 44));
                b.setId(View.generateViewId());
                group.addView(b);
                if (codes[i].equals(current)) b.setChecked(true);
            }
        }

        String value() {
            View b = group.findViewById(group.getCheckedRadioButtonId());
            return b == null ? Prefs.SHARE_PRIVATE : (String) b.getTag();
        }
    }
}
