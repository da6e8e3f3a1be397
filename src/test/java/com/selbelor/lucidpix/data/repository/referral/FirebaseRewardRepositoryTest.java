/*
 * Tests counting and consuming of "remove_watermark" rewards against reward documents the test
 * writes directly into Firestore. setUp signs out and then signs in anonymously, so each test runs
 * as a fresh uid that owns only the rewards it adds. run idles the main looper until the Single
 * settles and returns the observer for error checks. value adds the one-value assertions on top of
 * run.
 */
package com.selbelor.lucidpix.data.repository.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRewardRepositoryTest {

    private FirebaseFirestore db;
    private String userId;

    @Before
    public void setUp() {
        db = FirebaseFirestore.getInstance();
        FirebaseAuth.getInstance().signOut();
        Task<?> signIn = FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signIn.isSuccessful());
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static <T> TestObserver<T> run(Single<T> single) {
        TestObserver<T> observer = single.test();
        for (int i = 0; i < 20 && observer.valueCount() == 0 && observer.errorCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return observer;
    }

    private static <T> T value(Single<T> single) {
        TestObserver<T> observer = run(single);
        observer.assertNoErrors();
        observer.assertValueCount(1);
        return observer.values().get(0);
    }

    /**
     * The task from set is not awaited; the repository queries that follow go through the same
     * Firestore instance and are expected to see the write.
     */
    private String addReward(String owner, String type, boolean consumed) {
        Map<String, Object> values = new HashMap<>();
        values.put("owner_id", owner);
        values.put("type", type);
        values.put("consumed", consumed);
        // document() with no path yields a new random id, which is returned so a test can fetch
        // that exact reward later.
        String id = db.collection("reward").document().getId();
        db.collection("reward").document(id).set(values);
        return id;
    }

    @Test
    public void countsOnlyTheUsersUnconsumedWatermarkRewards() {
        // Only the first two rewards match all three conditions (current owner, watermark type,
        // not consumed); the consumed one, the other type and the other owner are excluded, so the
        // count is 2.
        addReward(userId, "remove_watermark", false);
        addReward(userId, "remove_watermark", false);
        addReward(userId, "remove_watermark", true);
        addReward(userId, "other", false);
        addReward("someone-else", "remove_watermark", false);

        assertEquals(Integer.valueOf(2), value(new FirebaseRewardRepository().getRewardCount()));
    }

    @Test
    public void consumingMarksOneRewardAndLowersTheCount() {
        String first = addReward(userId, "remove_watermark", false);
        String second = addReward(userId, "remove_watermark", false);
        FirebaseRewardRepository repository = new FirebaseRewardRepository();

        // The first consume returns true and drops the count from 2 to 1.
        assertTrue(value(repository.consumeWatermarkReward()));
        assertEquals(Integer.valueOf(1), value(repository.getRewardCount()));

        Task<DocumentSnapshot> a = db.collection("reward").document(first).get();
        Task<DocumentSnapshot> b = db.collection("reward").document(second).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Either reward may have been picked, so the one with consumed set to true is taken; if
        // neither is set it falls to b, whose missing consumed_time then fails the check.
        DocumentSnapshot consumed = Boolean.TRUE.equals(a.getResult().get("consumed")) ? a.getResult() : b.getResult();
        // The merge keeps the reward's owner and type next to the consumed flag.
        assertEquals(userId, consumed.getString("owner_id"));
        assertEquals("remove_watermark", consumed.getString("type"));
        assertNotNull(consumed.get("consumed_time"));

        assertTrue(value(repository.consumeWatermarkReward()));
        // The second consume takes the last reward, so the count reaches 0 and a further consume
        // has nothing to mark.
        assertEquals(Integer.valueOf(0), value(repository.getRewardCount()));
        // With none left, consuming fails.
        run(repository.consumeWatermarkReward()).assertError(Exception.class);
    }
}
