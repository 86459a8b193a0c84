/*
 * Carries the parameters of one signing call: the keystore type to open, how to pick a
 * certificate, the certificate alias and password, and the items to sign. All fields are set once
 * by the constructor and are only read afterwards.
 */
package au.gov.quavenor.ec.signing.dto;

import java.util.Collection;

/**
 * A data structure to keep the request to the GEANS PKCS11 application - qualifying parameters - with some data to perform signature  
 */
public class SigningRequest {
  private String                   keystoreType;
  private String                   certificateSelection;
  private String                   certificateAlias;
  private String                   password;
  private Collection<SignableItem> signableItems;

  /**
   * Stores each argument as given with no checks, so nulls pass through and the caller's
   * collection is kept by reference, not copied.
   */
  public SigningRequest(String keystoreType, String certificateSelection, String certificateAlias, String password,
      Collection<SignableItem> signableItems) {
    this.keystoreType = keystoreType;
    this.certificateSelection = certificateSelection;
    this.certificateAlias = certificateAlias;
    this.password = password;
    this.signableItems = signableItems;
  }

  public String getKeystoreType() {
    return (this.keystoreType);
  }

  public String getCertificateSelection() {
    return (this.certificateSelection);
  }

  public String getCertificateAlias() {
    return (this.certificateAlias);
  }

  public String getPassword() {
    return (this.password);
  }

  public Collection<SignableItem> getSignableItems() {
    return (this.signableItems);
  }
}
