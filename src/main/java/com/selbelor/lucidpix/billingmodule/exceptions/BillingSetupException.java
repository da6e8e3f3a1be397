package com.selbelor.lucidpix.billingmodule.exceptions;

import androidx.annotation.NonNull;

/**
 * <p>BillingSetupException: A specific setup issue occurred in the {@link com.android.billingclient.api.BillingClient} API. See the message {@code String} for
 * details related to the thrown exception.
 */
public final class BillingSetupException extends BillingException {

  /**
   * Sets only the message. errorCode keeps the inherited -999 default.
   */
  public BillingSetupException(@NonNull String message) {
    super(message);
  }
}
