/*
 * Declares the mask operations: loading and grouping masks, fetching one by name, downloading a
 * remote mask with progress, listing newer uploads, clearing sources and exposing the storage
 * directory.
 */
package com.selbelor.lucidpix.data.repository.mask;

import android.net.Uri;

import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

public interface MaskRepository {
  Observable<List<? extends Mask<?>>> loadMasks ();

  Observable<List<? extends MaskGroup<?>>> getMaskGroups ();

  Observable<Integer> downloadMask (Mask<?> maskInfo);

  Observable<Mask<?>> getMask (String maskName);

  Observable<List<Mask<Uri>>> getUriMasks ();

  void clear ();

  File getDir ();




}
