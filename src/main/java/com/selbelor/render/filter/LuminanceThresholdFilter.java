/*
 * Luminance threshold filter with one uniform that spans 0 to 1 and starts at 0.2. The same
 * instance is listed on every getParameters call, so changes made to it persist.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class LuminanceThresholdFilter extends BaseFilter {
   private FloatUniform threshold = new FloatUniform("threshold", 0.0F, 1.0F, 0.2F);

   public LuminanceThresholdFilter() {
      super("LUMINANCETHRSD_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform thresholdUniform = this.threshold;
      list.add(thresholdUniform);
      return list;
   }
}
