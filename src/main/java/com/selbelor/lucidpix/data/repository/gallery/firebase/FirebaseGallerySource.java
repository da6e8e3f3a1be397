/*
 * Reads gallery posts from Cloud Firestore in pages of 24, newest timestamp first, and maps them
 * to gallery items. The constructor runs a first-page query only to record its last document.
 * getItems fetches the first page again, and getNextItems continues after lastDocument; each
 * successful non-empty query moves lastDocument forward. Every fetch turns an error, a null result
 * or a wait over 2 seconds into an empty list rather than an error. Follow details are not
 * supported and always fail.
 */
package com.selbelor.lucidpix.data.repository.gallery.firebase;

import android.text.TextUtils;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import timber.log.Timber;
import com.selbelor.lucidpix.data.repository.gallery.GallerySource;
import com.selbelor.lucidpix.model.gallery.AnalyticsEvent;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.gallery.IFollowable;
import com.selbelor.lucidpix.model.gallery.mapper.GalleryItemMapper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Repository class that handles a remote firebase source of contents.
 */
public final class FirebaseGallerySource implements GallerySource<String> {

  /**
   * The two literals differ, so this is always false; isDevelopment is therefore always true and
   * rootDoc always sits in the Production collection.
   */
  private static final boolean isProduction = TextUtils.equals("prod", "dev");
  private FirebaseFirestore firestore;
  private DocumentReference rootDoc;
  private boolean isDevelopment;
  /**
   * Last document of the most recent non-empty page, used as the cursor for the next page; it
   * stays null until some query returns at least one document.
   */
  private DocumentSnapshot lastDocument;

  public FirebaseGallerySource() {
    isDevelopment = !isProduction;
    firestore = FirebaseFirestore.getInstance();
    if (isProduction) {
      rootDoc = firestore.collection("Development").document("feeds");
    } else {
      rootDoc = firestore.collection("Production").document("feeds");
    }

    // Fetch the first page up front so its last document is known for paging
    buildQuery(isDevelopment, false)
        .get().addOnSuccessListener(queryDocumentSnapshots -> {
      // An empty page leaves lastDocument unchanged, so getNextItems keeps returning nothing until
      // a later query finds documents.
      if (queryDocumentSnapshots != null && queryDocumentSnapshots.size() > 0) {
        lastDocument =
            queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
      }
    });
  }

  /**
   * Orders by descending timestamp and returns at most 24 posts. The enable == true filter is
   * added when the first flag is true, and paging after lastDocument is added when the second is;
   * getNextItems asks for paging only after checking that lastDocument is set.
   */
  private Query buildQuery(boolean envProd, boolean shouldStartAfter) {
    Query query = rootDoc.collection("posts")
        .orderBy("timestamp", Query.Direction.DESCENDING)
        .limit(24L);
    if (envProd) {
      query = query.whereEqualTo("enable", true);
    }
    if (shouldStartAfter) {
      query = query.startAfter(lastDocument);
    }
    return query;
  }

  /**
   * Fetches the page after lastDocument and emits exactly one list before completing: an empty
   * list on failure or a null result, otherwise one AnalyticsEvent per document built from its id
   * and data.
   */
  private void fetchNextItems(ObservableEmitter<List<AnalyticsEvent>> emitter) throws Exception {
    buildQuery(isDevelopment, true)
        .get().addOnSuccessListener(queryDocumentSnapshots -> {
      if (queryDocumentSnapshots != null && queryDocumentSnapshots.size() > 0) {
        lastDocument =
            queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
      }
    }).addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        Timber.d(task.getException(), "initFetch error");
        emitter.onNext(new ArrayList<>());
        emitter.onComplete();
      } else {
        final QuerySnapshot result = task.getResult();
        if (result == null) {
          Timber.d("initFetch null result");
          emitter.onNext(new ArrayList<>());
          emitter.onComplete();
        } else {
          List<AnalyticsEvent> events = new ArrayList<>();
          for (QueryDocumentSnapshot doc : result) {
            Timber.d("onComplete: %s, %s", doc.getId(), doc.getData());
            events.add(new AnalyticsEvent(doc.getId(), doc.getData()));
          }
          emitter.onNext(events);
          emitter.onComplete();
        }
      }
    });
  }

  /**
   * Works like fetchNextItems but starts from the top of the feed, so when documents come back it
   * sets lastDocument to the end of the first page and paging starts over from there.
   */
  private void fetchFirstItems(ObservableEmitter<List<AnalyticsEvent>> emitter) throws Exception {
    buildQuery(isDevelopment, false)
        .get().addOnSuccessListener(queryDocumentSnapshots -> {
      if (queryDocumentSnapshots != null && queryDocumentSnapshots.size() > 0) {
        lastDocument =
            queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
      }
    }).addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        Timber.d(task.getException(), "Gallery fetch error");
        emitter.onNext(new ArrayList<>());
        emitter.onComplete();
      } else {
        final QuerySnapshot result = task.getResult();
        if (result == null) {
          Timber.d("Gallery fetch null result");
          emitter.onNext(new ArrayList<>());
          emitter.onComplete();
        } else {
          List<AnalyticsEvent> events = new ArrayList<>();
          for (QueryDocumentSnapshot doc : result) {
            Timber.d("Gallery fetch onComplete: %s", doc.getId());
            events.add(new AnalyticsEvent(doc.getId(), doc.getData()));
          }
          emitter.onNext(events);
          emitter.onComplete();
        }
      }
    });
  }

  @Override
  public Observable<List<IGalleryItem<String>>> getItems() {
    // Observable.create runs the query on each subscription, not when getItems is called.
    return Observable.create((ObservableOnSubscribe<List<AnalyticsEvent>>) FirebaseGallerySource.this::fetchFirstItems)
        .timeout(2L, TimeUnit.SECONDS, Observable.<List<AnalyticsEvent>>just(new ArrayList<>())) // Fall back to an empty list if fetching takes more than 2 seconds
        .map(GalleryItemMapper::mapItems);
  }

  @Override public Observable<IFollowable> getPostDetails(String postId) {
    return Observable.error(new UnsupportedOperationException());
  }

  @Override
  public Observable<List<IGalleryItem<String>>> getNextItems() {
    // lastDocument is checked when getNextItems is called, not on subscription; with no known page
    // end the returned stream completes at once without emitting.
    if (lastDocument == null) {
      return Observable.empty();
    } else {
      return Observable.create((ObservableOnSubscribe<List<AnalyticsEvent>>) FirebaseGallerySource.this::fetchNextItems)
          .timeout(2L, TimeUnit.SECONDS, Observable.<List<AnalyticsEvent>>just(new ArrayList<>())) // Fall back to an empty list if fetching takes more than 2 seconds
          .map(GalleryItemMapper::mapItems);
    }
  }
}
