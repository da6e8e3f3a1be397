/*
 * Declares share-state calls keyed by a share token id and options, each returning a
 * Single<Boolean>, plus a Completable that clears a share cache.
 */
package com.selbelor.lucidpix.data.repository.referral;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface ShareRepository {
    Single<Boolean> updateShareState(String shareTokenId, String shareOptions);

    Single<Boolean> getShareState();

    Single<Boolean> getShareStateById(String shareTokenId);

    Single<Boolean> setShareState(String shareTokenId, String shareOptions);

    Completable clearShareCache();
}
