/*
 * Static predicates comparing an int type code with 2 and with 4.
 */
package com.selbelor.lucidpix.model.mask.util;

public final class MaskTypeChecks {
  public static boolean isTypeTwo(int type) {
    return type == 2;
  }

  public static boolean isTypeFour(int type){
    return 4 == type;
  }
}
