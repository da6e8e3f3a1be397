/*
 * Hosts a two-page ViewPager2, built in code to fill the frame, whose pages show an account line
 * and a membership line. The account page reads the current Firebase user at bind time. For a
 * signed-in user it shows signed-in text; otherwise it shows a sign-in entrance whose throttled
 * clicks reach the callback's onLoginRequested while the host is active. The membership page shows
 * pro or free text from the flag set by setProUser. Pages read this state only when bound, so
 * refresh and reload rebind them, and login clicks are subscribed only once setCompositeDisposable
 * has run and delivered only once setCallback has.
 */
package com.selbelor.lucidpix.ui.community.nav.profile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.lucidpix.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Swipeable pages under the profile's name: the account page (for an anonymous user an entrance
 * to sign in) and the membership page. The account page is the anchor the profile snaps back to.
 */
public class SwipeProfileLayout extends FrameLayout {

    public interface Callback {

        boolean isHostActive();

        void onLoginRequested();
    }

    public final ViewPager2 mPager2Detail;
    /**
     * Page 0, the account page, which reload returns to.
     */
    public final int anchorPosition = 0;
    private boolean proUser;
    /**
     * Supplied by the host; login click subscriptions are added to it so the host can end them.
     */
    private CompositeDisposable disposables;
    private Callback callback;

    public SwipeProfileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager2Detail = new ViewPager2(context);
        addView(mPager2Detail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPager2Detail.setAdapter(new PageAdapter());
    }

    /**
     * True when the pager has an adapter with a page at the anchor, which the two-page adapter set
     * in the constructor satisfies.
     */
    public boolean isAnchorEnabled() {
        return mPager2Detail.getAdapter() != null && mPager2Detail.getAdapter().getItemCount() > anchorPosition;
    }

    public void setCompositeDisposable(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setProUser(boolean proUser) {
        // Rebinds only on a change, so setting the same flag again does nothing.
        if (this.proUser != proUser) {
            this.proUser = proUser;
            refresh();
        }
    }

    /**
     * Rebinds the pages to the current account and membership.
     */
    public void refresh() {
        mPager2Detail.getAdapter().notifyDataSetChanged();
    }

    /**
     * Rebinds the pages and goes back to the anchor page.
     */
    public void reload() {
        refresh();
        mPager2Detail.setCurrentItem(anchorPosition, false);
    }

    /**
     * The click value is ignored; with no callback, or when the host is inactive, the click is
     * dropped.
     */
    private void requestLogin(Object click) {
        if (callback != null && callback.isHostActive()) {
            callback.onLoginRequested();
        }
    }

    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View page = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_community_swipe_page, parent, false);
            return new RecyclerView.ViewHolder(page) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView text = holder.itemView.findViewById(R.id.community_swipe_text);
            // Holders are reused between positions, so leftovers from an earlier bind are cleared
            // first: the click listener and the login subscription kept in the tag. Without this,
            // a page rebound after sign-in, or reused for membership, would still request login.
            holder.itemView.setOnClickListener(null);
            Object previous = holder.itemView.getTag();
            if (previous instanceof Disposable) {
                ((Disposable) previous).dispose();
                if (disposables != null) {
                    disposables.delete((Disposable) previous);
                }
            }
            holder.itemView.setTag(null);
            // The membership page depends only on proUser and gets no click handling.
            if (position == 1) {
                text.setText(proUser ? R.string.community_profile_pro_member : R.string.community_profile_free_member);
                return;
            }
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // An anonymous account counts as not signed in and gets the sign-in entrance too.
            if (user == null || user.isAnonymous()) {
                text.setText(R.string.community_profile_sign_in_entrance);
                if (disposables != null) {
                    // throttleFirst passes the first click and ignores the others for one second
                    // after it, so a quick double tap asks for login once.
                    Disposable loginClicks = RxView.clicks(holder.itemView)
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe(SwipeProfileLayout.this::requestLogin);
                    // Kept in the tag so that the next bind of this holder can dispose it.
                    holder.itemView.setTag(loginClicks);
                    disposables.add(loginClicks);
                }
            } else {
                text.setText(R.string.community_profile_signed_in);
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
