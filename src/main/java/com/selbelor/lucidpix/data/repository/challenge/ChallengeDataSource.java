/*
 * Contract for a source that emits gallery items of type T, either as a list or singly.
 */
package com.selbelor.lucidpix.data.repository.challenge;

import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.Observable;

import java.util.List;

public interface ChallengeDataSource<T> {

    Observable<List<IGalleryItem<T>>> getItems();

    Observable<IGalleryItem<T>> getItem();

}
