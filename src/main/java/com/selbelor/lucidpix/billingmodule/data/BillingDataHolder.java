/*
 * Lazily creates and holds a single BillingRepository, wired to a new BillingRemoteSource, for the
 * whole process.
 */
package com.selbelor.lucidpix.billingmodule.data;

/**
 * <p>BillingDataHolder: the one BillingRepository of the process.
 */
public class BillingDataHolder {

  private static volatile BillingDataHolder instance;

  public final BillingRepository repository;

  private BillingDataHolder() {
    repository = new BillingRepository(new BillingRemoteSource());
  }

  public static BillingDataHolder getInstance() {
    // The second check inside the lock keeps two racing threads from building two repositories.
    if (instance == null) {
      synchronized (BillingDataHolder.class) {
        if (instance == null) {
          instance = new BillingDataHolder();
        }
      }
    }
    return instance;
  }
}
