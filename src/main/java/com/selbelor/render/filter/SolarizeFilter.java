/*
 * Solarize filter with one threshold uniform spanning 0 to 1 and starting at 0.1. Each call
 * returns a new list that holds that same uniform.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class SolarizeFilter extends BaseFilter {
   private FloatUniform threshold = new FloatUniform("threshold", 0.0F, 1.0F, 0.1F);

   public SolarizeFilter() {
      super("SOLARIZE_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform thresholdUniform = this.threshold;
      list.add(thresholdUniform);
      return list;
   }
}
