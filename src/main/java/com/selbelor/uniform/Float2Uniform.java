package com.selbelor.uniform;

import android.renderscript.Float2;

/**
 * A two-component parameter with its range. The value is held as given, not copied or clamped.
 */
public final class Float2Uniform extends Uniform<Float2> {
   public final Float2 min;
   public final Float2 max;
   public Float2 value;

   public Float2Uniform(String name, Float2 min, Float2 max, Float2 value) {
      super(name);
      this.min = min;
      this.max = max;
      this.value = value;
   }

   @Override
   public final Float2 getValue() {
      return this.value;
   }
}
