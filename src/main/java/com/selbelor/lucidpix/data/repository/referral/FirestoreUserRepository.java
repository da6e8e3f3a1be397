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

import io.reactivex.d.f;
import io.reactivex.d_2;
import io.reactivex.e.e.f.i;
import io.reactivex.u;
import io.reactivex.v;
import io.reactivex.y;

import java.util.HashMap;
import java.util.Map;

public final class FirestoreUserRepository implements ShareRepository {

    String deviceId;
    CollectionReference userCollection;
    private FirebaseFirestore firestore;

    public FirestoreUserRepository() {
        this.deviceId = ActivityLauncher.getDeviceId(LucidPixApplication.getAppContext());
        this.firestore = FirebaseFirestore.getInstance();
        this.userCollection = firestore.collection("android_user");
    }

    @Override
    public u<Boolean> getShareState() {
        return u.a(this::checkFirstOpen);
    }

    // Emits true only the first time this device is seen, and records the first open time.
    private void checkFirstOpen(v<Boolean> emitter) throws Exception {
        // Without a device id there is no document key, so FALSE is given without contacting
        // Firestore.
        if (TextUtils.isEmpty(deviceId)) {
            emitter.a(Boolean.FALSE);
            return;
        }
        userCollection.document(deviceId).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot queryDoc = task.getResult();
                // A document that exists but lacks first_open_time still counts as a first open.
                if (queryDoc != null && queryDoc.exists() && queryDoc.get("first_open_time") != null) {
                    Timber.d("checkFirstOpenRx false");
                    emitter.a(Boolean.FALSE);
                } else {
                    Timber.d("checkFirstOpenRx true");
                    // The write is started but not awaited, so TRUE is given before
                    // first_open_time is stored.
                    checkAndUpdateFirstOpen();
                    emitter.a(Boolean.TRUE);
                }
            } else {
                Timber.e(task.getException(), "checkFirstOpenRx error");
                emitter.a(task.getException());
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
        // Merge keeps the other fields of the device document. No completion listener is attached,
        // so a failed write goes unreported.
        firstOpenDoc.set(fieldsMap, SetOptions.merge());
    }

    @Override
    public u<Boolean> getShareStateById(String referrer) {
        // The token fetched from FirebaseInstanceId is passed with the referrer into
        // setShareState.
        return u.a(this::fetchFcmToken).a((f<String, y<? extends Boolean>>) fcmId -> setShareStateSource(referrer, fcmId));
    }

    @Override
    public u<Boolean> setShareState(String referrer, String fcmToken) {
        Timber.d("uid = %s, token = %s", referrer, fcmToken);
        return u.a(emitter -> updateFcmToken(referrer, fcmToken, emitter));
    }

    private void updateFcmToken(String referrer, String token, v<Boolean> emitter) throws Exception {
        // An empty referrer or token gives the emitter an IllegalArgumentException and skips the
        // write.
        if (TextUtils.isEmpty(referrer) || TextUtils.isEmpty(token)) {
            emitter.a(new IllegalArgumentException("updateFCMTokenRx: null input"));
            return;
        }
        // This is the "user" collection keyed by referrer. Device records go to "android_user"
        // keyed by device id.
        DocumentReference userDoc = firestore.collection("user").document(referrer);
        Map<String, Object> docData = new HashMap<>();
        docData.put("fcm_token", token);
        docData.put("last_login_time", FieldValue.serverTimestamp());
        // Merge updates only fcm_token and last_login_time. A failed write yields FALSE, not the
        // exception.
        userDoc.set(docData, SetOptions.merge()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Timber.d("updateFCMTokenRx success");
                emitter.a(Boolean.TRUE);
            } else {
                Timber.e(task.getException(), "updateFCMTokenRx error");
                emitter.a(Boolean.FALSE);
            }
        });
    }

    private void fetchFcmToken(v<String> emitter) throws Exception {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Timber.w(task.getException(), "getCurrentFCMTokenRx: getInstanceId failed");
                emitter.a(task.getException());
                return;
            }
            // A successful task with a null result gives an exception rather than a null token.
            if (task.getResult() == null) {
                emitter.a(new Exception("getCurrentFCMTokenRx: no token"));
                return;
            }

            String token = task.getResult().getToken();
            emitter.a(token);
        });
    }

    private y setShareStateSource(String referrer, String fcmToken) throws Exception {
        return setShareState(referrer, fcmToken);
    }

    // Sends the current token from the token source to the API.
    @Override
    public io.reactivex.b_2 clearShareCache() {
        // The token comes from lucidTokenSource, the same source WebLinkRepositoryImpl passes to
        // ApiWebLinkSource.
        u tokenSingle = RepositoryFactory.getInstance(LucidPixApplication.getAppContext()).lucidTokenSource.getToken();
        f mapper = (f<String, d_2>) token -> requestToken(token);
        // The mapper is checked for null before it is wrapped.
        io.reactivex.e.b.b_2.a(mapper, "mapper is null");
        return io.reactivex.g.a_2.a(new i(tokenSingle, mapper));
    }

    @Override
    public u<Boolean> updateShareState(String referrer, String remoteCfgId) {
        return u.a(emitter -> updateLocation(referrer, remoteCfgId, emitter));
    }

    private void updateLocation(String referrer, String locationId, v<Boolean> emitter) throws Exception {
        // An empty referrer or location id gives the emitter an IllegalArgumentException and skips
        // the write.
        if (TextUtils.isEmpty(referrer) || TextUtils.isEmpty(locationId)) {
            emitter.a(new IllegalArgumentException("updateRemoteCfgLocationRx: null input"));
            return;
        }
        DocumentReference userDoc = firestore.collection("user").document(referrer);
        Map<String, Object> docData = new HashMap<>();
        docData.put("location", locationId);
        userDoc.set(docData, SetOptions.merge()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Timber.d("updateRemoteCfgLocationRx success");
                emitter.a(Boolean.TRUE);
            } else {
                Timber.e(task.getException(), "updateRemoteCfgLocationRx error");
                emitter.a(Boolean.FALSE);
            }
        });
    }

    private static d_2 requestToken(String token) throws Exception {
        d_2 empty;
        // An empty token becomes an IllegalAccessException, and the API is not called.
        if (TextUtils.isEmpty(token)) {
            Timber.e(new IllegalAccessException("Token error"));
            empty = io.reactivex.b_2.a(new IllegalAccessException("Token error"));
        } else {
            LucidApiService remoteService = LucidApiClient.createService(LucidApiService.class);
            TokenRequest tokenRequest = new TokenRequest(token);
            Map<String, String> requestBody = tokenRequest.build();
            empty = remoteService.postToken(requestBody);
        }
        return empty;
    }
}
