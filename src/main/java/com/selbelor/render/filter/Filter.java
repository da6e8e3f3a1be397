/*
 * Contract for a render filter: a name plus a readable and replaceable list of uniforms.
 */
package com.selbelor.render.filter;

import com.selbelor.uniform.Uniform;

import java.util.List;

public interface Filter {
   String getName();

   List<? extends Uniform<?>> getParameters();

   void setParameters(List<? extends Uniform<?>> parameters);
}
