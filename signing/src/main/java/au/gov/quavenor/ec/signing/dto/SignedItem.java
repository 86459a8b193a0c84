package au.gov.quavenor.ec.signing.dto;

import java.io.Serializable;

/**
 * A class to keep the response from the GEANS' PKCS11 application - the signed data (if any data to be signed) as well as some basic parameters - id of the request subject, a manifest.  
 */
public class SignedItem implements Serializable {
  /**
   * Only id and signedText have name constants. textToSign and manifest have none.
   */
  public static final String  ID_FIELD          = "ID";
  public static final String  SIGNED_TEXT_FIELD = "SIGNED_TEXT";

  private static final long   serialVersionUID  = 3741321805710578085L;

  private String              id;
  private String              signedText;
  /**
   * Carries the input text back next to its signature. All fields stay null until set.
   */
  private String              textToSign;
  private String              manifest;

  public String getId() {
    return (this.id);
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSignedText() {
    return (this.signedText);
  }

  public void setSignedText(String signedText) {
    this.signedText = signedText;
  }

  public String getTextToSign() {
    return (textToSign);
  }

  public void setTextToSign(String aTextToSign) {
    this.textToSign = aTextToSign;
  }

  public String getManifest() {
    return (manifest);
  }

  public void setManifest(String aManifest) {
    this.manifest = aManifest;
  }
}
