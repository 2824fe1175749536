/*
 * Reads the phone's address book into one in-memory entry per contact, turns an entry into a JSON
 * object for import, and writes a contact back into the phone's address book. readAll scans data
 * rows of seven kinds and merges them by contact id. It keeps the first non-empty value of each
 * single field and drops repeated numbers and e-mails. toIxtedor applies length caps and moves
 * extra numbers and e-mails into custom_fields. insert sends one batch in which every data row
 * points back to the raw contact created by the first operation. dupKeys, keys and overlaps
 * compare sets of prefixed tokens to tell whether contacts are already present.
 */
package fr.ixtedor.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Accès au carnet du téléphone : lecture de tous les contacts et import. */
final class PhoneBook {

    private PhoneBook() {
    }

    /** Un contact du téléphone, normalisé pour l'affichage et l'import. */
    static final class Entry {
        /**
         * Contact id taken from the CONTACT_ID column, used by readAll as the grouping key.
         */
        long id;
        /**
         * Text fields start as empty strings and readAll only ever assigns results of col, so
         * callers test isEmpty without null checks.
         */
        String display = "";
        String first = "", last = "";
        String company = "", job = "";
        String note = "", address = "", website = "";
        String photoUri;
        /**
         * Index 0 is the label and index 1 the value; readAll only stores non-empty values.
         */
        final List<String[]> phones = new ArrayList<>();   // [libellé, numéro]
        final List<String[]> emails = new ArrayList<>();   // [libellé, adresse]

        String name() {
            // For example, first "Ana" and last "" gives "Ana"; when both are empty the display
            // name is returned instead.
            String full = (first + " " + last).trim();
            return full.isEmpty() ? display : full;
        }

        /** Jetons de détection : numéros (normalisés), e-mails, nom. */
        Set<String> dupKeys() {
            // The prefixes t:, m: and n: keep a number, an e-mail and a name with the same text
            // from matching each other.
            Set<String> keys = new LinkedHashSet<>();
            for (String[] p : phones) {
                String k = Model.phoneKey(p[1]);
                // A number whose key comes back empty adds no token.
                if (!k.isEmpty()) keys.add("t:" + k);
            }
            for (String[] e : emails) keys.add("m:" + e[1].toLowerCase(Ui.loc()).trim());
            String n = Ui.fold(first + " " + last);
            // The display name is used only when first plus last name yields nothing.
            if (n.isEmpty()) n = Ui.fold(display);
            if (!n.isEmpty()) keys.add("n:" + n);
            return keys;
        }

        /** Ligne secondaire d'affichage. */
        String subtitle() {
            // For example, three numbers starting with "06 12" give "06 12 · +2"; with no phone
            // the first e-mail is shown, then the company.
            if (!phones.isEmpty()) return phones.get(0)[1]
                    + (phones.size() > 1 ? " · +" + (phones.size() - 1) : "");
            if (!emails.isEmpty()) return emails.get(0)[1];
            return company;
        }
    }

    /**
     * A missing column (index -1) and an SQL NULL both become "", so every value read here is
     * non-null and trimmed.
     */
    private static String col(Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i < 0 || c.isNull(i) ? "" : c.getString(i).trim();
    }

    /** Lit tous les contacts (lignes de données regroupées en mémoire par contact). */
    static List<Entry> readAll(Context ctx) {
        // Insertion order follows the query's display-name sort, so the returned list stays in
        // that order even though one contact's rows are merged.
        Map<Long, Entry> map = new LinkedHashMap<>();
        ContentResolver cr = ctx.getContentResolver();
        String[] proj = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4, ContactsContract.Data.DATA5,
        };
        // The seven placeholders match the seven arguments one for one; a new data kind needs both
        // a "?" and an argument.
        String sel = ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?,?,?)";
        String[] args = {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        };
        String order = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, proj, sel, args, order)) {
            // A null cursor yields an empty list rather than an exception.
            if (c == null) return new ArrayList<>();
            while (c.moveToNext()) {
                // Column 0 is CONTACT_ID because it comes first in the projection.
                long id = c.getLong(0);
                Entry e = map.get(id);
                // Display name and thumbnail come from the first row seen for that contact.
                if (e == null) {
                    e = new Entry();
                    e.id = id;
                    e.display = col(c, ContactsContract.Data.DISPLAY_NAME);
                    e.photoUri = col(c, ContactsContract.Data.PHOTO_THUMBNAIL_URI);
                    map.put(id, e);
                }
                String mime = col(c, ContactsContract.Data.MIMETYPE);
                String data = col(c, ContactsContract.Data.DATA1);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    // Only the first non-empty given name (DATA2) and family name (DATA3) are
                    // kept; later name rows cannot overwrite them.
                    if (e.first.isEmpty()) e.first = col(c, ContactsContract.Data.DATA2);
                    if (e.last.isEmpty()) e.last = col(c, ContactsContract.Data.DATA3);
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    if (!data.isEmpty()) {
                        boolean dup = false;
                        // A number counts as a repeat when its key equals the key of a stored
                        // number; numbers whose key is empty are never treated as repeats.
                        String k = Model.phoneKey(data);
                        for (String[] p : e.phones) if (!k.isEmpty() && k.equals(Model.phoneKey(p[1]))) dup = true;
                        if (!dup) e.phones.add(new String[]{phoneLabel(ctx, c), data});
                    }
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    if (!data.isEmpty()) {
                        boolean dup = false;
                        // E-mails are compared ignoring case, and every one gets the same generic
                        // label.
                        for (String[] em : e.emails) if (em[1].equalsIgnoreCase(data)) dup = true;
                        if (!dup) e.emails.add(new String[]{S.t(R.string.s_e_mail), data});
                    }
                } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    // DATA1 holds the company and DATA4 the job title, each kept from the first
                    // row that has one.
                    if (e.company.isEmpty()) e.company = data;
                    if (e.job.isEmpty()) e.job = col(c, ContactsContract.Data.DATA4);
                } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    // A multi-line address is flattened: "1 rue X\n75000  Paris" becomes "1 rue X
                    // 75000 Paris".
                    if (e.address.isEmpty()) e.address = data.replace('\n', ' ').replaceAll("\\s+", " ").trim();
                } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime)) {
                    if (e.note.isEmpty()) e.note = data;
                } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mime)) {
                    if (e.website.isEmpty()) e.website = data;
                }
            }
        }
        // Contacts with no name, no number and no e-mail are dropped, for example one holding only
        // a note.
        List<Entry> out = new ArrayList<>();
        for (Entry e : map.values())
            if (!(e.name().isEmpty() && e.phones.isEmpty() && e.emails.isEmpty())) out.add(e);
        return out;
    }

    private static String phoneLabel(Context ctx, Cursor c) {
        // DATA2 holds the phone type; mobile, home and work get fixed labels.
        int type = c.getInt(c.getColumnIndex(ContactsContract.Data.DATA2));
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) return S.t(R.string.s_mobile);
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) return S.t(R.string.s_domicile);
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) return S.t(R.string.s_travail);
        // Any other type uses the custom label in DATA3, or a generic label when that is empty.
        String custom = col(c, ContactsContract.Data.DATA3);
        return custom.isEmpty() ? S.t(R.string.s_telephone) : custom;
    }

    /** JSONObject au format carnet Ixtedor pour un contact du téléphone. */
    static JSONObject toIxtedor(Context ctx, Entry e, boolean withPhoto) throws Exception {
        JSONObject o = new JSONObject();
        String first = e.first, last = e.last;
        // With no structured name, the display name is split at its last space: "Jean Paul Martin"
        // gives first "Jean Paul" and last "Martin". With no space, the whole string becomes the
        // first name.
        if (first.isEmpty() && last.isEmpty() && !e.display.isEmpty()) {
            int sp = e.display.lastIndexOf(' ');
            if (sp > 0) { first = e.display.substring(0, sp); last = e.display.substring(sp + 1); }
            else first = e.display;
        }
        // Each text is trimmed and then capped (100, 150, 50 or 255 chars); address and notes are
        // passed through uncapped.
        o.put("first_name", cut(first, 100));
        o.put("last_name", cut(last, 100));
        o.put("company", cut(e.company, 150));
        o.put("job_title", cut(e.job, 150));
        o.put("phone", e.phones.isEmpty() ? "" : cut(e.phones.get(0)[1], 50));
        String email = "";
        for (String[] em : e.emails) if (em[1].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { email = em[1]; break; }
        o.put("email", cut(email, 150));
        o.put("website", cut(e.website, 255));
        o.put("address", e.address);
        o.put("notes", e.note);
        // Index 0 already fills "phone", so the loop starts at 1. Phones are added first and take
        // slots from the cap of 30, leaving e-mails only what remains.
        JSONArray cf = new JSONArray();
        // Numéros et e-mails au-delà du premier : dans les champs personnalisés (30 au plus).
        for (int i = 1; i < e.phones.size() && cf.length() < 30; i++)
            cf.put(new JSONObject().put("label", e.phones.get(i)[0]).put("value", cut(e.phones.get(i)[1], 500)));
        // Every e-mail except the chosen one goes here, including ones that failed the pattern.
        for (String[] em : e.emails)
            if (!em[1].equals(email) && cf.length() < 30)
                cf.put(new JSONObject().put("label", S.t(R.string.s_e_mail)).put("value", cut(em[1], 500)));
        o.put("custom_fields", cf);
        // The thumbnail URI is used, so only the small photo is sent.
        if (withPhoto && e.photoUri != null && !e.photoUri.isEmpty()) {
            try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(e.photoUri))) {
                if (in != null) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int r;
                    while ((r = in.read(buf)) > 0 && b.size() < 2 * 1024 * 1024) b.write(buf, 0, r);
                    // NO_WRAP keeps the Base64 text on one line; an empty stream adds no "photo"
                    // key.
                    if (b.size() > 0) o.put("photo", Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP));
                }
            } catch (Exception ignored) {
                // Photo absente ou illisible : l'import continue sans photo.
            }
        }
        return o;
    }

    /**
     * Null becomes "", and trimming happens before the length cut, which counts UTF-16 chars.
     */
    private static String cut(String s, int n) {
        if (s == null) s = "";
        s = s.trim();
        return s.length() > n ? s.substring(0, n) : s;
    }

    /** Insère un contact Ixtedor dans le carnet du téléphone (compte local). */
    static void insert(Context ctx, Model.Contact c, byte[] photo) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 creates the raw contact with null account type and name, a local contact. It
        // must stay first because every data row refers back to index 0.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, c.firstName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, c.lastName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, c.name()).build());
        // The first number is stored as mobile with no label; each later one is stored as custom
        // type with its own label as the custom label.
        boolean primary = true;
        for (String[] p : c.phones()) {
            ops.add(data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p[1])
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            primary ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                    : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
                            primary ? null : p[0]).build());
            primary = false;
        }
        // All e-mails are stored with type "other".
        for (String[] e : c.emails())
            ops.add(data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, e[1])
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_OTHER).build());
        // An organization row is added only when the company or the job title is non-empty.
        if (!c.company.isEmpty() || !c.jobTitle.isEmpty())
            ops.add(data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, c.company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, c.jobTitle).build());
        if (!c.address.isEmpty())
            ops.add(data(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, c.address).build());
        if (!c.website.isEmpty())
            ops.add(data(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, c.website).build());
        // Fields that are neither phone nor e-mail are appended to the notes as "label : value"
        // lines. For example, empty notes plus field ("Code", "42") give "Code : 42", and an empty
        // label gives just the value.
        StringBuilder note = new StringBuilder(c.notes);
        for (Model.Field f : c.fields)
            if (!f.isPhone() && !f.isEmail())
                note.append(note.length() > 0 ? "\n" : "").append(f.label)
                        .append(f.label.isEmpty() ? "" : " : ").append(f.value);
        if (note.length() > 0)
            ops.add(data(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note.toString()).build());
        // The photo bytes are written as given; null or empty skips the row.
        if (photo != null && photo.length > 0)
            ops.add(data(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo).build());
        // Any failure of the batch reaches the caller as an exception.
        ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder data(String mime) {
        // The back reference fills RAW_CONTACT_ID with the id returned by operation 0 of the same
        // batch.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mime);
    }

    /** Ensemble de jetons de détection pour un ensemble de contacts. */
    static Set<String> keys(List<Entry> entries) {
        // Union of the tokens of all entries, used as the set of contacts already known.
        Set<String> s = new HashSet<>();
        for (Entry e : entries) s.addAll(e.dupKeys());
        return s;
    }

    /**
     * Returns true at the first shared token; if either set is empty the result is false.
     */
    static boolean overlaps(Set<String> a, Set<String> b) {
        for (String k : a) if (b.contains(k)) return true;
        return false;
    }
}
