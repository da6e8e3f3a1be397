/*
 * Counts, consumes and logs compensation for rewards; FirebaseRewardRepository implements it with
 * Firestore.
 */
package com.selbelor.lucidpix.data.repository.referral;

import io.reactivex.Single;

public interface RewardRepository {

    Single<Integer> getRewardCount();

    Single<Boolean> consumeWatermarkReward();

    Single<Boolean> addRewardCompensation(String from, String type, String debugInfo);
}
