/*
 * Zoom blur filter with a blur size uniform from 0 to 1 that starts at 1, and a centre uniform
 * that defaults to (0.5, 0.5). Both are stored fields, listed size first on each call.
 */
package com.selbelor.render.filter;

import android.renderscript.Float2;

import com.selbelor.uniform.Float2Uniform;
import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class ZoomBlurFilter extends BaseFilter {
   FloatUniform blurSize = new FloatUniform("blurSize", 0.0F, 1.0F, 1.0F);
   Float2Uniform center = new Float2Uniform("blurCenter", new Float2(0.0F, 0.0F), new Float2(1.0F, 1.0F), new Float2(0.5F, 0.5F));

   public ZoomBlurFilter() {
      super("ZOOMBLUR_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform blurSizeUniform = this.blurSize;
      list.add(blurSizeUniform);
      Float2Uniform centerUniform = this.center;
      list.add(centerUniform);
      return list;
   }
}
