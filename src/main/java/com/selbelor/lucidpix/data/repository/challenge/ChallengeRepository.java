/*
 * Repository contract that emits gallery items typed by DG, either as a whole list or as one item.
 */
package com.selbelor.lucidpix.data.repository.challenge;

import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.Observable;

import java.util.List;

public interface ChallengeRepository<DG> {

    Observable<List<IGalleryItem<DG>>> getItems();

    Observable<IGalleryItem<DG>> getItem();

}
