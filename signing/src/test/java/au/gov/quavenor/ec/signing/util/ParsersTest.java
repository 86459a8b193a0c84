/*
 * Builds a test certificate with chosen key-usage bits, an ABN extension and a subject, and checks
 * that ASN1Parser and X500PrincipalParser read them back. The second test expects
 * ASN1ParserException for input the parser cannot read.
 */
package au.gov.quavenor.ec.signing.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.gov.quavenor.ec.signing.TestCertificates;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class ParsersTest {

	@Test
	void readsKeyUsageAbnAndNamesOfACertificate() throws Exception {
		X509Certificate certificate = TestCertificates.certificate(TestCertificates.keyPair(), "Jane Citizen", "98765432109",
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.decipherOnly, 30);
		ASN1Parser parser = new ASN1Parser();

		assertEquals("digitalsignature,nonrepudiation,keyencipherment,decipheronly", parser.getKeyUsage(certificate.getExtensionValue("2.5.29.15")));
		assertEquals("98765432109", parser.getABN(certificate.getExtensionValue("1.2.36.1.333.1")));

		X500PrincipalParser subject = new X500PrincipalParser(certificate.getSubjectX500Principal());
		assertEquals("Jane Citizen", subject.getCN());
		// The organisation and unit come from TestCertificates.certificate, not from the arguments
		// passed here.
		assertEquals("Example Pty Ltd", subject.getO());
		assertEquals("Conveyancing", subject.getOU());
		// A subject with no O gives null.
		assertNull(new X500PrincipalParser(new javax.security.auth.x500.X500Principal("CN=Only")).getO());
	}

	@Test
	void rejectsValuesItCannotRead() {
		ASN1Parser parser = new ASN1Parser();
		// An INTEGER is neither a bit string nor an IA5 string.
		assertThrows(ASN1ParserException.class, () -> parser.getABN(new byte[] { 0x02, 0x01, 0x05 }));
		// A certificate without the extension gives null.
		assertThrows(ASN1ParserException.class, () -> parser.getKeyUsage(null));
	}
}
