/*
 * Monochrome filter that lists intensity first and then a colour. Both are held in fields, so each
 * getParameters list wraps the same two uniform objects.
 */
package com.selbelor.render.filter;

import android.renderscript.Float3;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Float3Uniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class MonochromeFilter extends BaseFilter {
   /**
    * Each channel of the colour is bounded by 0 and 1, and the default tint is (0.6, 0.45, 0.3).
    */
   Float3Uniform filterColor = new Float3Uniform("filterColor", new Float3(0.0F, 0.0F, 0.0F), new Float3(1.0F, 1.0F, 1.0F), new Float3(0.6F, 0.45F, 0.3F));
   FloatUniform intensity = new FloatUniform("intensity", 0.0F, 1.0F, 1.0F);

   public MonochromeFilter() {
      super("MONOCHROME_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform intensityUniform = this.intensity;
      list.add(intensityUniform);
      Float3Uniform colorUniform = this.filterColor;
      list.add(colorUniform);
      return list;
   }
}
