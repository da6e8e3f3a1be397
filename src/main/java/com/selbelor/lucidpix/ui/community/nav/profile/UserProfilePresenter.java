/*
 * Fetches the signed-in profile from the gallery repository on the io scheduler and handles it on
 * the ui scheduler. Each answer is first written to MmkvStore under the user's id and only then
 * shown, each count formatted by FormatUtils. A failed fetch is only logged.
 */
package com.selbelor.lucidpix.ui.community.nav.profile;

import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.gallery.GalleryRepository;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.FormatUtils;

import io.reactivex.disposables.CompositeDisposable;

import timber.log.Timber;

/**
 * Loads the profile counts from the gallery repository. Each answer is also kept per user, so the
 * profile can show the last counts before the next answer arrives.
 */
public final class UserProfilePresenter<V extends UserProfileContract.ProfileView>
        extends BasePresenter<V> implements UserProfileContract.Presenter<V> {

    private final GalleryRepository<Integer, String> repository;

    public UserProfilePresenter(CompositeDisposable disposables, SchedulerProvider helper,
                                GalleryRepository<Integer, String> repository) {
        super(disposables, helper);
        this.repository = repository;
    }

    @Override
    public void loadCounts() {
        // The subscription joins the presenter's composite, so clearing that composite ends a
        // pending fetch.
        disposables.add(repository.getProfile()
                .subscribeOn(helper.io())
                .observeOn(helper.ui())
                .subscribe(this::onProfile, error -> Timber.w(error, "loadCounts")));
    }

    private void onProfile(ProfileResponse profile) {
        // Stored before the attachment check, so counts that arrive after the view has gone still
        // update the store.
        MmkvStore.setProfilePostTs(profile.userId, profile.posts);
        MmkvStore.setProfileFollowersTs(profile.userId, profile.followers);
        MmkvStore.setProfileFollowingsTs(profile.userId, profile.followings);
        if (!isViewAttached2()) {
            return;
        }
        view.showPostsCount(FormatUtils.formatCount(profile.posts));
        view.showFollowersCount(FormatUtils.formatCount(profile.followers));
        view.showFollowingCount(FormatUtils.formatCount(profile.followings));
    }
}
