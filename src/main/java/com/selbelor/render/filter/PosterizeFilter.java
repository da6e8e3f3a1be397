/*
 * Posterize filter with one colorLevels uniform that ranges from 1 to 256 and starts at 10. Each
 * call returns a fresh list around that same stored uniform.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class PosterizeFilter extends BaseFilter {
   private FloatUniform colorLevels = new FloatUniform("colorLevels", 1.0F, 256.0F, 10.0F);

   public PosterizeFilter() {
      super("POSTERIZE_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform levelsUniform = this.colorLevels;
      list.add(levelsUniform);
      return list;
   }
}
