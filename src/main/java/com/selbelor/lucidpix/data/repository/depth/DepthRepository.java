package com.selbelor.lucidpix.data.repository.depth;

import android.graphics.Bitmap;

import io.reactivex.Observable;

/**
 * Depth estimation for a colour picture. DepthRepositoryImpl runs the loaded depth module; a null
 * bitmap comes back as an Observable error.
 */
public interface DepthRepository {
  Observable<Bitmap> genDepth (Bitmap bitmap);
}
