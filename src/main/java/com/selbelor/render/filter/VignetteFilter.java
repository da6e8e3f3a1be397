/*
 * Vignette filter with colour, centre, end and start uniforms held in fields. getParameters lists
 * them as start, end, centre, colour, which reverses the declaration order, and reuses the same
 * objects on each call.
 */
package com.selbelor.render.filter;

import android.renderscript.Float2;
import android.renderscript.Float3;

import com.selbelor.uniform.Float2Uniform;
import com.selbelor.uniform.Float3Uniform;
import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class VignetteFilter extends BaseFilter {
   /**
    * The colour defaults to black, (0, 0, 0), with each channel bounded by 0 and 1.
    */
   Float3Uniform color = new Float3Uniform("vignetteColor", new Float3(0.0F, 0.0F, 0.0F), new Float3(1.0F, 1.0F, 1.0F), new Float3(0.0F, 0.0F, 0.0F));
   Float2Uniform center = new Float2Uniform("vignetteCenter", new Float2(0.0F, 0.0F), new Float2(1.0F, 1.0F), new Float2(0.5F, 0.5F));
   /**
    * The defaults place start at 0 and end at 0.5 on a shared 0-to-1 scale.
    */
   FloatUniform end = new FloatUniform("vignetteEnd", 0.0F, 1.0F, 0.5F);
   FloatUniform start = new FloatUniform("vignetteStart", 0.0F, 1.0F, 0.0F);

   public VignetteFilter() {
      super("VIGNETTE_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform startUniform = this.start;
      list.add(startUniform);
      FloatUniform endUniform = this.end;
      list.add(endUniform);
      Float2Uniform centerUniform = this.center;
      list.add(centerUniform);
      Float3Uniform colorUniform = this.color;
      list.add(colorUniform);
      return list;
   }
}
