/*
 * STAND-IN for the Windows certificate store ("Windows-MY"), which only Windows has. A JCA provider
 * whose KeyStore type Windows-MY reads the PKCS#12 file named by the system property
 * windows.my.store (its password in windows.my.store.password) and, as on Windows, ignores the key
 * password it is given. It signs SHA256withRSA through the JDK's own RSA provider. It is registered
 * by starting Java with -Djava.security.properties=stubs/windows-store.security.
 */
package au.gov.quavenor.ec.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class WindowsStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsStoreProvider() {
        super("WindowsStoreStub", "1.0", "Windows-MY certificate store stand-in backed by a PKCS#12 file");
        put("KeyStore.Windows-MY", MyKeyStore.class.getName());
        put("Signature.SHA256withRSA", RsaSignature.class.getName());
    }

    /** The user's store: every call is answered by the PKCS#12 file's key store. */
    public static class MyKeyStore extends KeyStoreSpi {

        private KeyStore store;
        private char[] storePassword;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            storePassword = System.getProperty("windows.my.store.password", "").toCharArray();
            store = call(() -> KeyStore.getInstance("PKCS12"));
            try (InputStream file = new FileInputStream(System.getProperty("windows.my.store"))) {
                store.load(file, storePassword);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return call(() -> store.getKey(alias, storePassword));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        /**
         * Every write throws in this stub, unlike the JDK's Windows-MY store from SunMSCAPI, whose
         * setKeyEntry and deleteEntry change the user's Windows certificate store.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only store");
        }

        private interface StoreCall<T> {
            T call() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;
        }

        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.call();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** SHA256withRSA with the store's keys, made by the JDK's RSA provider. */
    public static class RsaSignature extends SignatureSpi {

        private final Signature signature;

        public RsaSignature() throws GeneralSecurityException {
            signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign(privateKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
