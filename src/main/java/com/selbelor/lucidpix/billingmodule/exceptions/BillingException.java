package com.selbelor.lucidpix.billingmodule.exceptions;

import androidx.annotation.NonNull;

/**
 * <p>BillingException: A general exception wrapper for an {@link com.android.billingclient.api.BillingClient} API call. See the message {@code String} for details
 * related to the thrown exception.
 */
public class BillingException extends Throwable {

  /**
   * Stays -999 unless a subclass assigns it. This type extends Throwable, so catching Exception
   * does not catch it.
   */
  protected int errorCode = -999;

  public BillingException(@NonNull String message) {
    super(message);
  }
}
