/*
 * Declares a loader that emits lists of mask groups of one value type and can be cleared.
 */
package com.selbelor.lucidpix.data.repository.mask;

import com.selbelor.lucidpix.model.mask.MaskGroup;

import io.reactivex.Observable;

import java.util.List;

public interface MaskSource<T> {
  Observable<List<MaskGroup<T>>> load ();

  void clear ();
}
