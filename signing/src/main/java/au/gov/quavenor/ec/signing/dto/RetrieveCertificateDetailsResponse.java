package au.gov.quavenor.ec.signing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An instance of an implementation of this class are used to keep the response from the GEANS application - the details of certificates available stored in the GEANS application.
 */

public class RetrieveCertificateDetailsResponse implements Serializable {
  /**
   * RESULT_VALUE_SUCCESS and RESULT_VALUE_FAILURE match the Result constant names, so
   * Result.valueOf("SUCCESS") gives Result.SUCCESS.
   */
  public static final String    RESULT_FIELD              = "RESULT";
  public static final String    RESULT_VALUE_SUCCESS      = "SUCCESS";
  public static final String    RESULT_VALUE_FAILURE      = "FAILURE";
  public static final String    CERTIFICATE_DETAILS_FIELD = "CERTIFICATE_DETAILS";
  public static final String    ERRORS_FIELD              = "ERRORS";      
  
  public enum Result {
    SUCCESS, FAILURE
  };

  private static final long        serialVersionUID = 8129612960762068493L;

  /**
   * Null until setResult is called.
   */
  private Result                   result;
  /**
   * Both collections start empty rather than null. The getters return the held collection itself,
   * so adding to it changes this response. A setter given null leaves the field null.
   */
  private Collection<CertificateDetails>  certificateDetails  = new ArrayList<CertificateDetails>();
  private Collection<SigningError> errors           = new ArrayList<SigningError>();

  public Result getResult() {
    return (this.result);
  }

  public void setResult(Result result) {
    this.result = result;
  }

  /**
   * @return the certificateDetails
   */
  public Collection<CertificateDetails> getCertificateDetails() {
    return certificateDetails;
  }

  /**
   * @param certificateDetails
   *          the certificateDetails to set
   */
  public void setCertificateDetails(Collection<CertificateDetails> certificateDetails) {
    this.certificateDetails = certificateDetails;
  }

  public void setErrors(Collection<SigningError> errors) {
    this.errors = errors;
  }

  public Collection<SigningError> getErrors() {
    return (this.errors);
  }

}
