package com.selbelor.lucidpix.ui.community.nav.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.gallery.FeedGalleryRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.GalleryRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.SocialRepository;
import com.selbelor.lucidpix.data.repository.gallery.local.LocalGallerySource;
import com.selbelor.lucidpix.data.repository.referral.FirestorePostClickRecorder;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The feed presenter pages the posts of the API behind the challenge tile, falls back to the
 * bundled samples when the API is down, counts a like once and takes it back, and records a click.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPresenterTest {

    private final FeedView view = new FeedView();
    private GalleryPresenter<GalleryContract.View> presenter;
    /**
     * These counters are raised by the loading listener added in setUp; only the paging test reads
     * them.
     */
    private int started;
    private int finished;

    @Before
    public void setUp() throws Exception {
        StringBuilder posts = new StringBuilder();
        // Posts p1 to p25 get timestamps 1001 to 1025, so p25 is the newest; the seeded titles say
        // "post N", but the assertions compare item titles with the ids.
        for (int i = 1; i <= 25; i++) {
            posts.append(i > 1 ? "," : "").append("{\"id\":\"p").append(i)
                    .append("\",\"user_id\":\"ann\",\"title\":\"post ").append(i)
                    .append("\",\"image\":\"p.jpg\",\"depth\":\"p_depth.png\",\"timestamp\":").append(1000 + i).append('}');
        }
        CommunityApi.start("{\"users\":[{\"id\":\"ann\",\"name\":\"Ann\"}],\"posts\":[" + posts + "]}");
        CommunityApi.signIn();
        AuthRepository auth = new AuthRepository();
        // The feed repository combines the local samples, the API gallery and the social actions,
        // and the last two share one AuthRepository.
        presenter = new GalleryPresenter<>(new CompositeDisposable(), SchedulerProvider.getInstance(),
                new FeedGalleryRepository<>(new LocalGallerySource(), new GalleryRepository(auth), new SocialRepository(auth)),
                new FirestorePostClickRecorder());
        presenter.attachView(view);
        presenter.addLoadingListener(new LoadingListener() {
            @Override
            public void dataStartedLoading() {
                started++;
            }

            @Override
            public void dataFinishedLoading() {
                finished++;
            }
        });
    }

    @After
    public void tearDown() {
        presenter.detachView();
        CommunityApi.stop();
    }

    /**
     * Waits until exactly size items are recorded, then returns each item's title in feed order.
     */
    private List<String> loadedTitles(int size) throws InterruptedException {
        CommunityApi.await(() -> view.items != null && view.items.size() == size);
        List<String> titles = new ArrayList<>();
        for (Object item : view.items) {
            titles.add(((IGalleryItem<?>) item).getTitle());
        }
        return titles;
    }

    @Test
    public void pagesThePostsOfTheApiBehindTheChallengeTile() throws Exception {
        presenter.loadGallery();
        // The page size of 10 set by CommunityApi.start gives the challenge tile plus p25 down to
        // p16.
        List<String> first = loadedTitles(11);
        assertEquals("challenge00", first.get(0));
        assertEquals("p25", first.get(1));
        assertEquals("p16", first.get(10));

        presenter.loadMore();
        // The next page appends p15 down to p6 and leaves the first eleven items as they were.
        List<String> paged = loadedTitles(21);
        assertEquals(first, paged.subList(0, 11));
        assertEquals("p15", paged.get(11));
        assertEquals("p6", paged.get(20));
        // Across both loads the listener sees one start and one finish, and loading-more has
        // ended.
        CommunityApi.await(() -> finished == 1);
        assertEquals(1, started);
        assertFalse(presenter.isLoadingMore());
    }

    @Test
    public void fallsBackToTheSamplesWhenTheApiIsDown() throws Exception {
        // With the server stopped, the load falls back to samples: seven items with the challenge
        // tile first, the four named samples among them.
        CommunityApi.stop();
        presenter.loadGallery();
        List<String> titles = loadedTitles(7);
        assertEquals("challenge00", titles.get(0));
        assertTrue(titles.containsAll(java.util.Arrays.asList("cheers", "sample5", "snow", "sample4")));
    }

    @Test
    public void likeIsCountedOnceAndTakenBack() throws Exception {
        presenter.loadGallery();
        loadedTitles(11);
        IGalleryItem<?> post = (IGalleryItem<?>) view.items.get(1);
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();

        presenter.likeItem(post, true);
        CommunityApi.await(post::isLiked);
        // Clearing the local flag lets the second like be awaited again, yet the API still counts
        // one like from me.
        post.setLiked(false);
        presenter.likeItem(post, true);
        CommunityApi.await(post::isLiked);
        assertEquals(1, CommunityApi.likesOf("p25", me));

        // Unliking clears the flag, and the API's count drops back to 0.
        presenter.likeItem(post, false);
        CommunityApi.await(() -> !post.isLiked());
        assertEquals(0, CommunityApi.likesOf("p25", me));
    }

    @Test
    public void openingTheChallengeTileWritesItsFilesAndRecordsTheClick() throws Exception {
        presenter.loadGallery();
        loadedTitles(11);
        IGalleryItem<?> challenge = (IGalleryItem<?>) view.items.get(0);

        // Opening the challenge tile writes its image and depth files and passes their paths to
        // openViewer; both must be non-empty files.
        presenter.openItem(challenge, 0);
        CommunityApi.await(() -> view.openedImage != null);
        assertTrue(new File(view.openedImage).length() > 0);
        assertTrue(new File(view.openedDepth).length() > 0);
        assertEquals(challenge, view.openedItem);

        // A one-element holder lets the listener lambda store the snapshot; each poll issues the
        // query again until one click document is there.
        QuerySnapshot[] clicks = new QuerySnapshot[1];
        CommunityApi.await(() -> {
            FirebaseFirestore.getInstance().collection("Production").document("users").collection("post_clicks")
                    .get().addOnSuccessListener(snapshot -> clicks[0] = snapshot);
            return clicks[0] != null && clicks[0].size() == 1;
        });
        DocumentSnapshot click = clicks[0].getDocuments().get(0);
        assertEquals("challenge00", click.getString("post_id"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), click.getString("user_id"));
    }

    static final class FeedView extends NoOpBaseView implements GalleryContract.View {
        List items;
        String openedImage;
        String openedDepth;
        IGalleryItem openedItem;

        @Override
        public void setItems(List items) {
            // Copies the list so later changes to the list the presenter passed don't alter what
            // the test reads.
            this.items = new ArrayList<>(items);
        }

        @Override
        public void showLoading() {
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public void openViewer(String imagePath, String depthPath, IGalleryItem item, int position) {
            openedDepth = depthPath;
            openedItem = item;
            openedImage = imagePath;
        }

        @Override
        public void showError(int msgId) {
            // Error reports throw instead of passing quietly, so a presenter error shows up as an
            // AssertionError where it is raised.
            throw new AssertionError("error " + msgId);
        }

        @Override
        public void showError(String message) {
            throw new AssertionError(message);
        }
    }
}
