/*
 * Device part stand-in for the tests: the "AndroidKeyStore" security provider, which Robolectric
 * lacks. Own code written from the app's calls (Prefs: KeyStore.getInstance("AndroidKeyStore"),
 * load(null), containsAlias, getEntry(alias, null), and KeyGenerator.getInstance("AES",
 * "AndroidKeyStore") initialised with a KeyGenParameterSpec). Keys are real random AES keys kept
 * in memory under their alias.
 */
package fr.ixtedor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Fournisseur "AndroidKeyStore" de remplacement : clés AES en mémoire, par alias. */
public final class FakeKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static map, shared by every Store instance and lost when the JVM
     * exits, unlike the device AndroidKeyStore, which keeps keys across app restarts.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private FakeKeyStore() {
        super(NAME, "1.0", "AndroidKeyStore de test (clés en mémoire)");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new AesGenerator(); }
        });
    }

    /** Enregistre le fournisseur une fois (le remplace s'il vient d'un autre chargeur de classes). */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == FakeKeyStore.class) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new FakeKeyStore());
    }

    /** Magasin : alias vers clé secrète, sans certificats. */
    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * The date returned is the moment of this call, not when the key was stored, unlike the
         * real AndroidKeyStore, which reports the entry's actual creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }

        /** Comme le vrai AndroidKeyStore : getEntry(alias, null) rend l'entrée sans mot de passe. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter prot) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
    }

    /** Générateur AES : alias et taille pris dans le KeyGenParameterSpec, clé rangée sous l'alias. */
    static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }

        @Override protected void engineInit(int keySize, SecureRandom r) {
            bits = keySize;
            engineInit(r);
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec attendu");
            KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
            alias = s.getKeystoreAlias();
            if (s.getKeySize() > 0) bits = s.getKeySize();
            engineInit(r);
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8];
            random.nextBytes(b);
            // Unlike the real AndroidKeyStore, whose keys are non-exportable and return null from
            // getEncoded, this is a plain SecretKeySpec whose raw bytes can be read.
            SecretKey k = new SecretKeySpec(b, "AES");
            if (alias != null) KEYS.put(alias, k);
            return k;
        }
    }
}
