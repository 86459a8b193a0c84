package au.gov.quavenor.ec.signing.dto;

import java.io.Serializable;

/**
 * One error of a signing or certificate details response: its TransferConstants code, a
 * description and the stack trace.
 */
public class SigningError implements Serializable {
  public static final String  CODE_FIELD        = "CODE";
  public static final String  DESCRIPTION_FIELD = "DESCRIPTION";
  public static final String  STACKTRACE_FIELD  = "STACKTRACE";

  private static final long   serialVersionUID  = 1L;

  private final String        code;
  private final String        description;
  private final String        stackTrace;

  public SigningError(String code, String description, String stackTrace) {
    this.code = code;
    this.description = description;
    this.stackTrace = stackTrace;
  }

  public String getCode() {
    return (this.code);
  }

  public String getDescription() {
    return (this.description);
  }

  public String getStackTrace() {
    return (this.stackTrace);
  }
}
