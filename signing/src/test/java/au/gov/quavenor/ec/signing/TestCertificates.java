/*
 * Builds the key material and stores that the signing tests share. Three RSA key pairs with
 * self-signed certificates are made when the class loads. fill puts them under the aliases signer,
 * later and encrypt into one of two stores. One is a SoftHSM token, set up once per JVM through
 * softhsm2-util and the SunPKCS11 provider. The other is a PKCS#12 file, which the Windows store
 * provider is pointed at through system properties. manifest makes the detached CMS signatures
 * that the manifest tests use.
 */
package au.gov.quavenor.ec.signing;

import au.gov.quavenor.ec.signing.dto.SignableItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.AuthProvider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Test keys and certificates, made with BouncyCastle: a SoftHSM token and a Windows-store file
 * holding them, and CMS manifests over texts.
 */
public final class TestCertificates {

	/**
	 * The token's user PIN; the tests' sign requests send it as PASSWORD.
	 */
	public static final String PIN = "1234";
	/**
	 * Written into the ABN extension of each test certificate.
	 */
	public static final String ABN = "12345678901";
	public static final String NAME = "Jane Citizen";
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	public static final long DAY = TimeUnit.DAYS.toMillis(1);

	/** On the token and in the Windows store: signer (365 days), later (730 days), encrypt (no digital signature). */
	public static final KeyPair SIGNER_KEYS = keyPair();
	public static final X509Certificate SIGNER = certificate(SIGNER_KEYS, NAME, ABN, KeyUsage.digitalSignature, 365);
	public static final KeyPair LATER_KEYS = keyPair();
	public static final X509Certificate LATER = certificate(LATER_KEYS, NAME, ABN, KeyUsage.digitalSignature, 730);
	public static final KeyPair ENCRYPT_KEYS = keyPair();
	/**
	 * It has the same name and ABN as the others, but its key usage lacks digitalSignature, so
	 * listings leave it out.
	 */
	public static final X509Certificate ENCRYPT = certificate(ENCRYPT_KEYS, NAME, ABN, KeyUsage.keyEncipherment, 365);

	/**
	 * Null until softHsmToken succeeds. It marks the token as made and is the provider that
	 * logoutToken logs out of, so softHsmToken must run before logoutToken.
	 */
	private static AuthProvider tokenProvider;

	public static SignableItem item(String id, String text, String manifest) {
		SignableItem item = new SignableItem();
		item.setId(id);
		item.setTextToSign(text);
		item.setManifest(manifest);
		return item;
	}

	public static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// Checked exceptions become IllegalStateException, so the static fields above can call
			// this method in their initialisers.
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static X509Certificate certificate(KeyPair keys, String name, String abn, int keyUsage, int days) {
		try {
			// Self-signed: the subject is also the issuer, and the certificate is signed with its
			// own key.
			X500Name subject = new X500Name("CN=" + name + ",OU=Conveyancing,O=Example Pty Ltd,C=AU");
			long now = System.currentTimeMillis();
			// The serial is a random non-negative number of up to 64 bits. Validity runs from one
			// day before now to days after now; 365 gives a year ahead.
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
					new Date(now - DAY), new Date(now + days * DAY), subject, keys.getPublic());
			// Key usage is marked critical; keyUsage is a KeyUsage bit mask such as
			// digitalSignature.
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			// The ABN is stored as an IA5String in a non-critical extension.
			builder.addExtension(new ASN1ObjectIdentifier("1.2.36.1.333.1"), false, new DERIA5String(abn));
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A detached CMS signature over the text, Base64 encoded as a MANIFEST is. */
	public static String manifest(String text) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(SIGNER_KEYS.getPrivate()), SIGNER));
		generator.addCertificates(new JcaCertStore(java.util.List.of(SIGNER)));
		// Passing false keeps the text out of the CMS structure, which makes the signature
		// detached. The text is taken as UTF-8 bytes.
		return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(text.getBytes("UTF-8")), false).getEncoded());
	}

	/** Makes, once, the SoftHSM token that SOFTHSM2_CONF names, holding the three test entries. */
	public static synchronized void softHsmToken() throws Exception {
		// Being synchronized with this null check makes the token once per JVM, even if test
		// classes start at the same time.
		if (tokenProvider != null) {
			return;
		}
		// SOFTHSM2_CONF must be set; the tokens directory sits next to the config file.
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		Path tokens = conf.toPath().resolveSibling("tokens");
		if (Files.exists(tokens)) {
			try (var paths = Files.walk(tokens)) {
				// Reverse order visits children before their parents, so each directory is empty
				// by the time it is deleted.
				paths.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(tokens);
		// Rewrites the config so that SoftHSM keeps tokens only in the fresh directory.
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens + "\n");
		// Initialises a token in the first free slot. A non-zero exit stops setup before any
		// provider is configured.
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "signing", "--pin", PIN,
				"--so-pin", "5678").inheritIO().start();
		if (init.waitFor() != 0) {
			throw new IllegalStateException("softhsm2-util failed");
		}
		// configure returns a new SunPKCS11 instance bound to the SoftHSM library; the installed
		// provider is left as it was.
		tokenProvider = (AuthProvider) Security.getProvider("SunPKCS11").configure("--name = TestToken\nlibrary = /usr/lib/softhsm/libsofthsm2.so");
		KeyStore token = KeyStore.getInstance("PKCS11", tokenProvider);
		// Loading with the PIN logs in, and the token needs that login before keys can be written.
		token.load(null, PIN.toCharArray());
		// Token entries take no password of their own.
		fill(token, null);
	}

	/** A PKCS#11 login holds for the whole process, so a test of a wrong PIN logs out first. */
	public static void logoutToken() throws Exception {
		tokenProvider.logout();
	}

	/** Writes a PKCS#12 file with the given entries and points the Windows-store stand-in at it. */
	public static void windowsStore(Path dir, boolean withSigners) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		// The same password protects both the file and each key entry.
		char[] password = "changeit".toCharArray();
		if (withSigners) {
			fill(store, password);
		} else {
			// Without signers the store holds only encrypt, which has no digital signature usage.
			store.setKeyEntry("encrypt", ENCRYPT_KEYS.getPrivate(), password, new Certificate[] { ENCRYPT });
		}
		File file = dir.resolve("my.p12").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, password);
		}
		// The properties are set on every call, so each test points the provider at its own file.
		System.setProperty("windows.my.store", file.getPath());
		System.setProperty("windows.my.store.password", "changeit");
		// The provider is registered once per JVM; later calls only change the file.
		if (Security.getProvider("WindowsStoreStub") == null) {
			Security.addProvider(new au.gov.quavenor.ec.stubs.WindowsStoreProvider());
		}
	}

	private static void fill(KeyStore store, char[] password) throws Exception {
		// These are the aliases the tests ask for by name.
		store.setKeyEntry("signer", SIGNER_KEYS.getPrivate(), password, new Certificate[] { SIGNER });
		store.setKeyEntry("later", LATER_KEYS.getPrivate(), password, new Certificate[] { LATER });
		store.setKeyEntry("encrypt", ENCRYPT_KEYS.getPrivate(), password, new Certificate[] { ENCRYPT });
	}
}
