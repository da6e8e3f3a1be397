package com.selbelor.uniform;

/**
 * An integer parameter with its range. The value is not clamped to the range.
 */
public final class IntegerUniform extends Uniform<Integer> {
   public final Integer min;
   public final Integer max;
   public Integer value;

   public IntegerUniform(String name, int min, int max, int value) {
      super(name);
      this.min = min;
      this.max = max;
      this.value = value;
   }

   @Override
   public final Integer getValue() {
      return this.value;
   }
}
