/*
 * Runs the invite repository against the Firebase instances inside Robolectric and checks the
 * Firestore records it leaves behind, not only what it returns. setUp signs out before each test,
 * so the signed-out test starts with no user, and the tests that need a user sign in anonymously
 * themselves. The await and result helpers idle the main looper so Firebase callbacks posted there
 * run before any assertion. Invite links are checked through "dynamic_link" records queried by
 * owner; referrer updates are checked through the "referrer" collection and its "referee"
 * subcollection.
 */
package com.selbelor.lucidpix.data.repository.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseInviteRepositoryTest {

    private FirebaseFirestore db;

    @Before
    public void setUp() {
        db = FirebaseFirestore.getInstance();
        FirebaseAuth.getInstance().signOut();
    }

    private static <T> T await(Single<T> single) {
        TestObserver<T> observer = single.test();
        // Idles the main looper at most 20 times and stops as soon as the Single emits or fails,
        // because the repository chains Firebase tasks whose callbacks each arrive on the main
        // looper; a Single still silent after 20 rounds fails assertValueCount(1).
        for (int i = 0; i < 20 && observer.valueCount() == 0 && observer.errorCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        observer.assertNoErrors();
        observer.assertValueCount(1);
        return observer.values().get(0);
    }

    private static <T> T result(Task<T> task) {
        // A single idle is expected to finish a plain Firestore or Auth task; if it has not,
        // isSuccessful is false and the assertion fails before getResult is reached.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isSuccessful());
        return task.getResult();
    }

    private List<DocumentSnapshot> linkRecords(String userId) {
        // Filtering on owner_id keeps records of other anonymous users in the same store out of
        // the count.
        QuerySnapshot q = result(db.collection("dynamic_link").whereEqualTo("owner_id", userId).get());
        return q.getDocuments();
    }

    @Test
    public void inviteLinkIsCreatedOnceAndThenServedFromItsRecord() {
        result(FirebaseAuth.getInstance().signInAnonymously());
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseInviteRepository repository = new FirebaseInviteRepository();

        String first = await(repository.getInviteLink());
        // The link is passed as the failure message so a wrong prefix shows the actual value.
        assertTrue(first, first.startsWith("https://invite.example/"));

        List<DocumentSnapshot> records = linkRecords(userId);
        assertEquals(1, records.size());
        DocumentSnapshot record = records.get(0);
        assertEquals(first, record.getString("short_link"));
        assertEquals("referrer", record.getString("type"));
        assertNotNull(record.get("create_time"));
        // The stored long link carries the deep link that names the inviter.
        Uri longLink = Uri.parse(record.getString("long_link"));
        // The "link" query parameter of the stored long link must equal the stored deep link.
        assertEquals(record.getString("deep_link"), longLink.getQueryParameter("link"));
        assertTrue(record.getString("deep_link").contains(userId));

        // A second request finds the saved link instead of adding another record.
        assertEquals(first, await(new FirebaseInviteRepository().getInviteLink()));
        // Still one record after the second call, so the link was read back rather than written
        // again.
        assertEquals(1, linkRecords(userId).size());
    }

    @Test
    public void inviteLinkNeedsASignedInUser() {
        TestObserver<String> observer = new FirebaseInviteRepository().getInviteLink().test();
        // No looper idling happens here, so the error must already have reached the observer
        // during subscribe.
        observer.assertError(IllegalArgumentException.class);
    }

    @Test
    public void updateReferrerLinksInviterAndReferee() {
        Map<String, Object> existing = new HashMap<>();
        existing.put("name", "inviter");
        // The inviter document exists beforehand with a name, so the later name check shows
        // updateReferrer keeps existing fields instead of replacing the document.
        result(db.collection("referrer").document("inviter-1").set(existing));

        assertTrue(await(new FirebaseInviteRepository().updateReferrer("referee-1", "inviter-1")));

        DocumentSnapshot inviter = result(db.collection("referrer").document("inviter-1").get());
        assertEquals(Boolean.TRUE, inviter.get("updated"));
        assertEquals("inviter", inviter.getString("name"));
        DocumentSnapshot referee = result(db.collection("referrer").document("referee-1").get());
        assertEquals("inviter-1", referee.getString("inviteby"));
        DocumentSnapshot relation = result(db.collection("referrer").document("inviter-1")
                .collection("referee").document("referee-1").get());
        assertTrue(relation.exists());
        assertNotNull(relation.get("timestamp"));
    }
}
