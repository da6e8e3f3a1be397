/*
 * White balance filter that stores temperature on a 0 to 10000 scale and hands out a converted
 * copy of it. getParameters lists the converted temperature, then tint, then the colour filter;
 * tint and the colour filter are the stored objects themselves.
 */
package com.selbelor.render.filter;

import android.renderscript.Float3;

import com.selbelor.uniform.Float3Uniform;
import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.ArrayList;
import java.util.List;

public final class WhiteBalanceFilter extends BaseFilter {
   Float3Uniform colorFilter = new Float3Uniform("colorFilter", new Float3(0.0F, 0.0F, 0.0F), new Float3(1.0F, 1.0F, 1.0F), new Float3(0.93F, 0.54F, 0.0F));
   /**
    * Starts at 3000 within 0 to 10000; getParameters never converts this stored value in place.
    */
   FloatUniform temperature = new FloatUniform("temperature", 0.0F, 10000.0F, 3000.0F);
   FloatUniform tint = new FloatUniform("tint", 0.0F, 1.0F, 0.0F);

   public WhiteBalanceFilter() {
      super("WHITEBALANCE_MAT");
   }

   @Override
   public final List<? extends Uniform<?>> getParameters() {
      ArrayList list = new ArrayList();
      FloatUniform temperatureUniform = new FloatUniform(this.temperature.name, this.temperature.min, this.temperature.max, this.temperature.value);
      // A copy is converted and listed, so the stored temperature stays in kelvin.
      float current = temperatureUniform.value.floatValue();
      // Converts the temperature relative to 5000 with different scales below and above it.
      if((double)current < 5000.0D) {
         FloatUniform lowUniform = temperatureUniform;
         double offset = (double)lowUniform.value.floatValue() - 5000.0D;
         // Below 5000 the scale is 0.0004: the default 3000 gives (3000 - 5000) * 0.0004 = -0.8,
         // and 0 gives -2.0.
         double scaled = offset * 4.0E-4D;
         Float converted = (float)scaled;
         lowUniform.value = converted;
      } else {
         FloatUniform highUniform = temperatureUniform;
         double offset = (double)highUniform.value.floatValue() - 5000.0D;
         // From 5000 up the scale is 0.00006: 5000 gives 0, 8000 gives 0.18, and the maximum 10000
         // gives 0.3.
         double scaled = offset * 6.0E-5D;
         Float converted = (float)scaled;
         highUniform.value = converted;
      }

      FloatUniform resultTemperature = temperatureUniform;
      list.add(resultTemperature);
      FloatUniform tintUniform = this.tint;
      list.add(tintUniform);
      Float3Uniform colorUniform = this.colorFilter;
      list.add(colorUniform);
      return list;
   }
}
