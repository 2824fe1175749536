/*
 * Turns a contact's phone number, e-mail, postal address or web link into an Android intent for
 * the dialer, SMS, mail, WhatsApp link, maps or browser. Each action first normalises its input
 * and shows a localized toast instead when the value is empty. Every launch goes through start,
 * which also toasts when no installed app can handle the intent. choose lets the user pick one
 * value among several labelled options before the action runs.
 */
package fr.ixtedor.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

final class Actions {
    private Actions() {}


    /**
     * Keeps only digits and plus signs, so "+33 (0)6 12-34" becomes "+330612 34" without the
     * space, i.e. "+33061234"; null gives "", which callers treat as no number.
     */
    static String dialable(String num) {
        return num == null ? "" : num.replaceAll("[^0-9+]", "");
    }

    /**
     * Returns bare digits with no leading "+" or "00", or null; e.g. "06 12 34 56 78" becomes
     * "0612345678", which has ten digits and a leading 0, so it becomes "33612345678".
     */
    static String international(String num) {
        String n = dialable(num);
        if (n.startsWith("+")) n = n.substring(1);
        else if (n.startsWith("00")) n = n.substring(2);
        else if (n.startsWith("0") && n.length() == 10) n = "33" + n.substring(1);
        // A "+" left inside the number fails the digits-only match, and fewer than 8 digits is
        // rejected.
        if (n.length() < 8 || !n.matches("[0-9]+")) return null;
        return n;
    }

    private static void start(Context c, Intent it, String fallbackMsg) {
        // NEW_TASK is required when the Context is not an Activity, such as the application
        // context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { c.startActivity(it); }
        catch (ActivityNotFoundException e) {
            Ui.toast(c, fallbackMsg);
        }
    }

    static void call(Context c, String num, boolean direct) {
        String n = dialable(num);
        if (n.isEmpty()) { Ui.toast(c, S.t(R.string.s_aucun_numero_pour_ce_contact)); return; }
        // ACTION_CALL is used only when a direct call is requested and CALL_PHONE is granted;
        // otherwise ACTION_DIAL just opens the dialer prefilled and needs no permission.
        boolean ok = direct && c.checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        Intent it = new Intent(ok ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.parse("tel:" + Uri.encode(n)));
        start(c, it, S.t(R.string.s_aucune_application_de_telephone));
    }

    static void sms(Context c, String num) {
        String n = dialable(num);
        if (n.isEmpty()) { Ui.toast(c, S.t(R.string.s_aucun_numero_pour_ce_contact)); return; }
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(n)));
        start(c, it, S.t(R.string.s_aucune_application_de_sms));
    }


    static void email(Context c, String addr) {
        if (addr == null || addr.trim().isEmpty()) {
            Ui.toast(c, S.t(R.string.s_aucune_adresse_e_mail_pour)); return;
        }
        Intent it = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + Uri.encode(addr.trim())));
        start(c, it, S.t(R.string.s_aucune_application_d_e_mail));
    }


    static void whatsapp(Context c, String num) {
        String n = international(num);
        if (n == null) {
            Ui.toast(c, S.t(R.string.s_numero_incompatible_avec_whatsapp_fo)); return;
        }
        // wa.me takes the number as digits without "+", which is the form international returns.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + n));
        start(c, it, S.t(R.string.s_whatsapp_n_est_pas_installe));
    }


    static void route(Context c, String address) {
        if (address == null || address.trim().isEmpty()) {
            Ui.toast(c, S.t(R.string.s_aucune_adresse_pour_ce_contact)); return;
        }
        // Runs of whitespace, including the line breaks of a multi-line address, collapse to
        // single spaces before becoming the geo: search query.
        String q = address.trim().replaceAll("\\s+", " ");
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(q)));
        start(c, it, S.t(R.string.s_aucune_application_de_cartes));
    }


    static void web(Context c, String url) {
        // An empty URL is ignored silently, with no toast, unlike the other actions.
        if (url == null || url.trim().isEmpty()) return;
        String u = url.trim();
        if (!u.matches("(?i)https?://.*")) u = "https://" + u;
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
        start(c, it, "Aucun navigateur.");
    }


    interface Pick { void on(String value); }

    /**
     * Each opts entry is {label, value}. An empty list passes "" so the action shows its own "no
     * value" toast, and a single option skips the dialog.
     */
    static void choose(Activity a, String title, List<String[]> opts, Pick act) {
        if (opts.isEmpty()) { act.on(""); return; }
        if (opts.size() == 1) { act.on(opts.get(0)[1]); return; }
        String[] labels = new String[opts.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = opts.get(i)[0] + " · " + opts.get(i)[1];
        new AlertDialog.Builder(a)
                .setTitle(title)
                .setItems(labels, (d, which) -> act.on(opts.get(which)[1]))
                .show();
    }
}
