/*
 * Colour lookup filter whose name carries an index, so several instances stay distinct; for
 * example, index 2 gives "LOOKUP_MAT-2". It lists an intensity uniform first, then the supplied
 * bitmap under the uniform name baseColor2.
 */
package com.selbelor.render.filter;

import android.graphics.Bitmap;

import com.selbelor.uniform.BitmapUniform;
import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class LookupFilter extends BaseFilter {
   /**
    * Ranges from 0 to 1 and starts at 1.
    */
   FloatUniform intensity = new FloatUniform("intensity", 0.0F, 1.0F, 1.0F);
   BitmapUniform lookupTexture;

   public LookupFilter(int index, Bitmap lookupBitmap) {
      super("LOOKUP_MAT-".concat(String.valueOf(index)));
      BitmapUniform textureUniform = new BitmapUniform("baseColor2", lookupBitmap);
      this.lookupTexture = textureUniform;
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform intensityUniform = this.intensity;
      list.add(intensityUniform);
      BitmapUniform textureUniform = this.lookupTexture;
      list.add(textureUniform);
      return list;
   }
}
