package com.selbelor.uniform;

/**
 * A float parameter with its range. The value is not clamped to the range.
 */
public final class FloatUniform extends Uniform<Float> {
   public final Float min;
   public final Float max;
   public Float value;

   public FloatUniform(String name, float min, float max, float value) {
      super(name);
      this.min = min;
      this.max = max;
      this.value = value;
   }

   @Override
   public final Float getValue() {
      return this.value;
   }
}
