/*
 * Read-only contract for a named label carrying a value of type T.
 */
package com.selbelor.lucidpix.ui.experience.label.convert.label;

public interface Label<T> {

    String getName();

    T getValue();

}
