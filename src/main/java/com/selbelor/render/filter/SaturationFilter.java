/*
 * Saturation filter with a single uniform spanning 0 to 2 and starting at 1.5. getParameters wraps
 * the same stored uniform in a new list on each call, so changes made through it persist.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class SaturationFilter extends BaseFilter {
   private FloatUniform saturation = new FloatUniform("saturation", 0.0F, 2.0F, 1.5F);

   public SaturationFilter() {
      super("SATURATION_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform saturationUniform = this.saturation;
      list.add(saturationUniform);
      return list;
   }
}
