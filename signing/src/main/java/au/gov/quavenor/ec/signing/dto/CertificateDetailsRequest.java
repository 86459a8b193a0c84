package au.gov.quavenor.ec.signing.dto;

/**
 * An instance of an implementation of this class are used to keep the data of the request to retrieve details for certificate stored in the GEANS application.
 */
public class CertificateDetailsRequest {
  private String  keyStoreType;
  private String  password;
 
  /**
   * There are no setters, so both values are fixed once the object is built.
   */
  public CertificateDetailsRequest(String keyStoreType, String password)
  {
    this.keyStoreType = keyStoreType;
    this.password = password;
  }
  
  public String getKeyStoreType()
  {
    return(this.keyStoreType);
  }

  public String getPassword()
  {
    return(this.password);
  }
}
