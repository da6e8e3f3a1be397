package com.selbelor.uniform;

/**
 * A named material parameter. The renderer sets it on the material by name, and the glTF asset
 * stores getValue() under the same name.
 */
public abstract class Uniform<T> {
   public final String name;

   protected Uniform(String name) {
      this.name = name;
   }

   public final String getName() {
      return this.name;
   }

   public abstract T getValue();
}
