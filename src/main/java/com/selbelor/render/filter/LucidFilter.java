/*
 * Filter with no uniforms. getParameters returns a new empty list on each call, and setParameters
 * falls back to the base version, which only logs.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class LucidFilter extends BaseFilter {
   public LucidFilter() {
      super("LUCID_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      return new ArrayList();
   }
}
