/*
 * Wraps a BillingResult in a checked exception: every constructor ends in the last one, which uses
 * the result's getMessage() as the exception message and keeps the result for getError.
 */
package kr.co.sysavan.ssiap.b;

import kr.co.sysavan.ssiap.billing.BillingResult;

/**
 * The exception in and for IAP billing API.
 */
public class BillingException extends Exception {
  BillingResult error;

  public BillingException(int code, String message) {
    this(new BillingResult(code, message));
  }
  public BillingException(int code, String message, Exception cause) {
    this(new BillingResult(code, message), cause);
  }
  
  
  public BillingException(BillingResult error) {
    this(error, null);
  }
  public BillingException(BillingResult error, Exception cause) {
    super(error.getMessage(), cause);
    this.error = error;
  }
  
  public BillingResult getError() {
    return error;
  }

}
