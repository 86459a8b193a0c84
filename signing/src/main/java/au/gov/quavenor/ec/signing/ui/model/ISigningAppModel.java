/*
 * Declares the state of one signing session for the presenter and the client handlers. It covers
 * the request and connection strings read when calling the server, the certificate list with
 * selection by index or by object, and a default-certificate lookup that reports duplicates
 * through a checked exception.
 */
package au.gov.quavenor.ec.signing.ui.model;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.util.DuplicateCertificateException;

import java.util.List;

public interface ISigningAppModel {

	public String getCertificateRequest();
	public void setAvailableCertificates(List<CertificateDetails> certificates);
	public CertificateDetails getSelectedCertificate();
	public void setSelectedCertificate(CertificateDetails selectedCertificate);
	public String getSigningRequest();
	public String getSessionId();
	public String getDirectLink();
	public String getBaseContext();
	public String getLastCertificateAliasUsed();
	public void setSelectedCertificate(int index);
	public CertificateDetails getCertificate(int index);
	public CertificateDetails getDefaultCertificate() throws DuplicateCertificateException;
	public String getToken();
	public String getSigningName();
	public String getAbn();
	public String getAwscookie();
	public Boolean isAws();
	public String getApplicationId();
	public boolean isAngular();
}
