/*
 * Shows the current user's profile: name, round portrait, a three-cell dashboard of post, follower
 * and following counts, a swipe panel and a pager of album tabs. onCreateView binds the views and
 * attaches a presenter. onViewReady fills the dashboard from cached counts, registers a Firebase
 * auth listener and binds the toolbar click streams. An auth change calls updateUI at once if the
 * fragment is visible; otherwise the user is parked in pendingUser until onResume. Album children
 * drive the toolbar through the selection callbacks, which swap it between the profile menu and a
 * selection menu and then rebind its click streams.
 */
package com.selbelor.lucidpix.ui.community.nav.profile;

import timber.log.Timber;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.ui.auth.firebaseui.AnonymousUpgradeActivity;
import com.selbelor.lucidpix.ui.base.BaseFragment;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.community.CommunityContract;
import com.selbelor.lucidpix.ui.community.nav.profile.album.PublicAlbumAdapter;
import com.selbelor.lucidpix.ui.community.nav.profile.album.PublicAlbumFragment;
import com.selbelor.lucidpix.ui.community.nav.profile.album.deleteable.DeletableAlbumContract;
import com.selbelor.lucidpix.ui.community.nav.profile.album.deleteable.SelectionListener;
import com.selbelor.lucidpix.ui.community.nav.profile.widget.SwipeProfileLayout;
import com.selbelor.lucidpix.ui.settings.SettingsActivity;
import com.selbelor.lucidpix.ui.splash.SplashActivity;
import com.selbelor.lucidpix.utils.AuthProviderUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.FormatUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

import com.jakewharton.rxbinding3.view.RxMenuItem;
import com.jakewharton.rxbinding3.view.RxView;

import kotlin.Unit;

/**
 * Fragment of users profile
 */
public class UserProfileFragment extends BaseFragment implements
        SelectionListener,
        UserProfileContract.ProfileView {
    /**
     * Request code used both by the upgrade button and by the swipe panel's login request.
     * onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_ANONYMOUS_UPGRADE = 55988;
    private AppPreferences authPrefs;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * The latest user reported by the auth listener while the fragment was not visible. onResume
     * applies it through updateUI and then clears it.
     */
    FirebaseUser pendingUser;
    private ProfilePagerAdapter pagerAdapter;

    @BindView(R.id.swipe_detail)
    SwipeProfileLayout mBioSwipePicker;
    @BindView(R.id.dash_board)
    ViewGroup mDashBoard;
    @BindView(R.id.display_portrait)
    ImageView mDisplayPortrait;
    @BindView(R.id.pro_user_badge)
    ImageView mProUserBadge;
    @BindView(R.id.display_name)
    TextView mDisplayName;
    @BindView(R.id.display_location)
    TextView mDisplayLocation;
    @BindView(R.id.button_anonymous_upgrade)
    Button mButtonAnonymousUpgrade;
    @BindView(R.id.album_pager2)
    ViewPager2 mTabAlbumPager;
    /**
     * Dashboard cells stay null until onViewReady builds them from dash_item1, dash_item2 and
     * dash_item3. The show…Count methods write into them.
     */
    ProfileItem postsItem;
    ProfileItem followersItem;
    ProfileItem followingItem;

    @BindView(R.id.tool_bar)
    Toolbar mToolBar;
    @BindView(R.id.tab_layout)
    TabLayout mTabs;
    @BindView(R.id.tool_bar_title)
    TextView mToolBarTitle;
    private String userName;
    /**
     * Set by onSelectionChanged. endSelection uses it for a single delete and then sets it back to
     * null.
     */
    private DeletableAlbumContract.Selectable selectionCallback;
    private UserProfileContract.Presenter<UserProfileContract.ProfileView> presenter;

    /**
     * Returns early unless isActive(). A null user clears name and location, shows the anonymous
     * portrait and starts SplashActivity. Otherwise the name and photo come from UserDisplayInfo.
     * The upgrade button shows only for anonymous users and the dashboard only for other users.
     * Name and photo then go to the album children, the swipe panel refreshes, and the login
     * provider is synced.
     */
    private void updateUI(FirebaseUser user) {
        if (!isActive()) {
            return;
        }

        if (user == null) {
            Timber.d("updateUI: FirebaseUser is null e.g. signed_out");
            mDisplayName.setText(null);

            // Decodes the bundled anonymous drawable as RGB_565, which takes two bytes per pixel
            // instead of four, and crops it to a circle.
            Glide.with(UserProfileFragment.this)
                    .load(Integer.valueOf(R.drawable.ic_anonymous))
                    .apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_RGB_565))
                    .into(mDisplayPortrait);

            mDisplayLocation.setText("");
            SplashActivity.start(getContext());
        } else {
            // User is signed in
            Timber.d("updateUI:signed_in: %s", user.getUid());
            UserDisplayInfo info = new UserDisplayInfo(user).resolve();
            // set userName for profile:
            String userName = info.displayName;
            Uri photoUrl = info.photoUrl;
            Timber.d("updateUI:username[%s] photoUrl[%s]", userName, photoUrl);
            mDisplayName.setText(userName);
            this.userName = userName;

            // A null or empty photo URI loads the anonymous drawable directly. The same drawable
            // is the placeholder and the error image, so it also shows while a URL loads or after
            // a load fails.
            Glide.with(UserProfileFragment.this)
                    .load(isEmptyUri(photoUrl)
                            ? (Object) Integer.valueOf(R.drawable.ic_anonymous) : (Object) photoUrl)
                    .placeholder(R.drawable.ic_anonymous)
                    .error(R.drawable.ic_anonymous).apply(RequestOptions.circleCropTransform())
                    .into(mDisplayPortrait);

            mButtonAnonymousUpgrade.setVisibility(
                    user.isAnonymous() ? View.VISIBLE : View.GONE);
            mDisplayLocation.setVisibility(View.GONE);
            // Dash board
            mDashBoard.setVisibility(user.isAnonymous() ? View.GONE : View.VISIBLE);

            // Handle album user
            updateAlbumUser(userName, isEmptyUri(photoUrl) ? null : photoUrl);
            // refresh mBioSwipePicker
            mBioSwipePicker.refresh();

            // Sync authProvider
            syncProviderLogin(user);
        }
    }

    /**
     * Called from the selection toolbar's close icon. It only asks the selectable to leave
     * selection mode, and the clicked view is ignored.
     */
    private static void cancelSelection(DeletableAlbumContract.Selectable selectable, View view) {
        selectable.exitSelection();
    }

    /**
     * Reaches only the PublicAlbumFragments already attached to the child fragment manager. Pages
     * the pager has not created yet get nothing from this call.
     */
    private void updateAlbumUser(String userName, Uri photoUrl) {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof PublicAlbumFragment) {
                ((PublicAlbumFragment) f).setAlbumUser(userName, photoUrl);
            }
        }
    }

    /**
     * Takes the Unit emitted by RxView clicks so it can be subscribed as a method reference.
     */
    private void launchUpgrade(Unit unit) throws Exception {
        AnonymousUpgradeActivity.startForResult(this, REQUEST_ANONYMOUS_UPGRADE);
    }

    /**
     * Skips albums whose adapter is still null. notifyDataSetChanged runs only when the proUser
     * flag really changes, so repeated calls with the same value cause no rebind.
     */
    private void setProAlbums(boolean isPro) {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof PublicAlbumFragment) {
                PublicAlbumFragment albumFragment = (PublicAlbumFragment) f;
                if (albumFragment.adapter != null) {
                    PublicAlbumAdapter adapter = albumFragment.adapter;
                    if (adapter.proUser != isPro) {
                        adapter.proUser = isPro;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Both null and Uri.EMPTY count as "no photo".
     */
    public static boolean isEmptyUri(Uri uri) {
        return uri == null || Uri.EMPTY.equals(uri);
    }

    @Override
    public final void onVisible() {
        super.onVisible();

        AnalyticsHub.logScreen("profile", "CommunityActivity");

        // snap the swipe picker back to its anchor page
        if (mBioSwipePicker.isAnchorEnabled()
                && mBioSwipePicker.mPager2Detail.getCurrentItem() != mBioSwipePicker.anchorPosition) {
            Timber.d("forceAnchor been invoked");
            mBioSwipePicker.mPager2Detail.setCurrentItem(mBioSwipePicker.anchorPosition);
        }
        // Counts and the pro badge are refreshed each time the page becomes visible, not only the
        // first time.
        presenter.loadCounts();
        // refresh pro badge
        refreshProBadge();
        FirebaseInAppMessaging.getInstance().triggerEvent("inAppMsg_profile");
    }

    @Override
    public final void onInvisible() {
        super.onInvisible();
    }

    @Override
    public final void onAlbumUpdated() {
        if (!isActive()) {
            return;
        }

        mBioSwipePicker.refresh();
    }

    @Override
    public final void onViewReady(@NonNull View basic) {
        // Both views start hidden; updateUI later shows the upgrade button for anonymous users
        // only.
        mDisplayLocation.setVisibility(View.GONE);
        mButtonAnonymousUpgrade.setVisibility(View.GONE);
        // throttleFirst keeps only the first click in each one-second window, so a double tap
        // opens the upgrade screen once.
        disposables.add(RxView.clicks(mButtonAnonymousUpgrade)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(this::launchUpgrade));

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the empty id becomes the key for reading the cached counts.
        String userId = user == null ? "" : user.getUid();
        postsItem = new ProfileItem(this, mDashBoard.findViewById(R.id.dash_item1));
        postsItem.itemNote.setText(R.string.profile_posts);
        // Shows the cached count at once. showPostsCount, showFollowersCount and
        // showFollowingCount overwrite these values when they are called with a non-empty string.
        postsItem.itemCount.setText(FormatUtils.formatCount(MmkvStore.getInstance().getProfilePostTs(userId)));

        followersItem = new ProfileItem(this, mDashBoard.findViewById(R.id.dash_item2));
        followersItem.itemNote.setText(R.string.profile_followers);
        followersItem.itemCount.setText(FormatUtils.formatCount(MmkvStore.getInstance().getProfileFollowersTs(userId)));

        followingItem = new ProfileItem(this, mDashBoard.findViewById(R.id.dash_item3));
        followingItem.itemNote.setText(R.string.following_btn);
        followingItem.itemCount.setText(FormatUtils.formatCount(MmkvStore.getInstance().getProfileFollowingsTs(userId)));

        // Hook up firebase auth stateChange:
        firebaseAuth = FirebaseAuth.getInstance();
        // Removes the listener left by an earlier view, so a recreated view does not register two
        // listeners that both call updateUI.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        // Firebase calls this listener once when it is registered and again on each sign-in or
        // sign-out. A hidden fragment only stores the user; onResume applies it later.
        authStateListener = firebaseAuth -> {
            Timber.d("onAuthStateChanged");
            if (isVisible()) {
                updateUI(firebaseAuth.getCurrentUser());
            } else {
                this.pendingUser = firebaseAuth.getCurrentUser();
            }
        };
        firebaseAuth.addAuthStateListener(authStateListener);
        // hook up album Tab
        pagerAdapter = new ProfilePagerAdapter(this);
        mTabAlbumPager.setAdapter(pagerAdapter);
        mTabAlbumPager.setCurrentItem(0);

        // The swipe panel adds its subscriptions to this fragment's disposables, so they are
        // disposed together with the fragment's own subscriptions.
        mBioSwipePicker.setCompositeDisposable(disposables);
        mBioSwipePicker.setCallback(new SwipeProfileLayout.Callback() {
            @Override
            public boolean isHostActive() {
                return isActive();
            }

            @Override
            public final void onLoginRequested() {
                //goto login page
                AnonymousUpgradeActivity.startForResult(UserProfileFragment.this, REQUEST_ANONYMOUS_UPGRADE);
            }
        });

        // Binds the click streams for the items in the toolbar menu the fragment starts with.
        bindToolbarActions();
    }


    @Override
    public final void onSelectionChanged(DeletableAlbumContract.Selectable callback, int selected) {
        if (!isActive()) {
            return;
        }

        this.selectionCallback = callback;

        Menu menu = mToolBar.getMenu();
        if (menu != null) {
            // Clears the old menu first so its items are not kept alongside the inflated selection
            // menu.
            menu.clear();
        }

        mToolBar.setNavigationIcon(R.drawable.ic_close_lucid_deep_blue_24dp);
        mToolBarTitle.setText(MessageFormat.format("{0} {1}", selected, getString(R.string.already_selected)));

        mToolBar.setNavigationOnClickListener(view -> cancelSelection(callback, view));

        mToolBar.inflateMenu(R.menu.profile_menu_selection);

        // inflateMenu created new item objects, so their clicks have to be subscribed again.
        bindToolbarActions();
    }

    @Override
    public final void onSelectionCleared() {
        if (!isActive()) {
            return;
        }

        Menu menu = mToolBar.getMenu();
        if (menu != null) {
            menu.clear();
        }

        // back to the plain profile toolbar
        mToolBar.setNavigationIcon(null);
        mToolBar.setNavigationOnClickListener(null);
        mToolBarTitle.setText(R.string.profile_title);

        mToolBar.inflateMenu(R.menu.menu_profile);

        bindToolbarActions();
    }

    /**
     * One dashboard cell with a label and a count, bound from the given row view. It holds the
     * fragment weakly and, after the first layout pass, widens the label if its text would not
     * fit.
     */
    static class ProfileItem {
        final View itemView;
        @BindView(R.id.item_note)
        TextView itemNote;
        @BindView(R.id.item_count)
        TextView itemCount;
        WeakReference<BaseFragment> fragmentRef;

        ProfileItem(UserProfileFragment fragment, View itemView) {
            fragmentRef = new WeakReference<>(fragment);
            this.itemView = itemView;

            ButterKnife.bind(this, itemView);
            itemNote.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // The listener removes itself right away, so the width check runs only once
                    // per cell.
                    itemNote.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Skips the width check if the host fragment is no longer active.
                    if (fragmentRef == null || !fragmentRef.get().isActive()) return;

                    float textSize = itemNote.getTextSize();
                    TextPaint mPaint = itemNote.getPaint();
                    // workaround TextView Layout:
                    mPaint.setTextSize(textSize);
                    // Measures the label's full text with its own paint and current text size,
                    // which gives the width the text needs on one line.
                    float measureTextWidth = mPaint.measureText(itemNote.getText().toString());
                    Timber.d("profileInfo-DashItem onItemViewCreated(): 1)textSize[%f] by autoScale, 2)measureTextWidth[%f]",
                            textSize, measureTextWidth);

                    // Rounds up so that, for example, a measured width of 57.3 px becomes 58 and
                    // no pixel is cut off. The label is only ever widened, never narrowed.
                    int width = (int) Math.ceil(measureTextWidth);
                    ViewGroup.LayoutParams params = itemNote.getLayoutParams();
                    if (params.width < width) {
                        params.width = width;
                        itemNote.setLayoutParams(params);
                    }
                }
            });
        }
    }

    /**
     * Bound to the delete-photo menu item. With no pending selection it does nothing. Otherwise it
     * asks the selectable to delete and drops the reference, so a second click cannot repeat the
     * delete.
     */
    private void endSelection(Unit unit) throws Exception {
        if (selectionCallback == null) return;

        selectionCallback.deleteSelection();
        selectionCallback = null;
    }

    /**
     * Logs the click with source code 8 and opens the invite sheet with the same code. The sheet
     * opens only if the host activity implements CommunityView.
     */
    private void onInviteFriends(Unit unit) throws Exception {
        AnalyticsHub.logEventWithStringParam("invite_friend_sheet_click", "source",
                AnalyticsLabels.getSourceName(8));
        Timber.d("menuItem click action_invite_friends2");

        FragmentActivity activity = getActivity();
        if (activity instanceof CommunityContract.CommunityView) {
            ((CommunityContract.CommunityView) activity)
                    .showInviteFriends(Integer.valueOf(8));
        }
    }

    private void onSettingsClick(Unit unit) throws Exception {
        // from ToolBar Menu Action Setting
        SettingsActivity.start(getActivity());
        AnalyticsHub.logEvent("camera_setting");
    }

    /**
     * Subscribes only to the items present in the current menu: settings, invite and delete.
     * Settings and invite listen on the item's action view, while delete listens on the menu item
     * itself. Each stream passes at most one click per second.
     */
    private void bindToolbarActions() {
        //noinspection ConstantConditions
        if (mToolBar.getMenu().findItem(R.id.action_settings) != null) {
            disposables.add(RxView.clicks(mToolBar.getMenu()
                    .findItem(R.id.action_settings).getActionView())
                    .throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onSettingsClick));
        }
        //noinspection ConstantConditions
        if (mToolBar.getMenu().findItem(R.id.action_invite_friends2) != null) {
            disposables.add(RxView.clicks(mToolBar.getMenu()
                    .findItem(R.id.action_invite_friends2).getActionView())
                    .throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onInviteFriends));
        }

        //noinspection ConstantConditions
        if (mToolBar.getMenu()
                .findItem(R.id.action_delete_photo) != null) {
            disposables.add(RxMenuItem
                    .clicks(mToolBar.getMenu().findItem(R.id.action_delete_photo))
                    .throttleFirst(1, TimeUnit.SECONDS).subscribe(this::endSelection));
        }
    }

    @Override
    public final void showPostsCount(String number) {
        if (!isActive()) {
            return;
        }

        if (TextUtils.isEmpty(number)) return;

        postsItem.itemCount.setText(number);
    }

    @Override
    public final void showFollowingCount(String number) {
        if (!isActive()) {
            return;
        }

        if (TextUtils.isEmpty(number)) return;

        followingItem.itemCount.setText(number);
    }

    @Override
    public final void showFollowersCount(String number) {
        if (!isActive()) {
            return;
        }

        if (TextUtils.isEmpty(number)) return;

        followersItem.itemCount.setText(number);
    }

    @Override
    public final boolean interceptBackPress() {
        // depend on currentItem of the parentPager
        // propagate back press event to deletable child:
        if ((getActivity() instanceof CommunityActivity)
                && (((CommunityActivity) getActivity()).getCurrentTabIndex() != 1)) {
            // parentPager out of profile
            return super.interceptBackPress();
        }
        // current selected profile TabPage
        List<Fragment> subs = getChildFragmentManager().getFragments();
        if (subs.isEmpty()) {
            return super.interceptBackPress();
        }
        for (Fragment fragment : subs) {
            if ((fragment instanceof DeletableAlbumContract.Selectable)
                    && (fragment instanceof BaseFragment)) {
                BaseFragment album = (BaseFragment) fragment;
                if (album.interceptBackPress()) {
                    return true;
                }
            }
        }

        return super.interceptBackPress();
    }

    /**
     * Handles the result of AnonymousUpgradeActivity.
     *
     * @param requestCode    request Code
     * @param resultCode     result Code from AnonymousUpgradeActivity cancelled or success(account upgrade)
     * @param data           result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes pass through untouched. Result codes other than OK or
        // CANCELED are only logged.
        if (requestCode == REQUEST_ANONYMOUS_UPGRADE) {
            Timber.d("onActivityResult: %d", resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // handle Anonymous Upgrade success:
                updateUI(FirebaseAuth.getInstance().getCurrentUser());
                if (isActive()) {
                    // refresh entrance
                    mBioSwipePicker.reload();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Timber.d("cancel Upgrade");
                // handle Anonymous Upgrade Cancelled:
                showToast(R.string.sign_in_cancelled);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        // Used by syncProviderLogin to compare and store the last login provider.
        this.authPrefs = new SharedPrefsAppPreferences(getContext());
        unbinder = ButterKnife.bind(this, view);

        // The presenter gets its own CompositeDisposable, separate from the fragment's
        // disposables. It is attached here and detached in onDestroyView, so it is tied to the
        // view's lifetime rather than the fragment's.
        this.presenter = new UserProfilePresenter<>(
                new CompositeDisposable(),
                SchedulerProvider.getInstance(),
                RepositoryFactory.getInstance(getContext()).getRepository()
        );
        presenter.attachView(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters the auth listener so Firebase stops calling back into this fragment after
        // destruction, then drops the remaining references.
        if (authStateListener != null) {
            if (firebaseAuth != null) {
                // remove addAuthStateListener
                firebaseAuth.removeAuthStateListener(authStateListener);
                // mark GC immediately
                firebaseAuth = null;
            }
            authStateListener = null;
        }

        if (firebaseAuth != null) {
            // mark GC immediately
            firebaseAuth = null;
        }

        if (pendingUser != null) {
            pendingUser = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Paired with attachView in onCreateView.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies an auth change that arrived while the fragment was hidden, then clears it so it
        // is applied only once.
        if (pendingUser != null) {
            // sync:
            updateUI(pendingUser);
            pendingUser = null;
        }

        refreshProBadge();
    }

    /**
     * Acts only when the host is a CommunityActivity. It sets the pro badge, the swipe panel's pro
     * page and the album adapters from the activity's isProUser; any other host leaves all three
     * unchanged.
     */
    private void refreshProBadge() {
        FragmentActivity activity = getActivity();
        if (activity instanceof CommunityActivity) {
            boolean isPro = ((CommunityActivity) activity).isProUser();
            mProUserBadge.setVisibility(isPro ? View.VISIBLE : View.GONE);
            // refresh pro swipe slide page
            mBioSwipePicker.setProUser(isPro);
            // refresh pro Album items
            setProAlbums(isPro);
        }
    }

    /**
     * Works out the name and photo to show for a Firebase user. resolve must be called before the
     * public fields are read.
     */
    public static final class UserDisplayInfo {
        private FirebaseUser user;
        public String displayName;
        public Uri photoUrl;

        public UserDisplayInfo(FirebaseUser user) {
            this.user = user;
        }

        public final UserDisplayInfo resolve() {
            displayName = user.getDisplayName();
            Timber.d("updateUI:userName: [%s]", displayName);
            photoUrl = user.getPhotoUrl();
            List<? extends UserInfo> providers = new ArrayList<>(user.getProviderData());

            // Fall back to provider data when name or photo is missing
            if (TextUtils.isEmpty(displayName) || isEmptyUri(photoUrl)) {
                for (UserInfo profile : providers) {
                    if (profile != null) {
                        String providerId = profile.getProviderId();

                        // preferred data:
                        displayName = profile.getDisplayName();
                        Timber.d("updateUI:userName pass candidate: [%s]", displayName);
                        photoUrl = profile.getPhotoUrl();
                        Timber.d("onAuthStateChanged: use providerId %s", providerId);

                        if (!TextUtils.isEmpty(displayName) && !isEmptyUri(photoUrl)) {
                            Timber.d("updateUI:userName pass check: [%s]", displayName);
                            break;
                        }

                    }
                }
            }

            if (TextUtils.isEmpty(displayName)) {
                //noinspection ConstantConditions
                String email = user.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    // Uses the part of the email before the first @, so x@y gives x. An email with
                    // no @ is used whole.
                    displayName = email.indexOf('@') < 0 ? email : email.substring(0, email.indexOf('@'));
                } else {
                    displayName = "No Name";
                }
            }

            // Anonymous users always get the localized anonymous name, whatever was resolved
            // above.
            if (user.isAnonymous()) {
                displayName = LucidPixApplication.getInstance().getString(R.string.profile_anon_user_display_name);
            }

            return this;
        }
    }

    /**
     * Picks the first provider id that AuthProviderUtils supports, or an empty id if none does,
     * and maps it to a code. When the code is not -1 and isAuthProviderChanged reports a change,
     * it stores the code and logs a login event with the provider's source label. An unchanged
     * provider therefore logs nothing on repeated updateUI calls.
     */
    private void syncProviderLogin(@NonNull FirebaseUser user) {
        // HandleLoginTraction
        final String[] str = {""};
        for (UserInfo profile : user.getProviderData().toArray(new UserInfo[0])) {
            str[0] = profile.getProviderId();
            Timber.d("handleLoginTraction.linkProviderId [%s]", str[0]);
            if (AuthProviderUtils.isSupportedProvider(str[0])) {
                break;
            }
            // Resets the candidate after each unsupported id, so the loop ends with an empty id
            // when no provider matches.
            str[0] = "";
        }

        final String linkProviderId = str[0];
        final int providerLogin = AuthProviderUtils.getProviderCode(linkProviderId);
        Timber.d("handleLoginTraction.ResultProviderID = [%s]",
                TextUtils.isEmpty(linkProviderId) ? "anonymous" : linkProviderId);

        // compare the new providerId:
        if (providerLogin == -1 || !authPrefs.isAuthProviderChanged(providerLogin)) {
            return;
        }
        Timber.d("handleLoginTraction.AuthProviderChanged.Pref.ProviderID = [%s]", linkProviderId);

        authPrefs.setAuthProvider(providerLogin);
        Bundle params = new Bundle();
        params.putString("source", AuthProviderUtils.getSourceLabel(linkProviderId));
        AnalyticsHub.logEventWithParams("login", params);
    }
}
