package au.gov.quavenor.ec.signing.dto;

import java.io.Serializable;

/**
 * An instance of an implementation of this class are used deliver a request to perform a signature on texts, to the GEANS' PKCS11 application.
 */

public class SignableItem implements Serializable {
  /**
   * ID_FIELD has the same value, "ID", as SignedItem.ID_FIELD. MANIFEST_FIELD has no counterpart
   * in SignedItem.
   */
  public static final String  ID_FIELD           = "ID";
  public static final String  TEXT_TO_SIGN_FIELD = "TEXT_TO_SIGN";
  public static final String  MANIFEST_FIELD     = "MANIFEST";

  private static final long   serialVersionUID   = -2102384862668631425L;

  /**
   * All three fields stay null until their setters are called.
   */
  private String              id;
  private String              textToSign;
  private String              manifest;

  public String getId() {
    return (this.id);
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTextToSign() {
    return (this.textToSign);
  }

  public void setTextToSign(String textToSign) {
    this.textToSign = textToSign;
  }

  public String getManifest() {
    return (manifest);
  }

  public void setManifest(String aManifest) {
    this.manifest = aManifest;
  }
}
