package com.selbelor.lucidpix.data.repository.challenge;

import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.o;

import java.util.List;

/**
 * Backing source for ChallengeRepository, supplying both the item list and a single item.
 */
public interface ChallengeDataSource<T> {

    o<List<IGalleryItem<T>>> getItems();

    o<IGalleryItem<T>> getItem();

}
