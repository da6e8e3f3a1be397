package com.selbelor.lucidpix.data.repository.photo;

import com.selbelor.lucidpix.model.photo.IPhoto;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

/**
 * The saved 3D photos.
 */
public interface PhotoRepository {

    /**
     * Every saved photo, newest first, defective ones included.
     */
    Observable<List<IPhoto>> getPhotos();

    /**
     * The saved photos that have both a colour and a depth image, newest first.
     */
    Observable<List<IPhoto>> queryPhotos();

    /**
     * The newest saved photo; a photo with timestamp 0 and no paths when there is none.
     */
    Single<IPhoto> getLatestPhoto();
}
