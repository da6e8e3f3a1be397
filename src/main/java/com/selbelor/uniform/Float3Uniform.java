package com.selbelor.uniform;

import android.renderscript.Float3;

/**
 * A three-component parameter (a colour, for example) with its range. The value is held as given,
 * not copied or clamped.
 */
public final class Float3Uniform extends Uniform<Float3> {
   public final Float3 min;
   public final Float3 max;
   public Float3 value;

   public Float3Uniform(String name, Float3 min, Float3 max, Float3 value) {
      super(name);
      this.min = min;
      this.max = max;
      this.value = value;
   }

   @Override
   public final Float3 getValue() {
      return this.value;
   }
}
