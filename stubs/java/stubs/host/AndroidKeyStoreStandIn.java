package stubs.host;

import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * STAND-IN for the device's Android keystore (AndroidKeyStore), which Robolectric does not have: a provider of that
 * name with a key store that keeps the device's secret keys in memory by alias, and an AES key generator that takes
 * the app's {@link KeyGenParameterSpec} (its alias and key size) and puts a real AES key, made by the JDK's own
 * generator, in that store. Each device (each test's application) starts with an empty store. It does not hold keys
 * in hardware nor ask for the user's authentication before a key is used: the fingerprint is checked by the host's
 * FingerprintManager before the app's callback runs.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private static Object sDevice;

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the device's Android keystore");
        put("KeyStore." + NAME, Keys.class.getName());
        put("KeyGenerator.AES", AesKeys.class.getName());
    }

    /** Makes the keystore part of the device; a new device starts with no keys. Calling it again changes nothing */
    public static synchronized void install() {
        if (sDevice != RuntimeEnvironment.getApplication()) {
            sDevice = RuntimeEnvironment.getApplication();
            KEYS.clear();
        }
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == AndroidKeyStoreStandIn.class) {
            return;
        }
        // one installed by another Robolectric sandbox holds that sandbox's classes
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** KeyStore.getInstance("AndroidKeyStore"): the device's keys, by alias */
    public static final class Keys extends KeyStoreSpi {
        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            // Gives a plain JDK key whose getEncoded yields the key bytes, unlike the Android
            // keystore, whose keys give null there.
            return KEYS.get(alias);
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("the stand-in keeps secret keys only");
            }
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            // The time of this call, not of the key's making, unlike the Android keystore, which
            // keeps each key's creation date.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
            // the keys live on the device: nothing to read
        }

        @Override
        public void engineLoad(final KeyStore.LoadStoreParameter param) {
            // the keys live on the device: nothing to read
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException("the Android keystore cannot be written out");
        }
    }

    /** KeyGenerator.getInstance("AES", "AndroidKeyStore"): makes an AES key and keeps it under the spec's alias */
    public static final class AesKeys extends KeyGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("the Android keystore needs a KeyGenParameterSpec");
            }
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(final SecureRandom random) {
            throw new IllegalStateException("the Android keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(final int keySize, final SecureRandom random) {
            throw new IllegalStateException("the Android keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (mSpec == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 128);
                SecretKey key = jdk.generateKey();
                // Purposes, block modes and authentication settings of the spec are ignored; the
                // Android keystore binds the key to them.
                KEYS.put(mSpec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
