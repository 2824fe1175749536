/*
 * Turns server JSON into contacts and groups, and derives display, sort, search and
 * duplicate-detection strings from them. A contact's phones and emails are its main field plus any
 * custom field whose value matches the phone or email pattern, so phones, emails, subtitle and
 * dupKeys all agree on what counts as a number. Contacts built by parse have non-null string
 * fields except photoV, so the string helpers need no null checks.
 */
package fr.ixtedor.contacts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Modèle de données (contacts, groupes, champs).
 *  Les méthodes statiques ne dépendent d’aucun contexte Android. */
final class Model {
    private Model() {}

    /** Vrai si la valeur ressemble à un téléphone :
     *  au moins 6 chiffres, caractères de numérotation uniquement. */
    static boolean looksLikePhone(String value) {
        // Null is never a phone.
        if (value == null) return false;
        // Example: "01 23 45 67 89" has 10 digits and only dialing characters, so it passes; "+33
        // 6 12" keeps only 5 digits once the plus is removed, so it fails; "Tel 0123456" fails the
        // pattern because of its letters.
        String digits = value.replaceAll("[^0-9+]", "");
        return digits.replace("+", "").length() >= 6
                && value.matches("[0-9+()./\\-\\s]+");
    }

    /** Clé numéro de téléphone : chiffres seuls, 9 derniers pour les longs (indicatif). */
    static String phoneKey(String phone) {
        // Example: "+33 6 12 34 56 78" gives 11 digits and keeps "612345678", and "06 12 34 56 78"
        // gives 10 digits and keeps the same nine, so a number written with and without the
        // country code shares one key.
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (d.length() < 6) return "";     // trop court pour être un numéro sûr
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    static final class Contact {
        long id, groupId;
        String firstName, lastName, company, jobTitle, phone, email, website, address, notes;
        boolean favorite, mine;
        String visibility, ownerName, photoV, updatedAt;
        List<Field> fields = new ArrayList<>();

        static Contact parse(JSONObject o) {
            Contact c = new Contact();
            c.id = o.optLong("id");
            c.firstName = o.optString("first_name", "");
            c.lastName = o.optString("last_name", "");
            c.company = o.optString("company", "");
            c.jobTitle = o.optString("job_title", "");
            c.phone = o.optString("phone", "");
            c.email = o.optString("email", "");
            c.website = o.optString("website", "");
            c.address = o.optString("address", "");
            c.notes = o.optString("notes", "");
            // An explicit JSON null group_id maps to 0, the same as an absent one.
            c.groupId = o.isNull("group_id") ? 0 : o.optLong("group_id");
            c.favorite = o.optBoolean("is_favorite", false);
            c.visibility = o.optString("visibility", "private");
            c.mine = o.optBoolean("mine", false);
            c.ownerName = o.optString("owner_name", "");
            // photoV is the one string field that may stay null, when it is missing or explicitly
            // null.
            c.photoV = o.isNull("photo_v") ? null : o.optString("photo_v", null);
            c.updatedAt = o.optString("updated_at", "");
            JSONArray cf = o.optJSONArray("custom_fields");
            if (cf != null) for (int i = 0; i < cf.length(); i++) {
                JSONObject f = cf.optJSONObject(i);
                // Entries that are not objects are skipped; missing labels or values arrive as
                // empty strings.
                if (f != null) c.fields.add(new Field(f.optString("label"), f.optString("value")));
            }
            return c;
        }

        String name() {
            String full = (firstName + " " + lastName).trim();
            // Falls back from the full name to the company, then to the localized no-name text;
            // with only lastName "Durand", trim removes the leading space and the result is
            // "Durand".
            return full.isEmpty() ? (company.isEmpty() ? S.t(R.string.s_sans_nom) : company) : full;
        }
        /** Pour le tri : nom de famille d’abord si demandé. */
        String sortName(boolean lastFirst) {
            String a = lastFirst ? (lastName + " " + firstName) : (firstName + " " + lastName);
            a = a.trim();
            // Unlike name(), this may return an empty string when the company is empty too.
            return a.isEmpty() ? company : a;
        }
        String initials() {
            String f = firstName.trim(), l = lastName.trim();
            String s = (f.isEmpty() ? "" : f.substring(0, 1)) + (l.isEmpty() ? "" : l.substring(0, 1));
            // Examples: "anne"/"Martin" gives "AM", company "acme" alone gives "A", and nothing at
            // all gives "?".
            if (s.isEmpty()) s = company.trim().isEmpty() ? "?" : company.trim().substring(0, 1);
            return s.toUpperCase(Ui.loc());
        }
        /** Ligne secondaire : entreprise/poste, sinon premier téléphone, sinon courriel. */
        String subtitle() {
            if (!company.isEmpty()) return company + (jobTitle.isEmpty() ? "" : " · " + jobTitle);
            List<String[]> phones = phones();
            if (!phones.isEmpty()) return phones.get(0)[1];
            return email;
        }

        /** Tous les numéros : champ principal + champs personnalisés au format téléphone. */
        List<String[]> phones() {
            List<String[]> out = new ArrayList<>();
            // The main number is trimmed and gets the localized phone label; custom numbers keep
            // their own label, or a localized fallback, and their values are not trimmed.
            if (!phone.trim().isEmpty()) out.add(new String[]{S.t(R.string.s_telephone), phone.trim()});
            for (Field f : fields) if (f.isPhone())
                out.add(new String[]{f.label.isEmpty() ? S.t(R.string.s_autre_numero) : f.label, f.value});
            return out;
        }
        List<String[]> emails() {
            List<String[]> out = new ArrayList<>();
            if (!email.trim().isEmpty()) out.add(new String[]{S.t(R.string.s_e_mail), email.trim()});
            for (Field f : fields) if (f.isEmail())
                out.add(new String[]{f.label.isEmpty() ? S.t(R.string.s_autre_e_mail) : f.label, f.value});
            return out;
        }

        /** Clés de dédoublonnage : numéros normalisés + courriels + nom. */
        Set<String> dupKeys() {
            // The linked set keeps the order phones, emails, name and drops repeats such as the
            // same number stored twice. The t:, m: and n: prefixes keep keys of different kinds
            // from colliding. Numbers whose phoneKey is empty are skipped, and the name key is
            // added only when its folded form is non-empty.
            LinkedHashSet<String> k = new LinkedHashSet<>();
            for (String[] p : phones()) {
                String key = Model.phoneKey(p[1]);
                if (!key.isEmpty()) k.add("t:" + key);
            }
            for (String[] e : emails()) k.add("m:" + e[1].toLowerCase(Ui.loc()).trim());
            String n = Ui.fold(firstName + " " + lastName);
            if (!n.isEmpty()) k.add("n:" + n);
            return k;
        }

        /** Texte unique de recherche (tous champs, accents/casse tolérés). */
        String haystack() {
            // Both name orders are included so that "Martin Anne" and "Anne Martin" both match as
            // substrings.
            StringBuilder sb = new StringBuilder()
                .append(firstName).append(' ').append(lastName).append(' ').append(lastName)
                .append(' ').append(firstName).append(' ').append(company).append(' ')
                .append(jobTitle).append(' ').append(email).append(' ').append(address)
                .append(' ').append(notes);
            for (Field f : fields) sb.append(' ').append(f.label).append(' ').append(f.value);
            // All digits from the main phone and the built text are joined into one run, so "06
            // 12" becomes "0612" and a digit-only query matches whatever separators were stored.
            String digits = (phone + " " + sb).replaceAll("[^0-9]", "");
            return Ui.fold(sb.toString()) + " " + digits;
        }

        /** Partagé dès que la visibilité n’est pas privée. */
        boolean shared() {
            // Any value other than exactly "private", even an empty one, counts as shared; parse
            // defaults a missing value to "private".
            return !"private".equals(visibility);
        }
    }

    static final class Field {
        String label, value;
        Field(String label, String value) { this.label = label == null ? "" : label; this.value = value == null ? "" : value; }
        /** Format téléphone ET pas une date. */
        boolean isPhone() { return looksLikePhone(value) && !isDate(); }
        boolean isEmail() { return value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }
        /**
         * Matches short day/month forms such as "3.4" or "12/05/1990", and also any field whose
         * folded label contains "anniv", whatever its value.
         */
        boolean isDate() { return value.matches("\\d{1,2}[/.-]\\d{1,2}([/.-]\\d{2,4})?") || Ui.fold(label).contains("anniv"); }
    }

    static final class Group {
        long id; String name, color, visibility; boolean mine;
        /**
         * The fallback passed to Ui.color is the same teal that parse uses as the default
         * "#14b8a6".
         */
        int colorInt() { return Ui.color(color, 0xFF14B8A6); }
        static Group parse(JSONObject o) {
            Group g = new Group();
            g.id = o.optLong("id");
            g.name = o.optString("name");
            g.color = o.optString("color", "#14b8a6");
            g.visibility = o.optString("visibility", "private");
            g.mine = o.optBoolean("mine", false);
            return g;
        }
    }
}
