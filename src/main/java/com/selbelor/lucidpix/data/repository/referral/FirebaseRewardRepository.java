/*
 * Tracks the signed-in user's watermark-removal rewards in the Firestore reward collection and
 * records compensation entries, exposing each as an RxJava Single. A reward is a document matched
 * by owner_id, type and a consumed flag equal to false. getRewardCount counts these documents, and
 * consumeWatermarkReward picks one and sets its flag inside a transaction. The count and consume
 * calls fail without a network connection and answer a missing user with zero or false. Callback
 * Tasks are bridged to emitters, and many Firestore failures map to neutral values instead of
 * errors.
 */
package com.selbelor.lucidpix.data.repository.referral;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.exception.NetworkConnectionException;
import com.selbelor.lucidpix.utils.NetworkUtils;

import timber.log.Timber;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRewardRepository implements RewardRepository {
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private CollectionReference rewardCollection = db.collection("reward");
    private CollectionReference compensationCollection = db.collection("compensation");

    /**
     * No connection is an error, but a missing user gives a count of 0, and so does a failed
     * query.
     */
    @Override
    public Single<Integer> getRewardCount() {
        if (!NetworkUtils.isConnected(LucidPixApplication.getAppContext())) {
            return Single.error(new NetworkConnectionException("no network"));
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Single.just(0);
        }
        String userId = user.getUid();
        return Single.create(emitter -> queryRewardCount(userId, emitter));
    }

    /**
     * Skips the network and sign-in checks the other calls make; the from value is stored as
     * owner_id.
     */
    @Override
    public Single<Boolean> addRewardCompensation(String from, String type, String debugInfo) {
        return Single.create(emitter -> writeRewardCompensation(from, type, debugInfo, emitter));
    }

    @Override
    public Single<Boolean> consumeWatermarkReward() {
        if (!NetworkUtils.isConnected(LucidPixApplication.getAppContext())) {
            return Single.error(new NetworkConnectionException("no network"));
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-out user gets false without touching Firestore. When no unconsumed reward
        // exists, the lookup emits an error, so the stream errors instead of yielding false.
        if (user == null) {
            return Single.just(false);
        }
        String userId = user.getUid();

        // Picks one unconsumed reward, then marks it consumed. The write runs in a transaction
        // that rechecks the flag, so a reward already consumed elsewhere gives false.
        return Single.<String>create(emitter -> getAvailableRemoveWatermarkRewardId(userId, emitter))
                .flatMap(this::consumeRewardObservable);
    }

    private void queryRewardCount(String userId, SingleEmitter<Integer> emitter) throws Exception {
        // A limit of 0 makes buildRewardQuery return the unbounded query, so size() counts every
        // unconsumed remove_watermark reward the user owns.
        Query q = buildRewardQuery("remove_watermark", userId, 0);
        q.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (!task.isSuccessful()) {
                    Timber.d(task.getException(), "getRewardQuery error");
                    emitter.onSuccess(0);
                    return;
                }
                if (task.getResult() == null) {
                    Timber.d("getRewardQuery null result");
                    emitter.onSuccess(0);
                    return;
                }
                QuerySnapshot snapshot = task.getResult();
                emitter.onSuccess(snapshot.size());
            }
        });
    }

    /**
     * Fetches one candidate with a limit of 1. Unlike the count query, every failure here is
     * emitted as an error, including finding no reward.
     */
    private void getAvailableRemoveWatermarkRewardId(String userId, SingleEmitter<String> emitter) throws Exception {
        Query q = buildRewardQuery("remove_watermark", userId, 1);
        q.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (!task.isSuccessful()) {
                    Timber.d(task.getException(), "getAvailableRemoveWatermarkRewardIdRx error");
                    emitter.onError(task.getException());
                    return;
                }

                if (task.getResult() == null) {
                    Timber.d("getAvailableRemoveWatermarkRewardIdRx null result");
                    emitter.onError(new Exception("null result"));
                    return;
                }

                QuerySnapshot snapshot = task.getResult();

                if (snapshot.getDocuments().size() > 0) {
                    DocumentSnapshot documentSnapshot = snapshot.getDocuments().get(0);
                    Timber.d("getAvailableRemoveWatermarkRewardIdRx: %s", documentSnapshot.getId());
                    emitter.onSuccess(documentSnapshot.getId());

                } else {
                    emitter.onError(new Exception("zero result"));
                }
            }
        });
    }

    /**
     * Each call adds a new auto-id document, so merging here only ever writes onto a fresh
     * document.
     */
    private void writeRewardCompensation(String from, String type, String debugInfo, SingleEmitter<Boolean> emitter) throws Exception {
        DocumentReference dynamicLinkRecord = compensationCollection.document();
        Map<String, Object> values = new HashMap<>();
        values.put("owner_id", from);
        values.put("type", type);
        values.put("reason", debugInfo);
        values.put("create_time", FieldValue.serverTimestamp());
        dynamicLinkRecord.set(values, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Timber.d("addRewardCompensationRx true");
                            emitter.onSuccess(true);
                        } else {
                            Timber.e(task.getException(), "addRewardCompensationRx error");
                            emitter.onSuccess(false);
                        }
                    }
                });
    }

    /**
     * An empty id is an error; otherwise the result is true only when this transaction set the
     * flag itself.
     */
    private void consumeReward(String rewardId, SingleEmitter<Boolean> emitter) throws Exception {
        if (TextUtils.isEmpty(rewardId)) {
            emitter.onError(new IllegalArgumentException("consumeRewardRx: null input"));
            return;
        }

        DocumentReference r = rewardCollection.document(rewardId);
        Map<String, Object> values = new HashMap<>();
        values.put("consumed", true);
        values.put("consumed_time", FieldValue.serverTimestamp());

        // Firestore needs a transaction's reads before its writes and may rerun the function on
        // contention, so the flag is rechecked on fresh data each attempt. If another client
        // consumed the reward after the query, the check sees true and returns false without
        // writing.
        db.runTransaction(transaction -> {
            DocumentSnapshot current = transaction.get(r);
            if (Boolean.TRUE.equals(current.getBoolean("consumed"))) {
                return Boolean.FALSE;
            }
            transaction.set(r, values, SetOptions.merge());
            return Boolean.TRUE;
        }).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    Timber.d("consumeRewardRx %s", task.getResult());
                    emitter.onSuccess(Boolean.TRUE.equals(task.getResult()));
                } else {
                    Timber.e(task.getException(), "consumeRewardRx error");
                    emitter.onSuccess(false);
                }
            }
        });
    }

    private SingleSource<Boolean> consumeRewardObservable(String rewardId) throws Exception {
        return Single.create(emitter -> consumeReward(rewardId, emitter));
    }

    /**
     * Equality on consumed matches only documents whose field is stored as false, so rewards
     * without that field are never counted or consumed. A limit of 0 or less means no limit, while
     * 1 keeps a single document.
     */
    private Query buildRewardQuery(String type, String userId, long limit) {
        Query query = rewardCollection.whereEqualTo("owner_id", userId)
                .whereEqualTo("type", type)
                .whereEqualTo("consumed", false);

        return (limit > 0) ? query.limit(limit) : query;
    }
}
