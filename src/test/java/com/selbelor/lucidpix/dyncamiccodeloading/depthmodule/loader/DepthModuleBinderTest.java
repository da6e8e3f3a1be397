/*
 * The first two tests call DepthModuleBinder.onResult directly with a fake presenter and compare
 * the depth repository held by the RepositoryFactory singleton before and after. The last two
 * clear that repository and start MainActivity through Robolectric, then look for the
 * "FeatureDownloadDialog" fragment. FakeView counts hideLoading calls and FakeSplitPresenter
 * counts requestDownload calls, so each test can tell which branch the binder took. Because the
 * factory is shared across tests, each test compares against the repository it read first rather
 * than assuming none is set.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.depth.DepthRepository;
import com.selbelor.lucidpix.dyncamiccodeloading.DynamicLoadingView;
import com.selbelor.lucidpix.dyncamiccodeloading.SplitPresenter;
import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

/**
 * When the split presenter reports the depth module installed, the binder loads its predictor by
 * name and puts a depth repository on it into RepositoryFactory, then ends the view's loading; when
 * the module is missing, it asks for the download and binds nothing. From the main screen's first
 * start, the offered download installs the module, which later starts bind without asking; a
 * recreated main screen keeps one download offer.
 */
@RunWith(RobolectricTestRunner.class)
public class DepthModuleBinderTest {

    @Test
    public void installedModuleIsBoundIntoRepositoryFactory() {
        // The presenter reports "DepthModelTFLite" through getModuleName, and true through both
        // isReady and isInstalled.
        FakeSplitPresenter presenter = new FakeSplitPresenter("DepthModelTFLite", true);
        RepositoryFactory factory = RepositoryFactory.getInstance(LucidPixApplication.getContext());
        DepthRepository before = factory.getDepthRepository();

        new DepthModuleBinder<>(presenter).onResult(true);

        DepthRepository bound = factory.getDepthRepository();
        // A different object shows the binder replaced the factory's repository.
        assertNotSame(before, bound);
        // The 6 by 4 input is not square, so swapping width and height in the depth map would fail
        // the size checks.
        Bitmap depth = bound.genDepth(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)).blockingFirst();
        assertEquals(6, depth.getWidth());
        assertEquals(4, depth.getHeight());
        // Loading ended exactly once, and no download was asked for.
        assertEquals(1, presenter.view.hidden);
        assertEquals(0, presenter.downloads);
    }

    @Test
    public void missingModuleIsRequestedAndNothingBound() {
        FakeSplitPresenter presenter = new FakeSplitPresenter("DepthModelTFLite", false);
        RepositoryFactory factory = RepositoryFactory.getInstance(LucidPixApplication.getContext());
        DepthRepository before = factory.getDepthRepository();

        new DepthModuleBinder<>(presenter).onResult(true);

        // The same object as before shows nothing was bound.
        assertSame(before, factory.getDepthRepository());
        assertEquals(1, presenter.downloads);
        assertEquals(0, presenter.view.hidden);
    }

    @Test
    public void downloadOfferedAtFirstStartInstallsTheModuleForLaterStarts() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        RepositoryFactory factory = RepositoryFactory.getInstance(LucidPixApplication.getContext());
        // Clearing the depth repository makes MainActivity start as if no module were bound.
        factory.setDepthRepository(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity first = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // The download is driven from the first activity; the repository bound by it is kept for
        // comparison.
        CommunityApi.downloadDepthModel(first);
        DepthRepository bound = factory.getDepthRepository();
        // No download dialog remains once the module is in place.
        assertNull(first.getSupportFragmentManager().findFragmentByTag("FeatureDownloadDialog"));

        // Installed now: a later start offers no download and binds the module at once.
        MainActivity later = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // Idling lets work the later start posts to the main looper run before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(later.getSupportFragmentManager().findFragmentByTag("FeatureDownloadDialog"));
        // A new repository, different from the one after the download, shows the later start bound
        // the module again.
        assertNotSame(bound, factory.getDepthRepository());
    }

    @Test
    public void recreatedMainScreenKeepsOneDownloadOffer() {
        FirebaseAuth.getInstance().signInAnonymously();
        RepositoryFactory.getInstance(LucidPixApplication.getContext()).setDepthRepository(null);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Idling lets the first start show its download offer.
        ShadowLooper.idleMainLooper();

        // Turning the device recreates the screen with the offer it showed; no second offer is shown.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        // getShownDialogs also lists the dialog of the activity before recreation, so only dialogs
        // owned by the new activity are kept, and a Set counts a repeated entry once.
        Set<Dialog> offers = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getOwnerActivity() == screen.get()) {
                offers.add(dialog);
            }
        }
        // Exactly one offer on the recreated screen, with its fragment still present under its
        // tag.
        assertEquals(1, offers.size());
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("FeatureDownloadDialog"));
    }

    /**
     * Records only how often hideLoading is called; every other view callback does nothing.
     */
    private static final class FakeView extends NoOpBaseView implements DynamicLoadingView {
        int hidden;

        @Override public void showMessage(String message) {}
        @Override public void showProgress(int percent) {}
        @Override public void hideLoading() { hidden++; }
        @Override public void onInstallFailed(SplitInstallSessionState installState, String moduleName) {}
    }

    /**
     * isReady and isInstalled both return the same flag; loadModule does nothing, so any binding
     * seen in the tests comes from DepthModuleBinder itself. isViewAttached always returns true,
     * so the binder can always reach the view.
     */
    private static final class FakeSplitPresenter implements SplitPresenter<FakeView> {
        final FakeView view = new FakeView();
        final String moduleName;
        final boolean installed;
        int downloads;

        FakeSplitPresenter(String moduleName, boolean installed) {
            this.moduleName = moduleName;
            this.installed = installed;
        }

        @Override public boolean isReady() { return installed; }
        @Override public boolean isInstalled() { return installed; }
        @Override public void requestDownload() { downloads++; }
        @Override public void loadModule(boolean updateView) {}
        @Override public String getModuleName() { return moduleName; }
        @Override public FakeView getView() { return view; }
        @Override public boolean isViewAttached() { return true; }
        @Override public void attachView(FakeView view) {}
        @Override public void detachView() {}
    }
}
