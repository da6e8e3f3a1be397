package com.selbelor.render.filter;

import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter a scene starts with and the fallback for a filter name the renderer does not know.
 * It takes no parameters, and MaterialTypes gives it the default material.
 */
public final class DefaultFilter extends BaseFilter {
   public DefaultFilter() {
      super("DEFAULT_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      return new ArrayList<>();
   }
}
