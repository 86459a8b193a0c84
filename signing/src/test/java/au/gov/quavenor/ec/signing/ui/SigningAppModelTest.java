/*
 * Tests how the model picks a default certificate. The certificate details carry only name, ABN
 * and expiry, and the model helper fixes the signing name and ABN to match against.
 */
package au.gov.quavenor.ec.signing.ui;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.gov.quavenor.ec.signing.TestCertificates;
import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.ui.model.SigningAppModel;
import au.gov.quavenor.ec.signing.util.DuplicateCertificateException;

import java.util.List;

import org.junit.jupiter.api.Test;

class SigningAppModelTest {

	private static CertificateDetails certificate(String name, String abn, long validTo) {
		CertificateDetails certificate = new CertificateDetails();
		certificate.setSubjectName(name);
		certificate.setAbn(abn);
		certificate.setValidToGMT(validTo);
		return certificate;
	}

	/**
	 * The constructor arguments are fixed; only the signing name, ABN and available certificates
	 * bear on the default.
	 */
	private static SigningAppModel model(CertificateDetails... certificates) {
		SigningAppModel model = new SigningAppModel("{}", "[]", "session", "link", "http://127.0.0.1", null, "token", null,
				false, null, false);
		model.setSigningName("Jane Citizen");
		model.setAbn("123");
		model.setAvailableCertificates(List.of(certificates));
		return model;
	}

	@Test
	void choosesTheLatestUnexpiredMatchOfAbnAndSigningName() throws Exception {
		long now = System.currentTimeMillis();
		CertificateDetails latest = certificate("Jane Citizen", "123", now + 20 * TestCertificates.DAY);
		// The 90-day entries expire later but differ in ABN or in name, and the expired entry is
		// excluded. That leaves the 20-day match to beat the 10-day one.
		SigningAppModel model = model(certificate("Jane Citizen", "123", now + 10 * TestCertificates.DAY), latest,
				certificate("Jane Citizen", "123", now - TestCertificates.DAY),
				certificate("Jane Citizen", "999", now + 90 * TestCertificates.DAY),
				certificate("John Citizen", "123", now + 90 * TestCertificates.DAY));
		assertSame(latest, model.getDefaultCertificate());

		// With only an expired match and a name mismatch, there is no default.
		assertNull(model(certificate("Jane Citizen", "123", now - TestCertificates.DAY),
				certificate("Other Name", "123", now + TestCertificates.DAY)).getDefaultCertificate());
	}

	@Test
	void aTieOfTheBestMatchesThrows() {
		long validTo = System.currentTimeMillis() + TestCertificates.DAY;
		// Two matches with the same expiry tie for best.
		SigningAppModel model = model(certificate("Jane Citizen", "123", validTo), certificate("Jane Citizen", "123", validTo));
		assertThrows(DuplicateCertificateException.class, model::getDefaultCertificate);
	}
}
