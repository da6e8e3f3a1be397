/*
 * Records who invited whom and fetches the current user's invite link; FirebaseInviteRepository
 * implements it.
 */
package com.selbelor.lucidpix.data.repository.referral;

import io.reactivex.Single;

public interface InviteRepository {
    Single<Boolean> updateReferrer(String refereeId, String referrerId);

    Single<String> getInviteLink();
}
