package com.selbelor.uniform;

import android.graphics.Bitmap;

/**
 * A texture parameter: the renderer uploads the bitmap and binds it to the sampler of this name.
 */
public final class BitmapUniform extends Uniform<Bitmap> {
   public final Bitmap bitmap;

   public BitmapUniform(String name, Bitmap bitmap) {
      super(name);
      this.bitmap = bitmap;
   }

   @Override
   public final Bitmap getValue() {
      return this.bitmap;
   }
}
