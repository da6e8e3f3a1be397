/*
 * Holds the depth-of-field filter's uniforms in one mutable list that starts empty.
 * createParameters builds uniforms from whichever inputs are non-null, and setParameters merges
 * them into that list by name. getParameters returns the live list itself, so callers see every
 * later merge.
 */
package com.selbelor.render.filter;

import android.graphics.Bitmap;
import android.renderscript.Float2;

import logging.core.Logger;

import com.selbelor.uniform.BitmapUniform;
import com.selbelor.uniform.Float2Uniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BokehFilter extends BaseFilter {
   private List<Uniform<?>> parameters = new ArrayList();

   public BokehFilter() {
      super("BOKEH_MAT");
   }

   private static BitmapUniform depthMapParameter(Bitmap depthMap) {
      return new BitmapUniform("depthmap", depthMap);
   }

   private static Float2Uniform clickCoordParameter(Float2 clickCoord) {
      Float2 min = new Float2(0.0F, 0.0F);
      Float2 max = new Float2(1.0F, 1.0F);
      return new Float2Uniform("clickCoord", min, max, clickCoord);
   }

   /**
    * Each null argument is left out, so passing only a click coordinate yields a one-element list;
    * a later setParameters then updates just that uniform and keeps the others.
    */
   public static List<? extends Uniform<?>> createParameters(Bitmap depthMap, Float2 textureSize, Float2 clickCoord) {
      ArrayList list = new ArrayList();
      if(depthMap != null) {
         BitmapUniform depthMapUniform = depthMapParameter(depthMap);
         list.add(depthMapUniform);
      }

      if(textureSize != null) {
         Float2Uniform textureSizeUniform = textureSizeParameter(textureSize);
         list.add(textureSizeUniform);
      }

      if(clickCoord != null) {
         Float2Uniform clickCoordUniform = clickCoordParameter(clickCoord);
         list.add(clickCoordUniform);
      }

      return list;
   }

   /**
    * The range runs from (0, 0) up to a new Float2 copied from the size, so a 1920 by 1080 texture
    * gives max (1920, 1080) and a value equal to that max.
    */
   private static Float2Uniform textureSizeParameter(Float2 textureSize) {
      Float2 min = new Float2(0.0F, 0.0F);
      Float2 max;
      if(textureSize == null) {
         max = new Float2(1.0F, 1.0F);
      } else {
         max = new Float2(textureSize.x, textureSize.y);
      }

      return new Float2Uniform("textureSize", min, max, textureSize);
   }

   // Replaces parameters with the same name and appends the new ones.
   @Override
   public final void setParameters(List<? extends Uniform<?>> newParameters) {
      String message = "setParameters: old: %d, new: %d";
      // newParameters must be non-null, since its size is read before the merge starts.
      Object[] args = new Object[]{Integer.valueOf(this.parameters.size()), Integer.valueOf(newParameters.size())};
      Logger.log(message, args);
      Iterator newIterator = newParameters.iterator();

      while(newIterator.hasNext()) {
         Uniform incoming = (Uniform)newIterator.next();
         Iterator oldIterator = this.parameters.iterator();

         while(true) {
            if(oldIterator.hasNext()) {
               Uniform existing = (Uniform)oldIterator.next();
               String existingName = existing.getName();
               String incomingName = incoming.getName();
               if(!existingName.equals(incomingName)) {
                  continue;
               }

               // Only the first entry with a matching name is removed, and the loop breaks right
               // after, so the iterator is never advanced over the changed list; a replaced
               // uniform therefore moves to the back.
               this.parameters.remove(existing);
            }

            // Also reached when nothing matched, so new names are appended; if newParameters
            // repeats a name, only the last of them is kept.
            this.parameters.add(incoming);
            break;
         }
      }

      String afterMessage = "setParameters after: old: %d, new: %d";
      Object[] afterArgs = new Object[]{Integer.valueOf(this.parameters.size()), Integer.valueOf(newParameters.size())};
      Logger.log(afterMessage, afterArgs);
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      return this.parameters;
   }
}
