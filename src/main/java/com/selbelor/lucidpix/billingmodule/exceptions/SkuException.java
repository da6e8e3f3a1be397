package com.selbelor.lucidpix.billingmodule.exceptions;

import androidx.annotation.NonNull;

/**
 * <p>SkuException: A specific SKU related exception type that occurred in the
 * {@link com.android.billingclient.api.BillingClient} API. See the message {@code String} for details related to the thrown exception.
 */
public final class SkuException extends BillingException {

  /**
   * Sets only the message. errorCode keeps the inherited -999 default.
   */
  public SkuException(@NonNull String message) {
    super(message);
  }
}
