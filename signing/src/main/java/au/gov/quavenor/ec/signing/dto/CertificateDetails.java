package au.gov.quavenor.ec.signing.dto;

import java.io.Serializable;

/**
 * A class holding details about a certificate.
 */
public class CertificateDetails implements Serializable, Comparable<CertificateDetails> {
  /**
   * Each constant below names the property of the same name in this class, in declaration order.
   */
  public static String ALIAS_FIELD = "ALIAS";
  public static String SUBJECT_NAME_FIELD = "SUBJECT_NAME";
  public static String SUBJECT_ORGANISATION_UNIT_FIELD = "SUBJECT_ORGANISATION_UNIT";
  public static String SUBJECT_ORGANISATION_FIELD = "SUBJECT_ORGANISATION";
  public static String ABN_FIELD = "ABN";
  public static String ISSUER_NAME_FIELD = "ISSUER_NAME";
  public static String ISSUER_ORGANISATION_UNIT_FIELD = "ISSUER_ORGANISATION_UNIT";
  public static String ISSUER_ORGANISATION_FIELD = "ISSUER_ORGANISATION";
  public static String VALID_FROM_GMT_FIELD = "VAILD_FROM_GMT";
  public static String VALID_TO_GMT_FIELD = "VALID_TO_GMT";
  public static String USAGE_FIELD = "USAGE";
  public static String SERIAL_FIELD = "SERIAL";

  /**
   * Changing this value stops instances serialized under the old value from being deserialized.
   */
  private static final long serialVersionUID = -5445390949970162881L;
 
  private String    alias;
 
	private String subjectName;
	private String subjectOrganisationUnit;
	private String subjectOrganisation;
  private String abn;
 		
	private String issuerName;			
	private String issuerOrganisationUnit;
	private String issuerOrganisation;
	
	/**
	 * Boxed, so both validity bounds stay null until set.
	 */
	private Long    validFromGMT;
	private Long    validToGMT;
	
  private String                        usage;  
  private String                        serial;
  
  public  String getAlias(){
    return alias;
  }
  
  public  void setAlias(String alias){
    this.alias = alias;
  }
  
  /**
   * @return the subjectName
   */
  public String getSubjectName() {
    return subjectName;
  }

  /**
   * @param subjectName
   *          the subjectName to set
   */
  public void setSubjectName(String subjectName) {
    this.subjectName = subjectName;
  }

  /**
   * @return the subjectOrganisationUnit
   */
  public String getSubjectOrganisationUnit() {
    return subjectOrganisationUnit;
  }

  /**
   * @param subjectOrganisationUnit
   *          the subjectOrganisationUnit to set
   */
  public void setSubjectOrganisationUnit(String subjectOrganisationUnit) {
    this.subjectOrganisationUnit = subjectOrganisationUnit;
  }

  /**
   * @return the subjectOrganisation
   */
  public String getSubjectOrganisation() {
    return subjectOrganisation;
  }

  /**
   * @param subjectOrganisation
   *          the subjectOrganisation to set
   */
  public void setSubjectOrganisation(String subjectOrganisation) {
    this.subjectOrganisation = subjectOrganisation;
  }

  public String getAbn(){
    return abn;
  }
  
  public  void  setAbn(String abn){
    this.abn = abn;
  }
  
  /**
   * @return the issuerName
   */
  public String getIssuerName() {
    return issuerName;
  }

  /**
   * @param issuerName
   *          the issuerName to set
   */
  public void setIssuerName(String issuerName) {
    this.issuerName = issuerName;
  }

  /**
   * @return the issuerOrganisationUnit
   */
  public String getIssuerOrganisationUnit() {
    return issuerOrganisationUnit;
  }

  /**
   * @param issuerOrganisationUnit
   *          the issuerOrganisationUnit to set
   */
  public void setIssuerOrganisationUnit(String issuerOrganisationUnit) {
    this.issuerOrganisationUnit = issuerOrganisationUnit;
  }

  /**
   * @return the issuerOrganisation
   */
  public String getIssuerOrganisation() {
    return issuerOrganisation;
  }

  /**
   * @param issuerOrganisation
   *          the issuerOrganisation to set
   */
  public void setIssuerOrganisation(String issuerOrganisation) {
    this.issuerOrganisation = issuerOrganisation;
  }

  /**
   * @return the validFromGMT
   */
  public Long getValidFromGMT() {
    return validFromGMT;
  }

  /**
   * @param validFromGMT
   *          the validFromGMT to set
   */
  public void setValidFromGMT(Long validFromGMT) {
    this.validFromGMT = validFromGMT;
  }

  /**
   * @return the validToGMT
   */
  public Long getValidToGMT() {
    return validToGMT;
  }

  /**
   * @param validToGMT
   *          the validToGMT to set
   */
  public void setValidToGMT(Long validToGMT) {
    this.validToGMT = validToGMT;
  }
  
  public String getUsage() {
    return usage;
  }
  
  public void   setUsage(String usage){
    this.usage = usage;
  }

  public String getSerial() {
    return serial;
  }
  
  public void setSerial(String serial) {
    this.serial = serial;
  }

  /**
   * If the subject name are different, certificate will be in ascending order
   * of subject name. If subject names are equal, it will be sorted by asceding
   * order of certificate expiry.
   */
  @Override
  public int compareTo(CertificateDetails o) {
    if ((this.subjectName != null) && (o != null) && (o.subjectName != null)) {
      int subjectNameCompareResult = this.subjectName.compareToIgnoreCase(o.subjectName);
      if (subjectNameCompareResult != 0) {
        return (subjectNameCompareResult);
      } else {
        // Earlier expiry sorts first: 100 against 200 gives a negative result.
        return (this.validToGMT.compareTo(o.validToGMT));
      }
    } else {
      return (0);
    }
  }
  
}
