/*
 * Filter with a single integer radius uniform. Each getParameters call builds a new list around
 * the same stored uniform object, so edits made to it persist between calls.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.IntegerUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class KuwaharaFilter extends BaseFilter {
   private IntegerUniform radius = new IntegerUniform("radius", 0, 10, 5);

   public KuwaharaFilter() {
      super("KUWAHARA_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      IntegerUniform radiusUniform = this.radius;
      list.add(radiusUniform);
      return list;
   }
}
