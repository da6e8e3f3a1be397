/*
 * Seeds CommunityApi's server with a post of the signed-in user and three actions by bob. It then
 * runs the notification presenter into a recording view and checks the order, types and payloads
 * of the listed items. It also checks the row kinds the adapter picks for them. seedNotifications
 * is public and static, so other tests can reuse the same seed, and it returns the signed-in
 * user's id. The server is stopped after each test.
 */
package com.selbelor.lucidpix.ui.community.notificationcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.model.gallery.IMessageItem;
import com.selbelor.lucidpix.model.gallery.MessageItem;
import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

/**
 * The notification centre lists what others did on the API (a like, a follow, a new post of a
 * followed user), newest first, each with its type, payload and row kind.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPresenterTest {

    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    /** Seeds a post of the signed-in user and lets "bob" like it, follow the user and post. */
    public static String seedNotifications() throws Exception {
        String me = CommunityApi.signIn();
        CommunityApi.start("{\"users\":[{\"id\":\"bob\",\"name\":\"Bob\"}],\"posts\":[{\"id\":\"mine\",\"user_id\":\""
                + me + "\",\"image\":\"mine.jpg\"}]}");
        // Each call acts as the named user: bob likes the post and follows the signed-in user, is
        // followed back, and then shares an image, so his new post counts as a followed user's
        // post.
        CommunityApi.call("like", "bob", "\"post_id\":\"mine\",\"like\":true");
        CommunityApi.call("follow", "bob", "\"target_user_id\":\"" + me + "\"");
        CommunityApi.call("follow", me, "\"target_user_id\":\"bob\"");
        CommunityApi.call("image/share", "bob", "\"image_id\":\"bobs\",\"jpeg\":\"AAEC\",\"png\":\"AwQF\"");
        return me;
    }

    @Test
    public void listsTheNotificationsWithTheirTypes() throws Exception {
        seedNotifications();
        NotiView view = new NotiView();
        NotificationPresenter<NotificationContract.View2> presenter = new NotificationPresenter<>(
                new CompositeDisposable(), SchedulerProvider.getInstance(),
                RepositoryFactory.getInstance(RuntimeEnvironment.getApplication()).getRepository());
        presenter.attachView(view);

        presenter.loadNotifications();
        // This waits for both the list and the hidden progress, so the checks don't run while
        // loading is still under way.
        CommunityApi.await(() -> view.items != null && view.progressHidden);

        // There are three items, not four, because the signed-in user's own follow of bob gives
        // that user no notification. Newest first puts bob's share at index 0 and the like, the
        // earliest action, at index 2.
        assertEquals(3, view.items.size());
        assertEquals("ch_new_post", view.items.get(0).getType());
        assertEquals("ch_user_followed", view.items.get(1).getType());
        assertEquals("ch_post_liked", view.items.get(2).getType());
        assertEquals("Bob", ((MessageItem.PostAuthor) view.items.get(0).getPayload()).name);
        // The shared image_id becomes the file name under files/. The like's payload carries the
        // liked post's own image, mine.jpg.
        assertTrue(((MessageItem.PostAuthor) view.items.get(0).getPayload()).imageUrl.endsWith("files/bobs.jpg"));
        assertEquals("Bob", ((MessageItem.UserProfile) view.items.get(1).getPayload()).name);
        assertTrue(((MessageItem.PostSender) view.items.get(2).getPayload()).imageUrl.endsWith("files/mine.jpg"));

        NotificationAdapter adapter = new NotificationAdapter(null);
        adapter.items.addAll(view.items);
        // Row kinds match the types: 4 for a new post, 3 for a follow and 2 for a like.
        assertEquals(4, adapter.getItemViewType(0));
        assertEquals(3, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(2));
        // createdAt is a string of epoch milliseconds, and the like, made during the seed, has to
        // fall within the last minute.
        long age = System.currentTimeMillis() - Long.parseLong(view.items.get(2).getCreatedAt());
        assertTrue(age >= 0 && age < 60_000);
    }

    static final class NotiView extends NoOpBaseView implements NotificationContract.View2 {
        List<IMessageItem> items;
        boolean progressHidden;

        @Override
        public void showNotifications(List<IMessageItem> items) {
            this.items = items;
        }

        @Override
        public void hideProgress() {
            progressHidden = true;
        }
    }
}
