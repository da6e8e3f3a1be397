/*
 * Builds the album from the gallery API. Once the view is ready it sets up a three-column grid. If
 * a user is signed in, it then walks every page of the gallery repository, keeps the items whose
 * owner name equals the user's uid and hands them to the adapter. Paging and filtering run on the
 * io scheduler, the result arrives on the ui scheduler, and the subscription joins the fragment's
 * disposables. After showing a result, it tells a parent that is a SelectionListener that the
 * album was updated; with no signed-in user the grid stays empty.
 */
package com.selbelor.lucidpix.ui.community.nav.profile.album;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.gallery.firebase.GalleryRepository;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.base.BaseFragment;
import com.selbelor.lucidpix.ui.community.nav.profile.album.deleteable.SelectionListener;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import timber.log.Timber;

/**
 * The signed-in user's posts among all pages the gallery API lists (the posts carry their author's id
 * as owner name). The profile tells it the name and photo of the album's user.
 */
public class PublicAlbumFragment extends BaseFragment {

    /**
     * Null until the view is created.
     */
    public PublicAlbumAdapter adapter;
    String userName;
    Uri userPhoto;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community_album, container, false);
    }

    @Override
    protected void onViewReady(View view) {
        RecyclerView list = view.findViewById(R.id.community_album_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new PublicAlbumAdapter();
        list.setAdapter(adapter);
        // The album is filtered by this uid, so with nobody signed in no page is requested at all.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        String uid = user.getUid();
        GalleryRepository gallery = new GalleryRepository(RepositoryFactory.getInstance(getContext()).lucidTokenSource);
        disposables.add(allPages(gallery, gallery.getItems())
                .map(items -> ownedBy(items, uid))
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribe(this::showAlbum, error -> Timber.w(error, "album")));
    }

    /**
     * The page and the ones after it, to the repository's empty answer past the last page, as one list.
     */
    private static Observable<List<IGalleryItem<String>>> allPages(GalleryRepository gallery,
                                                                   Observable<List<IGalleryItem<String>>> page) {
        // An empty page ends the walk and adds nothing. Otherwise getNextItems is called only
        // after this page has arrived, so pages are fetched strictly one after another, and the
        // rest is appended behind this page; pages of 3, then 2, then an empty one give a single
        // list of 5.
        return page.concatMap(items -> items.isEmpty() ? Observable.just(items)
                : Observable.defer(() -> allPages(gallery, gallery.getNextItems())).map(rest -> {
                    List<IGalleryItem<String>> all = new ArrayList<>(items);
                    all.addAll(rest);
                    return all;
                }));
    }

    /**
     * TextUtils.equals matches two nulls and rejects a null against a string, so an item with no
     * owner name is never kept for a signed-in uid.
     */
    private static List<IGalleryItem<?>> ownedBy(List<IGalleryItem<String>> items, String uid) {
        List<IGalleryItem<?>> owned = new ArrayList<>();
        for (IGalleryItem<String> item : items) {
            if (TextUtils.equals(uid, item.getOwnerName())) {
                owned.add(item);
            }
        }
        return owned;
    }

    private void showAlbum(List<IGalleryItem<?>> items) {
        // A result that comes back after the fragment stopped being active is dropped.
        if (!isActive()) {
            return;
        }
        adapter.setItems(items);
        // The parent is told only after the adapter holds the new items.
        if (getParentFragment() instanceof SelectionListener) {
            ((SelectionListener) getParentFragment()).onAlbumUpdated();
        }
    }

    public void setAlbumUser(String userName, Uri photoUrl) {
        this.userName = userName;
        this.userPhoto = photoUrl;
    }
}
