/*
 * Seeds CommunityApi with one user and 25 posts, signs in, and reads the feed through a
 * FeedGalleryRepository. The repository is built on a local source plus gallery and social
 * repositories that share one AuthRepository. getFeedItems loads the first page, and each
 * getPagedItems call returns the whole list so far, which stops growing after the last post.
 */
package com.selbelor.lucidpix.data.repository.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.GalleryRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.SocialRepository;
import com.selbelor.lucidpix.data.repository.gallery.local.LocalGallerySource;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.community.CommunityApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed pages the posts the API holds, newest first, to the end of the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedGalleryRepositoryTest {

    @Before
    public void setUp() throws Exception {
        StringBuilder posts = new StringBuilder();
        // Post i gets id pi, title "post i", image pi.jpg and timestamp 1000+i, so p25 with 1025
        // is the newest and p1 with 1001 the oldest.
        for (int i = 1; i <= 25; i++) {
            if (i > 1) {
                posts.append(',');
            }
            posts.append("{\"id\":\"p").append(i).append("\",\"user_id\":\"author\",\"title\":\"post ")
                    .append(i).append("\",\"image\":\"p").append(i).append(".jpg\",\"depth\":\"p").append(i)
                    .append("_depth.png\",\"timestamp\":").append(1000 + i).append('}');
        }
        CommunityApi.start("{\"users\":[{\"id\":\"author\",\"name\":\"Ann\"}],\"posts\":[" + posts + "]}");
        CommunityApi.signIn();
    }

    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    private static FeedGalleryRepository<Integer, String> newRepository() {
        AuthRepository auth = new AuthRepository();
        return new FeedGalleryRepository<>(new LocalGallerySource(), new GalleryRepository(auth),
                new SocialRepository(auth));
    }

    private static List<String> titles(List<IGalleryItem<?>> items) {
        List<String> out = new ArrayList<>();
        for (IGalleryItem<?> item : items) {
            out.add(item.getTitle());
        }
        return out;
    }

    @Test
    public void pagesThePostsOfTheApiNewestFirst() {
        FeedGalleryRepository<Integer, String> repository = newRepository();

        List<IGalleryItem<?>> first = repository.getFeedItems().blockingFirst();
        List<IGalleryItem<?>> second = repository.getPagedItems().blockingFirst();
        List<IGalleryItem<?>> third = repository.getPagedItems().blockingFirst();
        List<IGalleryItem<?>> afterEnd = repository.getPagedItems().blockingFirst();

        // The first page holds ten posts, p25 down to p16; an item's title is the post id and its
        // subtitle is the post's title.
        assertEquals(10, first.size());
        assertEquals("p25", first.get(0).getTitle());
        assertEquals("p16", first.get(9).getTitle());
        assertEquals("post 25", first.get(0).getSubtitle());
        // The display name comes from the users entry matched by user_id, while the owner name is
        // the raw user_id.
        assertEquals("Ann", first.get(0).getDisplayName());
        assertEquals("author", first.get(0).getOwnerName());
        assertTrue((String) first.get(0).getImage(),
                ((String) first.get(0).getImage()).endsWith("/files/p25.jpg"));
        // Pages accumulate: ten more gives 20 ending at p6, and the last page adds only the five
        // left, giving 25 ending at p1.
        assertEquals(20, second.size());
        assertEquals("p6", second.get(19).getTitle());
        assertEquals(25, third.size());
        assertEquals("p1", third.get(24).getTitle());
        // A call past the end returns the same list again, neither empty nor longer.
        assertEquals(titles(third), titles(afterEnd));
    }
}
