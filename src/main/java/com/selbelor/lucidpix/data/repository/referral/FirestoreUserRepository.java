/*
 * Keeps per-device and per-user records in Firestore and exposes them as Rx Singles and a
 * Completable. getShareState reads android_user/{deviceId} and treats a missing first_open_time as
 * a first open, then writes that field. getShareStateById first fetches the FCM instance token and
 * then chains into setShareState, which merges fcm_token and last_login_time into user/{referrer}.
 * updateShareState merges a location into that same user document, and clearShareCache posts the
 * current auth token to the API. Firestore write failures come back as false, while bad input, a
 * failed first-open read and a failed token fetch come back as errors.
 */
package com.selbelor.lucidpix.data.repository.referral;

import android.text.TextUtils;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.network.LucidApiClient;
import com.selbelor.lucidpix.data.network.model.TokenRequest;
import com.selbelor.lucidpix.data.network.service.LucidApiService;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.utils.ActivityLauncher;

import timber.log.Timber;

import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;

import java.util.HashMap;
import java.util.Map;

public final class FirestoreUserRepository implements ShareRepository {

    /**
     * Resolved once at construction; if it is empty, getShareState always emits false and nothing
     * is written.
     */
    String deviceId;
    CollectionReference userCollection;
    private FirebaseFirestore firestore;

    public FirestoreUserRepository() {
        this.deviceId = ActivityLauncher.getDeviceId(LucidPixApplication.getAppContext());
        this.firestore = FirebaseFirestore.getInstance();
        this.userCollection = firestore.collection("android_user");
    }

    @Override
    public Single<Boolean> getShareState() {
        return Single.create(this::checkFirstOpen);
    }

    // Emits true only the first time this device is seen, and records the first open time.
    private void checkFirstOpen(SingleEmitter<Boolean> emitter) throws Exception {
        // With no device id there is no document to check, so the result is false and Firestore is
        // not touched.
        if (TextUtils.isEmpty(deviceId)) {
            emitter.onSuccess(Boolean.FALSE);
            return;
        }
        userCollection.document(deviceId).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot queryDoc = task.getResult();
                // The device counts as seen only if its document exists and holds first_open_time;
                // a missing document or one without that field takes the first-open branch.
                if (queryDoc != null && queryDoc.exists() && queryDoc.get("first_open_time") != null) {
                    Timber.d("checkFirstOpenRx false");
                    emitter.onSuccess(Boolean.FALSE);
                } else {
                    Timber.d("checkFirstOpenRx true");
                    // The write runs without a listener, so true is emitted before it finishes and
                    // a failed write is not reported; until it lands, another call can also see a
                    // first open.
                    checkAndUpdateFirstOpen();
                    emitter.onSuccess(Boolean.TRUE);
                }
            } else {
                Timber.e(task.getException(), "checkFirstOpenRx error");
                // Unlike the write methods below, a failed read is surfaced as an error, not as
                // false.
                emitter.onError(task.getException());
            }
        });
    }

    private void checkAndUpdateFirstOpen() {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        DocumentReference firstOpenDoc = userCollection.document(deviceId);
        Map<String, Object> fieldsMap = new HashMap<>();
        fieldsMap.put("first_open_time", FieldValue.serverTimestamp());
        // Merge keeps any other fields already on the device document.
        firstOpenDoc.set(fieldsMap, SetOptions.merge());
    }

    @Override
    public Single<Boolean> getShareStateById(String referrer) {
        // The token must be fetched before the user document can be written; if the fetch fails,
        // the chain ends in that error and nothing is written.
        return Single.create(this::fetchFcmToken).flatMap((Function<String, SingleSource<? extends Boolean>>) fcmId -> setShareStateSource(referrer, fcmId));
    }

    @Override
    public Single<Boolean> setShareState(String referrer, String fcmToken) {
        Timber.d("uid = %s, token = %s", referrer, fcmToken);
        return Single.create(emitter -> updateFcmToken(referrer, fcmToken, emitter));
    }

    private void updateFcmToken(String referrer, String token, SingleEmitter<Boolean> emitter) throws Exception {
        // Null or empty input is rejected as an error before any Firestore call; an empty token
        // from fetchFcmToken ends up here too.
        if (TextUtils.isEmpty(referrer) || TextUtils.isEmpty(token)) {
            emitter.onError(new IllegalArgumentException("updateFCMTokenRx: null input"));
            return;
        }
        // Per-user data lives in the user collection keyed by referrer, separate from
        // android_user, which is keyed by device id.
        DocumentReference userDoc = firestore.collection("user").document(referrer);
        Map<String, Object> docData = new HashMap<>();
        docData.put("fcm_token", token);
        docData.put("last_login_time", FieldValue.serverTimestamp());
        userDoc.set(docData, SetOptions.merge()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Timber.d("updateFCMTokenRx success");
                emitter.onSuccess(Boolean.TRUE);
            } else {
                Timber.e(task.getException(), "updateFCMTokenRx error");
                // A failed write is reported as false, so only input checks produce errors from
                // this Single.
                emitter.onSuccess(Boolean.FALSE);
            }
        });
    }

    private void fetchFcmToken(SingleEmitter<String> emitter) throws Exception {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Timber.w(task.getException(), "getCurrentFCMTokenRx: getInstanceId failed");
                emitter.onError(task.getException());
                return;
            }
            // A successful task with no result is still treated as a failure, since there is no
            // token to read.
            if (task.getResult() == null) {
                emitter.onError(new Exception("getCurrentFCMTokenRx: no token"));
                return;
            }

            String token = task.getResult().getToken();
            emitter.onSuccess(token);
        });
    }

    /**
     * Raw SingleSource so it can be returned from the flatMap function in getShareStateById.
     */
    private SingleSource setShareStateSource(String referrer, String fcmToken) throws Exception {
        return setShareState(referrer, fcmToken);
    }

    // Sends the current token from the token source to the API.
    @Override
    public io.reactivex.Completable clearShareCache() {
        // The token comes from the shared token source held by RepositoryFactory; the Completable
        // finishes only when postToken does.
        Single tokenSingle = RepositoryFactory.getInstance(LucidPixApplication.getAppContext()).lucidTokenSource.getToken();
        Function mapper = (Function<String, CompletableSource>) token -> requestToken(token);
        return tokenSingle.flatMapCompletable(mapper);
    }

    @Override
    public Single<Boolean> updateShareState(String referrer, String remoteCfgId) {
        return Single.create(emitter -> updateLocation(referrer, remoteCfgId, emitter));
    }

    /**
     * Only the location field is written; merge leaves fcm_token and the other fields in place.
     */
    private void updateLocation(String referrer, String locationId, SingleEmitter<Boolean> emitter) throws Exception {
        if (TextUtils.isEmpty(referrer) || TextUtils.isEmpty(locationId)) {
            emitter.onError(new IllegalArgumentException("updateRemoteCfgLocationRx: null input"));
            return;
        }
        DocumentReference userDoc = firestore.collection("user").document(referrer);
        Map<String, Object> docData = new HashMap<>();
        docData.put("location", locationId);
        userDoc.set(docData, SetOptions.merge()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Timber.d("updateRemoteCfgLocationRx success");
                emitter.onSuccess(Boolean.TRUE);
            } else {
                Timber.e(task.getException(), "updateRemoteCfgLocationRx error");
                emitter.onSuccess(Boolean.FALSE);
            }
        });
    }

    private static CompletableSource requestToken(String token) throws Exception {
        CompletableSource empty;
        // A null or empty token is logged and returned as an error Completable, so no request is
        // made.
        if (TextUtils.isEmpty(token)) {
            Timber.e(new IllegalAccessException("Token error"));
            empty = io.reactivex.Completable.error(new IllegalAccessException("Token error"));
        } else {
            LucidApiService remoteService = LucidApiClient.createService(LucidApiService.class);
            TokenRequest tokenRequest = new TokenRequest(token);
            // TokenRequest turns the token into the string map that postToken sends as its body.
            Map<String, String> requestBody = tokenRequest.build();
            empty = remoteService.postToken(requestBody);
        }
        return empty;
    }
}
