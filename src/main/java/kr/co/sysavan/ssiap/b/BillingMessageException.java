package kr.co.sysavan.ssiap.b;

/**
 * The exception in IAP billing message.
 */
public class BillingMessageException extends Exception {
  /**
   * Fixed serial version, so serialized instances stay compatible while the fields do not change.
   */
  private static final long serialVersionUID = 1L;
  
  public BillingMessageException() {}
  public BillingMessageException(String message) {
    super(message);
  }
}
