/*
 * Vibrance filter with one uniform spanning -1.2 to 1.2 and starting at 0.3. It is listed alone,
 * in a new list on each call.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class VibranceFilter extends BaseFilter {
   FloatUniform vibrance = new FloatUniform("vibrance", -1.2F, 1.2F, 0.3F);

   public VibranceFilter() {
      super("VIBRANCE_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform vibranceUniform = this.vibrance;
      list.add(vibranceUniform);
      return list;
   }
}
