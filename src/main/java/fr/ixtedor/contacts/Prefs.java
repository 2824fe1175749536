/*
 * Keeps the app's local settings in one private SharedPreferences file and exposes each one as a
 * getter and setter pair that writes with apply(). The session token is the exception. setToken
 * passes it through encrypt, which uses an AES-GCM key created on first use in the Android
 * Keystore, and token() reverses this through decrypt, so only the encrypted form is written.
 * Per-widget settings live under keys built from the widget id. Getters fall back to defaults or
 * null instead of throwing.
 */
package fr.ixtedor.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/** Préférences locales. Le token est stocké chiffré via une clé Android Keystore. */
public final class Prefs {
    /**
     * Built from the application context, so the instance holds no reference to the activity that
     * created it.
     */
    private final SharedPreferences sp;

    public static final String HOST_PROD = "contacts-host.example";
    public static final String SERVER_URL = "https://" + HOST_PROD;

    public Prefs(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences("ixtedor_contacts", Context.MODE_PRIVATE);
    }

    // --- Token (chiffré) ---
    public String token() { return decrypt(sp.getString("token_enc", null)); }
    /**
     * encrypt returns null for a null or empty token, or when encryption fails, and putString with
     * null removes the key, so in those cases the previous token is dropped rather than kept.
     */
    public void setToken(String token) { sp.edit().putString("token_enc", encrypt(token)).apply(); }
    /**
     * The token must decrypt and must also start with "pbc_"; a stored value that fails to decrypt
     * reads as null and counts as absent.
     */
    public boolean hasToken() { String t = token(); return t != null && t.startsWith("pbc_"); }
    /** Déconnexion : efface le token chiffré et la mémorisation du compte. */
    public void forgetToken() { sp.edit().remove("token_enc").remove("account").apply(); }

    // --- Préférences simples ---
    /** Option de partage proposée par défaut. */
    public static final String SHARE_PRIVATE = "private";
    public static final String SHARE_COUPLE = "couple";
    public static final String SHARE_FOYER = "foyer";

    /** Option de partage par défaut. */
    public String share() {
        String s = sp.getString("share", SHARE_PRIVATE);
        // Any stored value other than the couple or household option falls back to private, e.g. a
        // stored "xyz" yields "private".
        return (SHARE_COUPLE.equals(s) || SHARE_FOYER.equals(s)) ? s : SHARE_PRIVATE;
    }

    public void setShare(String s) { sp.edit().putString("share", s).apply(); }

    /** Options de partage proposées, parmi personnel/couple/foyer. Le personnel
     *  est toujours disponible. */
    public java.util.Set<String> shareOptions() {
        // The default set holds only the private option, so an empty store offers just that one.
        java.util.Set<String> d = new java.util.HashSet<>(); d.add(SHARE_PRIVATE);
        // Returns a fresh copy so callers can change it without altering the set held by
        // SharedPreferences.
        return new java.util.HashSet<>(sp.getStringSet("share_options", d));
    }

    public void setShareOptions(java.util.Set<String> s) {
        // Adds private to the caller's set itself, so the argument must be mutable; an
        // unmodifiable set throws here before anything is saved.
        s.add(SHARE_PRIVATE);
        sp.edit().putStringSet("share_options", new java.util.HashSet<>(s)).apply();
    }
    /** Nom du compte abonné. */
    public String accountName() { return sp.getString("account", ""); }
    /**
     * Uses the same "account" key that forgetToken removes, so logging out resets the name to the
     * empty default.
     */
    public void setAccountName(String n) { sp.edit().putString("account", n).apply(); }
    /** Tri selon le nom (true) ou le prénom (false). */
    public boolean sortByLastName() { return sp.getBoolean("sort_last", true); }
    public void setSortByLastName(boolean v) { sp.edit().putBoolean("sort_last", v).apply(); }
    public boolean showShared() { return sp.getBoolean("show_shared", true); }
    public void setShowShared(boolean v) { sp.edit().putBoolean("show_shared", v).apply(); }
    public long importGroup() { return sp.getLong("import_group", 0); }
    public void setImportGroup(long v) { sp.edit().putLong("import_group", v).apply(); }
    public boolean importPhotos() { return sp.getBoolean("import_photos", true); }
    public void setImportPhotos(boolean v) { sp.edit().putBoolean("import_photos", v).apply(); }
    /** Envoyer aussi la photo lors de l'export. Défaut : oui. */
    public boolean exportPhotos() { return sp.getBoolean("export_photos", true); }
    public void setExportPhotos(boolean v) { sp.edit().putBoolean("export_photos", v).apply(); }
    public long lastSync() { return sp.getLong("last_sync", 0); }
    public void setLastSync(long v) { sp.edit().putLong("last_sync", v).apply(); }
    /** Dernière erreur de synchro (vide par défaut). */
    public String lastSyncError() { return sp.getString("last_sync_error", ""); }
    /**
     * Null is stored as an empty string, so lastSyncError never returns null.
     */
    public void setLastSyncError(String e) { sp.edit().putString("last_sync_error", e == null ? "" : e).apply(); }

    /** Sauvegarde auto : activée par défaut. */
    public boolean backgroundSync() { return sp.getBoolean("bg_sync", true); }
    public void setBackgroundSync(boolean v) { sp.edit().putBoolean("bg_sync", v).apply(); }

    // --- Widgets ---
    public long widgetContact(int id) { return sp.getLong("w" + id + "_contact", 0); }
    /**
     * Keys combine widget id and field, e.g. id 7 gives "w7_contact", "w7_action" and "w7_round";
     * an unconfigured widget reads contact 0, action "menu" (the same value as ACTION_MENU) and
     * round true.
     */
    public String widgetAction(int id) { return sp.getString("w" + id + "_action", "menu"); }
    public boolean widgetRound(int id) { return sp.getBoolean("w" + id + "_round", true); }

    public void setWidget(int id, long contact, String action, boolean round) {
        // All three values go through one editor, so they are applied together.
        sp.edit().putLong("w" + id + "_contact", contact).putString("w" + id + "_action", action)
         .putBoolean("w" + id + "_round", round).apply();
    }

    public void forgetWidget(int id) {
        // Removes exactly the three keys that setWidget writes, so the getters return their
        // defaults afterwards.
        sp.edit().remove("w" + id + "_contact").remove("w" + id + "_action").remove("w" + id + "_round").apply();
    }

    public static final String ACTION_MENU = "menu";
    public static final String ACTION_CALL = "call";
    public static final String ACTION_CARD = "card";

    /** Le serveur local de remplacement (stubs/) se règle par la propriété système ixtedor.api.url. */
    public String apiUrl() {
        return System.getProperty("ixtedor.api.url", SERVER_URL.replaceAll("/$", "") + "/contacts/api_mobile_contacts.php");
    }

    // --- Chiffrement AES-GCM avec clé Android Keystore ---
    private static final String KEY_ALIAS = "ixtedor_contacts_secret";

    /**
     * Returns the app's AES key from the Android Keystore, creating it on the first call; later
     * calls fetch the same key by alias.
     */
    private static javax.crypto.SecretKey key() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded with load(null) before it can be queried.
        ks.load(null);
        if (!ks.containsAlias(KEY_ALIAS)) {
            javax.crypto.KeyGenerator g = javax.crypto.KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is restricted to GCM without padding and 256 bits, matching the
            // "AES/GCM/NoPadding" cipher used by encrypt and decrypt; generating it also stores it
            // under KEY_ALIAS, so later calls skip this branch.
            g.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return g.generateKey();
        }
        return ((java.security.KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
    }

    private static String encrypt(String plain) {
        // Empty input maps to null instead of being encrypted.
        if (plain == null || plain.isEmpty()) return null;
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
            // Initialising for encryption makes the cipher pick a fresh random IV, which is read
            // back here because decrypt needs it.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Stored as Base64(IV) + ":" + Base64(ciphertext with tag); Base64 output never
            // contains a colon, so the colon splits the two parts cleanly. Any exception yields
            // null.
            return android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP)
                    + ":" + android.util.Base64.encodeToString(ct, android.util.Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

    private static String decrypt(String stored) {
        // A value without a colon cannot be in the format encrypt writes and is treated as absent.
        if (stored == null || !stored.contains(":")) return null;
        try {
            // Limit 2 splits only at the first colon.
            String[] p = stored.split(":", 2);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the tag produced at encryption; an altered value
            // or a different key makes doFinal throw, which is caught and returned as null.
            c.init(javax.crypto.Cipher.DECRYPT_MODE, key(),
                    new javax.crypto.spec.GCMParameterSpec(128, android.util.Base64.decode(p[0], android.util.Base64.NO_WRAP)));
            return new String(c.doFinal(android.util.Base64.decode(p[1], android.util.Base64.NO_WRAP)),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }
}
