/*
 * Shared base for filters. It stores the name a subclass passes in and supplies a setParameters
 * that only logs a message, for filters whose parameters are fixed.
 */
package com.selbelor.render.filter;

import logging.core.Logger;

import com.selbelor.uniform.Uniform;

import java.util.List;

public abstract class BaseFilter implements Filter {
   protected String name;

   public BaseFilter(String name) {
      this.name = name;
   }

   @Override
   public final String getName() {
      return this.name;
   }

   @Override
   public void setParameters(List<? extends Uniform<?>> parameters) {
      String message = "setParameters in BaseFilter done nothing";
      Object[] args = new Object[0];
      Logger.log(message, args);
   }
}
