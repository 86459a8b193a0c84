/*
 * Gathers the string codes shared by the signing and certificate-lookup exchanges: the two
 * operation types, the field names of a request, the allowed certificate selection and keystore
 * type values, and the error codes.
 */
package au.gov.quavenor.ec.signing.dto;

/**
 * An instance of an implementation of this class are used to keep some constants for operational codes to be sent on request from GEANS' PKCS11 application, with some data to perform signature
 */
public class TransferConstants {
  /**
   * These fields are static but not final, so they are not compile-time constants and are read at
   * run time wherever they are used.
   */
  public static String OPERATION_TYPE_SIGN                             = "SIGN";
  public static String OPERATION_TYPE_RETRIEVE_CERTIFICATE_DETAILS     = "RETRIEVE_CERTIFICATE_DETAILS";

  public static String CERTIFICATE_SELECTION_FIELD                     = "CERTIFICATE_SELECTION";
  public static String CERTIFICATE_SELECTION_VALUE_BY_ALIAS            = "BY_ALIAS";
  public static String CERTIFICATE_SELECTION_VALUE_LATEST_EXPIRY       = "LATEST_EXPIRY";

  /**
   * The field-name constants here match the properties of SigningRequest: keystore type,
   * certificate selection, certificate alias, password and signable items.
   */
  public static String KEYSTORE_TYPE_FIELD                             = "KEYSTORE_TYPE";
  public static String KEYSTORE_TYPE_VALUE_PKCS11                      = "PKCS11";
  public static String KEYSTORE_TYPE_VALUE_CAPI                        = "CAPI";

  public static String CERTIFICATE_ALIAS_FIELD                         = "CERTIFICATE_ALIAS";
  public static String PASSWORD_FIELD                                  = "PASSWORD";
  public static String SIGNABLE_ITEMS                                  = "SIGNABLE_ITEMS";

  /**
   * Most error code values equal their constant's name, but the last two values also carry an
   * ERROR_ prefix, so compare against these constants rather than building the string.
   */
  public static String ERROR_UNABLE_TO_LOAD_KEYSTORE                   = "UNABLE_TO_LOAD_KEYSTORE";
  public static String ERROR_UNABLE_TO_EXTRACT_PRIVATE_KEY             = "UNABLE_TO_EXTRACT_PRIVATE_KEY";
  public static String ERROR_UNABLE_TO_EXTRACT_CERTIFICATE             = "UNABLE_TO_EXTRACT_CERTIFICATE";
  public static String ERROR_EMPTY_KEYSTORE                            = "EMPTY_KEYSTORE";
  public static String ERROR_UNABLE_TO_SIGN                            = "UNABLE_TO_SIGN";
  public static String ERROR_SIGNABLE_TEXT_TO_MANIFEST_MISMATCH        = "ERROR_SIGNABLE_TEXT_TO_MANIFEST_MISMATCH";
  public static String ERROR_UNABLE_TO_RETRIEVE_CERTIFICATE_DETAILS    = "ERROR_UNABLE_TO_RETRIEVE_CERTIFICATE_DETAILS";
  
}
