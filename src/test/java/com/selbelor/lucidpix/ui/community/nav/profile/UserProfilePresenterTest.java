/*
 * Runs the profile presenter against the local API server that CommunityApi starts with a seed of
 * posts and follows, then checks the counts given to a recording view and the numbers stored for
 * the signed-in user in MMKV. The test signs in, seeds the server, attaches the view and calls
 * loadCounts, then polls until the view holds a following count.
 */
package com.selbelor.lucidpix.ui.community.nav.profile;

import static org.junit.Assert.assertEquals;

import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The profile presenter shows the signed-in user's post, follower and following counts the API
 * holds, and keeps them for the next start of the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfilePresenterTest {

    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    @Test
    public void showsAndKeepsTheCountsOfTheSignedInUser() throws Exception {
        String me = CommunityApi.signIn();
        // The follows map lists whom each user follows. bob and carol both follow the signed-in
        // user, which gives 2 followers, and that user follows only ann, which gives 1 following.
        // Posts a and b belong to the user and c belongs to ann, which gives 2 posts.
        CommunityApi.start("{\"posts\":[{\"id\":\"a\",\"user_id\":\"" + me + "\"},{\"id\":\"b\",\"user_id\":\"" + me
                + "\"},{\"id\":\"c\",\"user_id\":\"ann\"}],\"follows\":{\"bob\":[\"" + me + "\"],\"carol\":[\"" + me
                + "\",\"ann\"],\"" + me + "\":[\"ann\"]}}");
        CountsView view = new CountsView();
        UserProfilePresenter<UserProfileContract.ProfileView> presenter = new UserProfilePresenter<>(
                new CompositeDisposable(), SchedulerProvider.getInstance(),
                RepositoryFactory.getInstance(RuntimeEnvironment.getApplication()).getRepository());
        presenter.attachView(view);

        presenter.loadCounts();
        // This waits only on the following count, so the checks below assume posts and followers
        // are already set by then.
        CommunityApi.await(() -> view.following != null);

        assertEquals("2", view.posts);
        assertEquals("2", view.followers);
        assertEquals("1", view.following);
        // The view gets the counts as strings and MMKV keeps them as numbers under the user's id,
        // so the same three counts are checked in both forms.
        assertEquals(2, MmkvStore.getProfilePostTs(me));
        assertEquals(2, MmkvStore.getProfileFollowersTs(me));
        assertEquals(1, MmkvStore.getProfileFollowingsTs(me));
    }

    static final class CountsView extends NoOpBaseView implements UserProfileContract.ProfileView {
        String posts;
        String followers;
        String following;

        @Override
        public void showPostsCount(String number) {
            posts = number;
        }

        @Override
        public void showFollowingCount(String number) {
            following = number;
        }

        @Override
        public void showFollowersCount(String number) {
            followers = number;
        }
    }
}
