/*
 * Repository that forwards both calls unchanged to the data source given at construction and
 * returns that source's observables as they are. Emissions, errors and threading therefore all
 * come from that source.
 */
package com.selbelor.lucidpix.data.repository.challenge;

import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.Observable;

import java.util.List;

public final class ChallengeRepositoryImpl<DG> implements ChallengeRepository<DG> {

    private final ChallengeDataSource<DG> source;

    public ChallengeRepositoryImpl(ChallengeDataSource<DG> source) {
        this.source = source;
    }

    @Override
    public Observable<List<IGalleryItem<DG>>> getItems() {
        return source.getItems();
    }

    @Override
    public Observable<IGalleryItem<DG>> getItem() {
        return source.getItem();
    }
}
