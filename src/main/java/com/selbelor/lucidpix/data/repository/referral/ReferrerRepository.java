/*
 * Declares only the call that records which referrer invited a given referee.
 */
package com.selbelor.lucidpix.data.repository.referral;

import io.reactivex.Single;

public interface ReferrerRepository {
    Single<Boolean> updateReferrer(String refereeId, String referrerId);
}
