/*
 * Builds a request that runs only while a network is connected, then writes a remove_watermark
 * compensation for the stored uid through FirebaseRewardRepository. The write's boolean decides
 * the outcome: true ends as success, and false asks WorkManager to retry.
 */
package com.selbelor.lucidpix.utils.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbelor.lucidpix.data.repository.referral.FirebaseRewardRepository;

import io.reactivex.Single;
import timber.log.Timber;

/**
 * Records a compensation for a consumed watermark reward whose watermark-free save failed, for the
 * signed-in user; retried until the record is written.
 */
public class RewardCompensationWork extends RxWorker {

  /**
   * Input-data key for the uid; buildRequest writes it and createWork reads it back, so both must
   * use the same string.
   */
  private static final String KEY_USER_ID = "user_id";

  public RewardCompensationWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * Null when no user is signed in.
   */
  @Nullable
  public static OneTimeWorkRequest buildRequest() {
    // The uid is captured here and stored in the input data, so the work credits this user even if
    // the sign-in changes before it runs.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user == null) {
      return null;
    }
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    return new OneTimeWorkRequest.Builder(RewardCompensationWork.class)
        .setInputData(new Data.Builder().putString(KEY_USER_ID, user.getUid()).build())
        .setConstraints(constraints)
        .build();
  }

  @NonNull
  @Override
  public Single<Result> createWork() {
    String userId = getInputData().getString(KEY_USER_ID);
    return new FirebaseRewardRepository()
        .addRewardCompensation(userId, "remove_watermark", "removewatermark_reward_auto_save_failed")
        .map(written -> written ? Result.success() : Result.retry())
        .onErrorReturn(e -> {
          Timber.e(e, "reward compensation");
          return Result.retry();
        });
  }
}
