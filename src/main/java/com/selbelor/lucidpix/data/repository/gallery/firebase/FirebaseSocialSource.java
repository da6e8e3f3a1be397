/*
 * Stores and counts likes for posts in Cloud Firestore under the feeds root document. Each post
 * has a post_likes document named by its id. A liked_users subcollection under it holds one
 * document per user who liked the post, and a liked_count field on it holds the total read here.
 * Adding and removing a like need a signed-in Firebase user and report success or failure as a
 * Boolean. Counting gives 0 for a missing document, a failed read or a wait over 2 seconds.
 * Profile, galleries and user names are unsupported and always fail.
 */
package com.selbelor.lucidpix.data.repository.gallery.firebase;

import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import timber.log.Timber;
import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.data.repository.gallery.SocialSource;
import com.selbelor.lucidpix.model.gallery.IMessageItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FirebaseSocialSource implements SocialSource {
  /**
   * The literals differ, so this is always false and rootDoc always points into the Production
   * collection.
   */
  private static final boolean isProduction = TextUtils.equals("prod", "dev");

  private FirebaseFirestore firestore;
  private DocumentReference rootDoc;

  public FirebaseSocialSource() {
    firestore = FirebaseFirestore.getInstance();
    if (isProduction) {
      rootDoc = firestore.collection("Development").document("feeds");
    } else {
      rootDoc = firestore.collection("Production").document("feeds");
    }
  }

  /**
   * Emits one count and completes; a missing document, a missing liked_count field or a failed
   * read each give 0 instead of an error.
   */
  private void fetchLikeCount(final String postId, ObservableEmitter<Long> emitter) throws Exception {
    CollectionReference likedUsersRef = rootDoc.collection("post_likes");
    DocumentReference postLikes = likedUsersRef.document(postId);
    postLikes.get().addOnCompleteListener(task -> {
      if (task.isSuccessful()) {
        DocumentSnapshot result = task.getResult();
        if (result == null || !result.exists()) {
          Timber.d("getLikesRx null result: %s", postId);
          emitter.onNext(0L);
          emitter.onComplete();
        } else {
          Long likesCount = result.getLong("liked_count");
          emitter.onNext(likesCount != null ? likesCount : 0L);
          emitter.onComplete();
        }
      } else {
        Timber.d("getLikesRx error: %s", postId);
        emitter.onNext(0L);
        emitter.onComplete();
      }
    });
  }

  /**
   * Writes {state: true} to the user's document under liked_users; a second like by the same user
   * overwrites that same document, so it stays one entry. Emits true on success and false on
   * failure rather than an error.
   */
  private void setLikeEntry(final String postId, String userId, ObservableEmitter<Boolean> emitter) throws Exception {
    CollectionReference likedUsersRef = rootDoc.collection("post_likes");
    DocumentReference postLikes = likedUsersRef.document(postId);

    Map<String, Boolean> userLikedMap = new HashMap<>();
    userLikedMap.put("state", true);

    CollectionReference likedUsers = postLikes.collection("liked_users");
    DocumentReference likedUserRef = likedUsers.document(userId);
    likedUserRef.set(userLikedMap)
            .addOnCompleteListener(task -> {
              if (task.isSuccessful()) {
                emitter.onNext(true);
                emitter.onComplete();
              } else {
                Timber.d("addLikes error: %s", postId);
                emitter.onNext(false);
                emitter.onComplete();
              }
            });
  }

  /**
   * Deletes the user's entry under liked_users and emits true on success, false on failure;
   * Firestore also reports success when the entry does not exist.
   */
  private void deleteLikeEntry(final String postId, String userId, ObservableEmitter<Boolean> emitter) throws Exception {
    CollectionReference likedUsersRef = rootDoc.collection("post_likes");
    DocumentReference postLikes = likedUsersRef.document(postId);

    CollectionReference likedUsers = postLikes.collection("liked_users");
    DocumentReference likedUserRef = likedUsers.document(userId);
    likedUserRef.delete().addOnCompleteListener(task -> {
              if (task.isSuccessful()) {
                emitter.onNext(true);
                emitter.onComplete();
              } else {
                Timber.d("addLikes error: %s", postId);
                emitter.onNext(false);
                emitter.onComplete();
              }
            });
  }

  @Override public Observable<ProfileResponse> getProfile() {
    return Observable.error(new UnsupportedOperationException());
  }

  @Override public Observable<Boolean> addLike(String postId) {
    // The current user is read when addLike is called, but the write starts only when the result
    // is subscribed to.
    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    if (firebaseUser == null) {
      return Observable.error(new IllegalAccessException("addLikes no firebase user"));
    }

    String userId = firebaseUser.getUid();
    return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> setLikeEntry(postId, userId, emitter));
  }

  @Override public Observable<List<IMessageItem>> getUserGalleries() {
    return Observable.error(new UnsupportedOperationException());
  }

  @Override public Observable<Boolean> removeLike(String postId) {
    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    if (firebaseUser == null) {
      return Observable.error(new IllegalAccessException("removeLikes no firebase user"));
    }

    String userId = firebaseUser.getUid();
    return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> deleteLikeEntry(postId, userId, emitter));
  }

  @Override public Observable<Long> getLikeCount(String postId) {
    // fetchLikeCount runs again on each subscription, and each run reads the count afresh.
    return Observable.create((ObservableOnSubscribe<Long>) emitter -> fetchLikeCount(postId, emitter))
        .timeout(2L, TimeUnit.SECONDS,
            Observable.just(0L)); // Fall back to zero likes if fetching takes more than 2 seconds
  }

    @Override
    public Observable<String> getUserName(String userId) {
        return Observable.error(new UnsupportedOperationException());
    }
}
