/*
 * Holds the outcome of one signing call: a result flag, a certificate chain string, the signed
 * items and any errors, each read and replaced through a getter and setter. The string constants
 * name these fields and the two result values.
 */
package au.gov.quavenor.ec.signing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An instance of an implementation of this class are used to keep the response from the GEANS' PKCS11 application - signed data 
 */
public class SigningResponse implements Serializable {
  /**
   * RESULT_VALUE_SUCCESS and RESULT_VALUE_FAILURE spell the same words as the SigningResult
   * constants, so SigningResult.valueOf on either string gives the matching enum value.
   */
  public static final String    RESULT_FIELD            = "RESULT";
  public static final String    RESULT_VALUE_SUCCESS    = "SUCCESS";
  public static final String    RESULT_VALUE_FAILURE    = "FAILURE";
  public static final String    CERTIFICATE_CHAIN_FIELD = "CERTIFICATE_CHAIN";
  public static final String    SIGNED_ITEMS_FIELD      = "SIGNED_ITEMS";
  public static final String    ERRORS_FIELD            = "ERRORS";

  public enum SigningResult {
    SUCCESS, FAILURE
  };

  private static final long     serialVersionUID  = 9168424319170640696L;

  /**
   * Stays null until setSigningResult is called; there is no default result.
   */
  private SigningResult         signingResult;
  private String                certificateChain;
  /**
   * Both collections start as empty lists, so a new response returns an empty collection, not
   * null, unless a setter is later given null.
   */
  private Collection<SignedItem>  signedItems        = new ArrayList<SignedItem>();
  private Collection<SigningError> errors            = new ArrayList<SigningError>();

  public SigningResult getSigningResult() {
    return (this.signingResult);
  }

  public void setSigningResult(SigningResult signingResult) {
    this.signingResult = signingResult;
  }

  public String getCertificateChain() {
    return (this.certificateChain);
  }

  public void setCertificateChain(String certificateChain) {
    this.certificateChain = certificateChain;
  }

  public Collection<SignedItem> getSignedItems() {
    return (this.signedItems);
  }

  /**
   * Keeps the passed collection by reference, so later changes to it show through getSignedItems.
   */
  public void setSignedItems(Collection<SignedItem> signedItems) {
    this.signedItems = signedItems;
  }

  public void setErrors(Collection<SigningError> errors) {
    this.errors = errors;
  }

  public Collection<SigningError> getErrors() {
    return (this.errors);
  }

}
