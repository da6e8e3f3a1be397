/*
 * Lazily creates one process-wide SharedInstance with double-checked locking; the volatile field
 * makes the fully built object visible to other threads.
 */
package com.selbelor.lucidpix.core;

public class SharedInstance {

  private static volatile SharedInstance instance = null;

  private SharedInstance() {
  }

  public static SharedInstance getInstance() {
    if (instance == null) {
      synchronized (SharedInstance.class) {
        if (instance == null) {
          instance = new SharedInstance();
        }
      }
    }
    return instance;
  }
}
