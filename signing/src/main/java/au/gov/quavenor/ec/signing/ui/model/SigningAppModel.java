/*
 * Holds one signing session's inputs and its local certificates, and picks a default certificate.
 * The constructor rejects nulls for the required strings through ObjectUtils.checkNull. It checks
 * and stores awscookie only when isAws is true, and applicationId only when isAngular is true.
 * getDefaultCertificate keeps the unexpired certificates whose ABN and subject name equal the
 * values set through setAbn and setSigningName, then ranks them.
 */
package au.gov.quavenor.ec.signing.ui.model;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.util.DuplicateCertificateException;
import au.gov.quavenor.ec.signing.util.EqualsUtil;
import au.gov.quavenor.ec.signing.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SigningAppModel implements ISigningAppModel {

	/**
	 * Null until setAvailableCertificates is called; the index-based methods read positions in
	 * this list in the order the caller supplied.
	 */
	private List<CertificateDetails> availableCertificates;
	private CertificateDetails selectedCertificate;
	
	private String certificateRequest;
	private String signingRequest;
	private String directLink;
	private String baseContext;
	private String lastCertificateAliasUsed;
	private String awscookie;
	private String sessionId;
	private String token;
	private String signingName;
	private String abn;
	private Boolean isAws;
	private boolean isAngular=false;
        private String applicationId;
	
	public SigningAppModel(String certificateRequest, String signingRequest, String sessionId, String directLink, 
			String baseContext, String lastCertificateAliasUsed, String token, String awscookie, Boolean isAws, String applicationId, boolean isAngular) {
		System.out.println("isAws:" + isAws);
		this.certificateRequest = ObjectUtils.checkNull("certificateRequest cannot be null.", certificateRequest);
		this.signingRequest = ObjectUtils.checkNull("signingRequest cannot be null.", signingRequest);
		this.directLink = ObjectUtils.checkNull("directLink cannot be null.", directLink);
		this.baseContext = ObjectUtils.checkNull("baseContext cannot be null.", baseContext);
		this.lastCertificateAliasUsed = lastCertificateAliasUsed;
		this.sessionId = sessionId;
		this.token = ObjectUtils.checkNull("token cannot be null.", token);
		this.isAws = isAws;
		// When isAws is false, awscookie stays null whatever was passed.
		if (isAws) {
			this.awscookie = ObjectUtils.checkNull("awscookie cannot be null.", awscookie);
		} 
                // When isAngular is false, isAngular keeps its default false and applicationId
                // stays null, whatever argument was given.
                if(isAngular){
                    this.isAngular=isAngular;
                    this.applicationId=ObjectUtils.checkNull("applicationId cannot be null.",applicationId);
                }
	}
	
	public void setAvailableCertificates(List<CertificateDetails> availableCertificates) {
		this.availableCertificates = availableCertificates;
	}

	public CertificateDetails getSelectedCertificate() {
		return selectedCertificate;
	}

	public void setSelectedCertificate(CertificateDetails selectedCertificate) {
		this.selectedCertificate = selectedCertificate;
	}

	public String getSigningRequest() {
		return signingRequest;
	}

	public String getDirectLink() {
		return directLink;
	}

	public String getCertificateRequest() {
		return certificateRequest;
	}

	public String getBaseContext() {
		return baseContext;
	}

	public String getLastCertificateAliasUsed() {
		return lastCertificateAliasUsed;
	}

	/**
	 * An index outside the list throws IndexOutOfBoundsException from List.get before anything is
	 * stored.
	 */
	public void setSelectedCertificate(int index) {
		setSelectedCertificate(availableCertificates.get(index));
	}

	public CertificateDetails getCertificate(int index) {
		return availableCertificates.get(index);
	}
	
	public String getToken() {
		return token;
	}

	public String getSigningName() {
		return signingName;
	}

	public void setSigningName(String signingName) {
		this.signingName = signingName;
	}

	public String getAbn() {
		return abn;
	}

	public void setAbn(String abn) {
		this.abn = abn;
	}

	public CertificateDetails getDefaultCertificate() throws DuplicateCertificateException{
		if (availableCertificates == null || availableCertificates.isEmpty()) {
			return null;
		}
		
		return findLatestCertificate();
	}

	private CertificateDetails findLatestCertificate() throws DuplicateCertificateException  {
		List<CertificateDetails> validCertificates = new ArrayList<CertificateDetails>();
		
		Date currentDate = new Date();
		for (CertificateDetails certificate : availableCertificates) {
			String abn = certificate.getAbn();
			String signingName = certificate.getSubjectName();
			// Both values must be non-null and equal the model's own exactly; String.equals
			// against a null model value is false, so nothing matches until setAbn and
			// setSigningName have run.
			if (abn != null && signingName != null && abn.equals(getAbn())
					&& signingName.equals(getSigningName())) {
				if (!isCertificateExpired(certificate, currentDate)) {
					validCertificates.add(certificate);
				}
			}
		}
		
		if (validCertificates.isEmpty()) {
			return null;
		}
		
		// Reverse natural order puts the certificate that CertificateDetails' compareTo ranks
		// highest at index 0.
		Collections.sort(validCertificates, Collections.reverseOrder());
		// Only the top two are compared: if EqualsUtil finds them equal, no single default is
		// chosen. Example: sorted A, A2, B with A equal to A2 throws; sorted A, B, B2 returns A.
		if (isDuplicateFound(validCertificates)) {
			throw new DuplicateCertificateException();
		}
		return validCertificates.get(0);
	}

	private boolean isCertificateExpired(CertificateDetails certificateDetails, Date currentDate) {
		// ABN & Signing Name match, now check if certificate expired
		Date validTo = new Date(certificateDetails.getValidToGMT().longValue());
		if (validTo.compareTo(currentDate) < 0) {
			return true;
		}
		return false;
	}
	
	private boolean isDuplicateFound(List<CertificateDetails> validCertificates) {
		
		if (validCertificates.size() >= 2) {
			return EqualsUtil.areEqual(validCertificates.get(0), validCertificates.get(1));
		}
		
		return false;
	}

	public String getAwscookie() {
		return awscookie;
	}

	public Boolean isAws() {
		return isAws;
	}

    /**
     * @return the applicationId
     */
    public String getApplicationId() {
        return applicationId;
    }

    public boolean isAngular() {
        return isAngular;
    }

    public String getSessionId() {
        return sessionId;
    }
        
}
