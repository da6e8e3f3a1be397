/*
 * Declares a loader that emits lists of masks of one value type and can be cleared.
 */
package com.selbelor.lucidpix.data.repository.mask;

import com.selbelor.lucidpix.model.mask.Mask;

import io.reactivex.Observable;

import java.util.List;

public interface MaskListSource<T> {
  Observable<List<Mask<T>>> load ();

  void clear ();
}
