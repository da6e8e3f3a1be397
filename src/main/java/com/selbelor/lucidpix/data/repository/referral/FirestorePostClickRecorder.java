/*
 * Records a click on a post as a new Firestore document under post_clicks and reports the outcome
 * through an Rx Single. updateReferrer wraps writePostClick, which stores the post id, the
 * referring user id and a server timestamp. The Single emits true when the write succeeds and
 * false when it fails; it never signals an error.
 */
package com.selbelor.lucidpix.data.repository.referral;

import android.text.TextUtils;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import timber.log.Timber;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.HashMap;
import java.util.Map;

public final class FirestorePostClickRecorder implements ReferrerRepository {

    // Selects the Firestore root ("Development" or "Production") for post clicks.
    private static final boolean isDev = TextUtils.equals("prod", "dev");

    private final CollectionReference postClicksCollection;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    public FirestorePostClickRecorder() {
        if (isDev) {
            postClicksCollection = firestore.collection("Development")
                    .document("users")
                    .collection("post_clicks");
        } else {
            postClicksCollection = firestore.collection("Production")
                    .document("users")
                    .collection("post_clicks");
        }

    }

    @Override
    public Single<Boolean> updateReferrer(String referrer, String postId) {
        return Single.create(emitter -> writePostClick(postId, referrer, emitter));
    }

    private void writePostClick(String postId, String referrer, SingleEmitter<Boolean> emitter) throws Exception {
        DocumentReference postClickDoc = postClicksCollection.document();
        Map<String, Object> docData = new HashMap<>();
        // updateReferrer passes (referrer, postId) and this method takes (postId, referrer), so
        // post_id gets the post and user_id gets the referrer.
        docData.put("post_id", postId);
        docData.put("user_id", referrer);
        // The timestamp is filled in by the Firestore server when the write lands, not taken from
        // the device clock.
        docData.put("timestamp", FieldValue.serverTimestamp());
        postClickDoc.set(docData, SetOptions.merge()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Timber.d("recordPostClickRx true");
                emitter.onSuccess(Boolean.TRUE);
            } else {
                Timber.e(task.getException(), "recordPostClickRx error");
                // A failed write is turned into a false value rather than an error, so subscribers
                // must check the emitted Boolean.
                emitter.onSuccess(Boolean.FALSE);
            }
        });
    }
}
