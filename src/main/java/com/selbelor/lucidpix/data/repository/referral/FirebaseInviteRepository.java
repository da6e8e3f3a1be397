/*
 * Stores referral relationships and per-user invite links in Firestore, wrapping callback-based
 * Tasks in RxJava Singles. getInviteLink first looks in dynamic_link for a referrer-type record
 * owned by the signed-in user and returns its short link. If none is found, it builds a Firebase
 * Dynamic Link around the user's deep link, shortens it through InviteLinkUtils and saves a record
 * with the deep, long and short forms. updateReferrer writes three documents in the referrer
 * collection to tie an invitee to the inviter. Most Firestore failures come back as false or empty
 * strings rather than stream errors.
 */
package com.selbelor.lucidpix.data.repository.referral;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.utils.InviteLinkUtils;

import timber.log.Timber;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseInviteRepository implements InviteRepository {

    /**
     * The collections are resolved once per instance from the default Firestore instance.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private CollectionReference referrerCollection = db.collection("referrer");
    private CollectionReference dynamicLinkCollection = db.collection("dynamic_link");

    /**
     * The interface takes the invitee first, but updateReferrerInfo takes the inviter first, so
     * the arguments are reordered when passed on.
     */
    @Override
    public Single<Boolean> updateReferrer(String refereeId, String inviterId) {
        return Single.create(emitter -> updateReferrerInfo(inviterId, refereeId, emitter));
    }

    /**
     * Fails with IllegalArgumentException when nobody is signed in. After that the lookup never
     * errors, so a failed query also leads to creating and saving a new link.
     */
    @Override
    public Single<String> getInviteLink() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Single.error(new IllegalArgumentException("no user"));
        }
        String userId = user.getUid();
        return Single.<String>create(emitter -> getSavedInviteShortLink(userId, emitter))
                .flatMap(this::getOrCreateInviteLink);
    }

    /**
     * An empty string from the lookup takes the creation branch; it can mean no record, a record
     * without short_link, or a failed query.
     */
    private SingleSource<String> getOrCreateInviteLink(String shortLink) throws Exception {
        if (!TextUtils.isEmpty(shortLink)) { // 有生成過的連結
            return Single.just(shortLink);

        } else { // 生成新的連結
            // Get UserId
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // The user is read again because this runs after the asynchronous lookup; a sign-out
            // in between yields an error.
            if (user == null) {
                return Single.error(new IllegalArgumentException("no user"));
            }
            String userId = user.getUid();

            // Long Link and Deep Link
            String deepLink = InviteLinkUtils.buildDeepLink(userId);
            Uri longUri = Uri.parse(InviteLinkUtils.buildDeepLink(userId));

            // Dynamic Link Builder
            DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(longUri)
                    .setDomainUriPrefix("https://invite.example")
                    .setIosParameters(new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                            .setAppStoreId("YOUR_APP_STORE_ID")
                            .build())
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("YOUR_ANDROID_PACKAGE_NAME")
                            .build())
                    .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                            .setSource("app_share_dlink")
                            .setMedium("app_share_dlink_cvr")
                            .setCampaign("app_share_dlink")
                            .build())
                    .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                            .setTitle(LucidPixApplication.getAppContext().getString(R.string.referrer_social_meta_tag_title))
                            .setDescription(LucidPixApplication.getAppContext().getString(R.string.referrer_social_meta_tag_description))
                            .build());

            // The long form is built locally from the same builder and is stored next to the short
            // link obtained afterwards.
            final String LongLink = builder.buildDynamicLink().getUri().toString();

            // Shortening and saving run in sequence, so the caller gets the link only after the
            // record write finishes.
            return InviteLinkUtils.createShortLink(builder)
                    .flatMap(shortLink1 -> saveInviteLink(userId, LongLink, deepLink, shortLink1));
        }
    }


    /**
     * Resolves to the short link when the record is written and to an empty string when the write
     * fails. It errors when the user id or any of the three link forms is empty.
     */
    private SingleSource<String> saveInviteLink(String userId, String longLink, String deepLink, String shortLink) throws Exception {
        Single<Boolean> task;

        if (TextUtils.isEmpty(userId)
                || TextUtils.isEmpty("referrer")
                || TextUtils.isEmpty(shortLink)
                || TextUtils.isEmpty(longLink)
                || TextUtils.isEmpty(deepLink)) {
            Timber.d("saveInviteLinkRx null or empty");
            task = Single.error(new Exception("create invite link error"));

        } else {
            task = Single.create(emitter -> saveDynamicLinkRecord(userId, "referrer", deepLink, longLink, shortLink, emitter));
        }

        return task.map(aBoolean -> aBoolean ? shortLink : "");
    }


    /**
     * Requests at most one referrer-type record owned by the user. Every outcome other than a
     * stored short_link emits an empty string instead of an error.
     */
    private void getSavedInviteShortLink(String userId, SingleEmitter<String> emitter) throws Exception {
        dynamicLinkCollection.whereEqualTo("owner_id", userId)
                .whereEqualTo("type", "referrer")
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            Timber.d(task.getException(), "getSavedInviteShortLinkRx error");
                            emitter.onSuccess("");
                            return;
                        }

                        if (task.getResult() == null) {
                            Timber.d("getSavedInviteShortLinkRx null result");
                            emitter.onSuccess("");
                            return;
                        }

                        QuerySnapshot q = task.getResult();

                        // When several records match, no order is requested, so the link comes
                        // from whichever document Firestore returns first.
                        if (q.getDocuments().size() > 0) {
                            DocumentSnapshot snapshot = q.getDocuments().get(0);
                            String shortLink = snapshot.getString("short_link");
                            if (shortLink != null) {
                                emitter.onSuccess(shortLink);
                            } else {
                                emitter.onSuccess("");
                            }
                        } else {
                            emitter.onSuccess("");
                        }
                    }
                });
    }

    /**
     * The three writes are separate, not one transaction, so a false result can still leave some
     * of them written.
     */
    private void updateReferrerInfo(String inviterId, String refereeId, SingleEmitter<Boolean> emitter) throws Exception {
        Map<String, Object> timeStampValues = new HashMap<>();
        timeStampValues.put("timestamp", FieldValue.serverTimestamp());
        // Records the invitee in the inviter's referee subcollection; set without merge replaces
        // any earlier document for that pair.
        Task<Void> t1 = referrerCollection.document(inviterId)
                .collection("referee")
                .document(refereeId)
                .set(timeStampValues);

        // The merge adds the flag to the inviter's document and keeps its other fields.
        Map<String, Object> values = new HashMap<>();
        values.put("updated", true);
        Task<Void> t2 = referrerCollection.document(inviterId).set(values, SetOptions.merge());

        // Merges the inviter id into the invitee's own document in the same collection, so one
        // user's document can carry fields from both roles.
        Map<String, Object> values2 = new HashMap<>();
        values2.put("inviteby", inviterId);
        Task<Void> t3 = referrerCollection.document(refereeId).set(values2, SetOptions.merge());

        // whenAll succeeds only when all three tasks succeed; any failure emits false and never an
        // error.
        Tasks.whenAll(t1, t2, t3)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Timber.d("updateReferrerInfoRx: %b", task.isSuccessful());
                        if (task.isSuccessful()) {
                            emitter.onSuccess(true);
                        } else {
                            emitter.onSuccess(false);
                        }
                    }
                });
    }

    /**
     * owner_id, type and short_link are the fields that getSavedInviteShortLink queries and reads,
     * so renaming them here stops saved links from being found.
     */
    private void saveDynamicLinkRecord(String userId, String type, String deepLink, String longLink, String shortLink, SingleEmitter<Boolean> emitter) throws Exception {
        // document() with no id creates a new auto-id document each time, so repeated saves add
        // records instead of replacing one.
        DocumentReference dynamicLinkRecord = dynamicLinkCollection.document();
        Map<String, Object> values = new HashMap<>();
        values.put("owner_id", userId);
        values.put("type", type);
        values.put("deep_link", deepLink);
        values.put("long_link", longLink);
        values.put("short_link", shortLink);
        values.put("create_time", FieldValue.serverTimestamp());
        dynamicLinkRecord.set(values).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Timber.d("saveInviteLinkRx true");
                    emitter.onSuccess(true);
                } else {
                    Timber.e(task.getException(), "saveInviteLinkRx error");
                    emitter.onSuccess(false);
                }
            }
        });
    }
}
