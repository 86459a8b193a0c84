/*
 * Holds the state of one signing session: the request strings and server details given to the
 * constructor, plus the certificate list, the selection, the ABN and the signing name set later.
 * The constructor passes each value every session needs through ObjectUtils.checkNull. It checks
 * awscookie only when isAws is true, and applicationId only when p_isAngular is true.
 * getDefaultCertificate picks the certificate to preselect from the list given to
 * setAvailableCertificates. It filters by ABN, subject name and expiry, and refuses to choose
 * between two equal top candidates.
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
	/**
	 * isAngular stays false and applicationId stays null unless the constructor receives
	 * p_isAngular true.
	 */
	private boolean isAngular = false;
	private String applicationId;
	
	public SigningAppModel(String certificateRequest, 
			String signingRequest, 
			String sessionId,
			String directLink, 
			String baseContext,
			String lastCertificateAliasUsed, 
			String token, String awscookie, Boolean isAws,
			String p_applicationId, boolean p_isAngular) {
		System.out.println("isAws:"+isAws);
		this.certificateRequest = ObjectUtils.checkNull("certificateRequest cannot be null.", certificateRequest);
		this.signingRequest = ObjectUtils.checkNull("signingRequest cannot be null.", signingRequest);
		this.directLink = ObjectUtils.checkNull("directLink cannot be null.", directLink);
		this.baseContext = ObjectUtils.checkNull("baseContext cannot be null.", baseContext);
		this.lastCertificateAliasUsed = lastCertificateAliasUsed;
		this.sessionId = sessionId;
		this.token = ObjectUtils.checkNull("token cannot be null.", token);
		this.isAws = isAws;
		if(this.isAws){
			this.awscookie = ObjectUtils.checkNull("awscookie cannot be null.", awscookie);
		}
		if(p_isAngular){
			this.isAngular = p_isAngular;
			this.applicationId = ObjectUtils.checkNull("applicationId cannot be null.", p_applicationId);
			
		}
	}
	
	@Override
	public void setAvailableCertificates(List<CertificateDetails> availableCertificates) {
		this.availableCertificates = availableCertificates;
	}

	@Override
	public CertificateDetails getSelectedCertificate() {
		return selectedCertificate;
	}
	
	@Override
	public void setSelectedCertificate(CertificateDetails selectedCertificate) {
		this.selectedCertificate = selectedCertificate;
	}

	@Override
	public String getSigningRequest() {
		return signingRequest;
	}

	@Override
	public String getDirectLink() {
		return directLink;
	}

	@Override
	public String getCertificateRequest() {
		return certificateRequest;
	}

	@Override
	public String getBaseContext() {
		return baseContext;
	}

	@Override
	public String getLastCertificateAliasUsed() {
		return lastCertificateAliasUsed;
	}
	
	/**
	 * setAvailableCertificates must have been called first, and an index outside the list raises
	 * IndexOutOfBoundsException from List.get.
	 */
	@Override
	public void setSelectedCertificate(int index) {
		setSelectedCertificate(availableCertificates.get(index));
	}
	
	@Override
	public CertificateDetails getCertificate(int index) {
		return availableCertificates.get(index);
	}
	
	@Override
	public String getToken() {
		return token;
	}
	
	@Override
	public String getSigningName() {
		return signingName;
	}

	public void setSigningName(String signingName) {
		this.signingName = signingName;
	}

	@Override
	public String getAbn() {
		return abn;
	}

	public void setAbn(String abn) {
		this.abn = abn;
	}

	@Override
	public CertificateDetails getDefaultCertificate() throws DuplicateCertificateException {
		if ((availableCertificates != null) && (!availableCertificates.isEmpty())) {
			return findLatestCertificate();
		}
		
		return null;
	}

	/**
	 * Keeps the certificates whose ABN and subject name equal this model's abn and signingName and
	 * that have not expired. It sorts them in reverse natural order and returns the first, which
	 * is the one CertificateDetails' own ordering ranks highest. If setAbn or setSigningName was
	 * never called, equals against null is false for every certificate, so the result is null.
	 */
	private CertificateDetails findLatestCertificate() throws DuplicateCertificateException {
		List<CertificateDetails> validCertificates = new ArrayList<CertificateDetails>();
		// The date is read once, so every certificate is judged against the same instant.
		Date currentDate = new Date();
		for (CertificateDetails certificate : availableCertificates) {
			String abn = certificate.getAbn();
			String signingName = certificate.getSubjectName();
			if 
			(
				abn != null && 
				signingName != null && 
				abn.equals(getAbn()) &&
				signingName.equals(getSigningName()) &&
				!isCertificateExpired(certificate, currentDate)
			) {
				validCertificates.add(certificate);
			}
		}
		
		if (validCertificates.isEmpty()) {
			return null;
		}
		
		Collections.sort(validCertificates, Collections.reverseOrder());
		
		// The duplicate test runs after sorting, so only a tie at the top matters: with three
		// candidates where only the second and third are equal, the first is still returned.
		if (isDuplicateFound(validCertificates)) {
			throw new DuplicateCertificateException();
		}
		
		return validCertificates.get(0);
	}

	/**
	 * A certificate counts as expired only when its validTo date is strictly before currentDate;
	 * one ending at exactly currentDate is still valid.
	 */
	private boolean isCertificateExpired(CertificateDetails certificateDetails, Date currentDate) {
		Date validTo = new Date(certificateDetails.getValidToGMT());
		if (validTo.compareTo(currentDate) < 0) {
			return true;
		}
		return false;
	}

	private boolean isDuplicateFound(List<CertificateDetails> validCertificates) {
		// A list of one cannot hold a duplicate, so it returns false without calling EqualsUtil.
		if (validCertificates.size() >= 2) {
			return EqualsUtil.areEqual(validCertificates.get(0), validCertificates.get(1)); 
		}
		return false;
	}

	@Override
	public String getAwscookie() {
		return awscookie;
	}

	@Override
	public Boolean isAws() {
		return isAws;
	}
	@Override
	public String getApplicationId() {
		return applicationId;
	}

	@Override
	public boolean isAngular() {
		return isAngular;
	}

	@Override
	public String getSessionId(){
		return sessionId;
	}
}
