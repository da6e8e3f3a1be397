/*
 * Reads mask entries once from the Firebase Realtime Database, caches them as RemoteMaskData and
 * maps them to Mask objects through RemoteMaskMapper. load() serves the cache until clear() sets
 * stale. It then registers a single-value listener, wrapped in an Observable that is cut off by a
 * five-second timer. Only a successful read with existing data replaces the cache and resets
 * stale.
 */
package com.selbelor.lucidpix.data.repository.remotemask;

import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selbelor.lucidpix.data.repository.mask.MaskListSource;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.RemoteMaskData;
import com.selbelor.lucidpix.model.mask.mapper.RemoteMaskMapper;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Remote mask repository
 */
public final class RemoteMaskRepository implements MaskListSource<Uri> {
    private DatabaseReference database;
    /**
     * Package-private and written from the database listener. Null until the first successful
     * read.
     */
    List<RemoteMaskData> cachedMasks = null;
    boolean stale = false;

    public RemoteMaskRepository() {
        database = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Each child's key becomes the mask name, overwriting the name field of the stored value. A
     * child that fails to convert is logged and left out, so one bad entry does not drop the rest.
     */
    static List<RemoteMaskData> toMaskList(DataSnapshot dataSnapshot) {
        Timber.d("retrieveMaskDataFromDB");
        List<RemoteMaskData> maskDataArrayList = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            String name = child.getKey();
            try {
                RemoteMaskData maskData = child.getValue(RemoteMaskData.class);
                maskData.name = name;
                maskDataArrayList.add(maskData);
            } catch (Exception e) {
                Timber.e(e, "retriveMaskDataFromDB error: %s", name);
            }
        }
        return maskDataArrayList;
    }

    private void fetchMasks(ObservableEmitter<List<RemoteMaskData>> emitter) throws Exception {
        // The two constant strings never match, so the Release node is the one read.
        DatabaseReference maskDataRef = TextUtils.equals("prod", "dev") ?
                this.database.child("Development") : this.database.child("Release");

        maskDataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The missing-data path and onCancelled leave cachedMasks and stale untouched, so
                // after clear() the next load() refetches instead of serving the old cache.
                if (!dataSnapshot.exists()) {
                    Timber.e(new Exception("onDataChange dataSnapshot did not exist."));
                    emitter.onNext(new ArrayList<>());
                    emitter.onComplete();
                    return;
                }

                // The fresh list becomes the cache before it is emitted, so a later load() with no
                // clear() in between returns it without a network call.
                cachedMasks = toMaskList(dataSnapshot);
                stale = false;
                emitter.onNext(cachedMasks);
                emitter.onComplete();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.d("onCancelled: %s", databaseError.toString());
                // A cancelled read emits an empty list rather than an error, so subscribers see no
                // masks instead of a failure.
                emitter.onNext(new ArrayList<>());
                emitter.onComplete();
            }
        });
    }

    @Override
    public final Observable<List<Mask<Uri>>> load() {
        final List<RemoteMaskData> masks = cachedMasks;
        if (masks != null && !stale) {
            Timber.d("Use cache: %d", masks.size());
            return Observable.just(cachedMasks).map(RemoteMaskMapper::mapMasks);
        } else {
            Observable<List<RemoteMaskData>> source = Observable.create(this::fetchMasks);
            // the fetch is bounded by a 5 second timer
            Observable<Long> timer = Observable.timer(5, TimeUnit.SECONDS);
            // takeUntil completes the stream when the timer fires. If the read has not answered by
            // then, subscribers get completion with no list at all, unlike the empty-list fallback
            // in the frame group repository.
            Observable<List<RemoteMaskData>> limited = source.takeUntil(timer);
            return limited.map(RemoteMaskMapper::mapMasks);
        }
    }

    @Override
    public final void clear() {
        // Repeated calls do nothing until a successful read resets the flag.
        if (stale) {
            return;
        }
        stale = true;
        Timber.d("refresh");
    }
}
