package com.selbelor.lucidpix.billingmodule.exceptions;

import androidx.annotation.NonNull;

/**
 * <p>PurchaseException: A specific purchase related exception type that occurred in the
 * {@link com.android.billingclient.api.BillingClient} API. See the message {@code String} for details related to the thrown exception.
 */
public final class PurchaseException extends BillingException {

  /**
   * Carries only a message. errorCode stays at the parent's -999 default.
   */
  public PurchaseException(@NonNull String message) {
    super(message);
  }
}
