/*
 * Swirl filter whose radius, angle and centre uniforms live in fields. Each getParameters call
 * lists them in that order, not in declaration order.
 */
package com.selbelor.render.filter;

import android.renderscript.Float2;

import com.selbelor.uniform.Float2Uniform;
import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class SwirlFilter extends BaseFilter {
   /**
    * The angle spans 0 to 1 and starts at 0.25; the radius below also spans 0 to 1 and starts at
    * 0.5.
    */
   FloatUniform angle = new FloatUniform("angle", 0.0F, 1.0F, 0.25F);
   Float2Uniform center = new Float2Uniform("center", new Float2(0.0F, 0.0F), new Float2(1.0F, 1.0F), new Float2(0.5F, 0.5F));
   FloatUniform radius = new FloatUniform("radius", 0.0F, 1.0F, 0.5F);

   public SwirlFilter() {
      super("SWIRL_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform radiusUniform = this.radius;
      list.add(radiusUniform);
      FloatUniform angleUniform = this.angle;
      list.add(angleUniform);
      Float2Uniform centerUniform = this.center;
      list.add(centerUniform);
      return list;
   }
}
