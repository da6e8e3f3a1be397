/*
 * Pixelation filter with three float uniforms, each spanning 0 to 1 and starting at 0.1.
 * getParameters lists the width factor, then the height factor, then pixel, which differs from the
 * order of the field declarations.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class PixelationFilter extends BaseFilter {
   private FloatUniform imageHeightFactor = new FloatUniform("imageHeightFactor", 0.0F, 1.0F, 0.1F);
   private FloatUniform imageWidthFactor = new FloatUniform("imageWidthFactor", 0.0F, 1.0F, 0.1F);
   private FloatUniform pixel = new FloatUniform("pixel", 0.0F, 1.0F, 0.1F);

   public PixelationFilter() {
      super("PIXELATION_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      // A new list is built on each call, but its entries are the stored uniforms, so adjustments
      // survive between calls.
      ArrayList list = new ArrayList();
      FloatUniform widthUniform = this.imageWidthFactor;
      list.add(widthUniform);
      FloatUniform heightUniform = this.imageHeightFactor;
      list.add(heightUniform);
      FloatUniform pixelUniform = this.pixel;
      list.add(pixelUniform);
      return list;
   }
}
