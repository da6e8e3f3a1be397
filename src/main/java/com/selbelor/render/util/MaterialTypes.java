/*
 * Turns a filter instance into an integer material type by checking its concrete class. A filter
 * that matches none of them logs its name and gets 1, the same code as LucidFilter, so callers
 * cannot tell the two apart.
 */
package com.selbelor.render.util;

import logging.core.Logger;

import com.selbelor.render.filter.BokehFilter;
import com.selbelor.render.filter.Filter;
import com.selbelor.render.filter.KuwaharaFilter;
import com.selbelor.render.filter.LookupFilter;
import com.selbelor.render.filter.LucidFilter;
import com.selbelor.render.filter.LuminanceThresholdFilter;
import com.selbelor.render.filter.MonochromeFilter;
import com.selbelor.render.filter.PixelationFilter;
import com.selbelor.render.filter.PosterizeFilter;
import com.selbelor.render.filter.SaturationFilter;
import com.selbelor.render.filter.SolarizeFilter;
import com.selbelor.render.filter.SwirlFilter;
import com.selbelor.render.filter.VibranceFilter;
import com.selbelor.render.filter.VignetteFilter;
import com.selbelor.render.filter.WhiteBalanceFilter;
import com.selbelor.render.filter.ZoomBlurFilter;

public final class MaterialTypes {
   /**
    * Every class tested is final, so at most one check can match and the order of the chain does
    * not change the result; for example, a SolarizeFilter gives 5, and a LookupFilter gives 3
    * whatever its index.
    */
   public static int mapMaterialType(Filter filter) {
      int type;
      if(filter instanceof SolarizeFilter) {
         type = 5;
      } else if(filter instanceof MonochromeFilter) {
         type = 4;
      } else if(filter instanceof ZoomBlurFilter) {
         type = 7;
      } else if(filter instanceof WhiteBalanceFilter) {
         type = 6;
      } else if(filter instanceof VibranceFilter) {
         type = 8;
      } else if(filter instanceof VignetteFilter) {
         type = 9;
      } else if(filter instanceof SwirlFilter) {
         type = 10;
      } else if(filter instanceof SaturationFilter) {
         type = 11;
      } else if(filter instanceof PosterizeFilter) {
         type = 12;
      } else if(filter instanceof PixelationFilter) {
         type = 13;
      } else if(filter instanceof LuminanceThresholdFilter) {
         type = 14;
      } else if(filter instanceof KuwaharaFilter) {
         type = 15;
      } else if(filter instanceof LookupFilter) {
         type = 3;
      } else if(filter instanceof BokehFilter) {
         type = 16;
      } else if(filter instanceof LucidFilter) {
         type = 1;
      } else {
         // filter must be non-null, because null fails every instanceof test and would reach this
         // call.
         String name = filter.getName();
         Logger.log("mapMaterialType failed: %s", name);
         type = 1;
      }

      return type;
   }
}
