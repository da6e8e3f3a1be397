package com.selbelor.lucidpix.utils;

import android.net.Uri;

import com.google.firebase.dynamiclinks.DynamicLink;

import io.reactivex.Single;

/**
 * Invite links: the deep link names the inviter, and the dynamic link built around it is
 * shortened.
 */
public final class InviteLinkUtils {

    public static String buildDeepLink(String userId) {
        return Uri.parse("https://invite.example/").buildUpon()
                .appendQueryParameter("invitedby", userId)
                .build().toString();
    }

    /**
     * Emits the short link, or the failure of the shortening request.
     */
    public static Single<String> createShortLink(DynamicLink.Builder builder) {
        return Single.create(emitter -> builder.buildShortDynamicLink()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null
                            && task.getResult().getShortLink() != null) {
                        emitter.onSuccess(task.getResult().getShortLink().toString());
                    } else {
                        emitter.onError(task.getException() != null ? task.getException()
                                : new IllegalStateException("short link failed"));
                    }
                }));
    }
}
