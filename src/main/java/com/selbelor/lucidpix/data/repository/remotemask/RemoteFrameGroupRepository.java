/*
 * Fetches frame groups from the Firestore collection frame_group and caches the raw
 * RemoteFrameGroup list. It maps that list to MaskGroup objects through RemoteGroupMapper. load()
 * serves the cache until clear() sets stale, then wraps a one-shot query in an Observable bounded
 * by a five-second timeout. The query callback replaces the cache and resets stale only on a
 * successful, non-null result.
 */
package com.selbelor.lucidpix.data.repository.remotemask;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.selbelor.lucidpix.data.repository.mask.MaskSource;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.model.mask.RemoteFrameGroup;
import com.selbelor.lucidpix.model.mask.mapper.RemoteGroupMapper;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Remote frame group repository
 */
public final class RemoteFrameGroupRepository implements MaskSource<Uri> {

    private FirebaseFirestore firestore;
    private CollectionReference groupsCollection;

    /**
     * Package-private and written from the query callback. Null means no successful fetch has
     * happened yet.
     */
    List<RemoteFrameGroup> cachedGroups = null;
    boolean stale = false;

    public RemoteFrameGroupRepository() {
        firestore = FirebaseFirestore.getInstance();
        groupsCollection = firestore.collection("frame_group");
    }

    /**
     * Every branch of the callback emits one list and then completes. The timeout in load()
     * therefore matters only when the query itself is slow.
     */
    private void fetchGroups(ObservableEmitter<List<RemoteFrameGroup>> emitter)
            throws Exception {

        groupsCollection.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot result = task.getResult();
                    if (result == null) {
                        Timber.d("Group fetch null result");
                        emitter.onNext(new ArrayList<>());
                        emitter.onComplete();
                    } else {
                        List<RemoteFrameGroup> list = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : result) {
                            Timber.d("Group fetch onComplete: %s", doc.getId());
                            // Each document becomes a group keyed by its document id and carrying
                            // its full field map.
                            list.add(new RemoteFrameGroup(doc.getId(), doc.getData()));
                        }
                        cachedGroups = list;
                        stale = false;
                        emitter.onNext(list);
                        emitter.onComplete();
                    }
                } else {
                    // On failure an empty list is emitted instead of an error, and the old cache
                    // and stale flag are left as they were.
                    Timber.d(task.getException(), "Group fetch error");
                    emitter.onNext(new ArrayList<>());
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public final Observable<List<MaskGroup<Uri>>> load() {
        final List<RemoteFrameGroup> groups = cachedGroups;
        if (groups != null && !stale) {
            Timber.d("Use cache: %d", groups.size());
            return Observable.just(cachedGroups)
                    .map(RemoteGroupMapper::mapGroups);
        } else {
            // If no list arrives within five seconds, timeout switches to a single empty list, so
            // subscribers get an empty result rather than a timeout error.
            return Observable
                    .create(this::fetchGroups)
                    .timeout(5, TimeUnit.SECONDS, Observable.just(new ArrayList<>()))
                    .map(RemoteGroupMapper::mapGroups);
        }
    }

    @Override
    public final void clear() {
        // Only flags the cache. load() then refetches, and a successful fetch replaces the list.
        if (stale) {
            return;
        }
        stale = true;
        Timber.d("refresh");
    }
}
