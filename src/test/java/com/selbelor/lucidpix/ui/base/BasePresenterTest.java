/*
 * Tests BasePresenter's attach and detach contract through a minimal subclass with a no-op view.
 * Detaching must dispose the subscriptions held in the presenter's disposables, empty the view
 * field and report the view as detached. A presenter attached again after a detach must keep new
 * subscriptions alive. A presenter built with a null container must still detach.
 */
package com.selbelor.lucidpix.ui.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import org.junit.Test;

public class BasePresenterTest {

    private static final class TestView extends NoOpBaseView {
    }

    /**
     * Reaches BasePresenter's constructor with the caller's container, which may be null, and the
     * shared SchedulerProvider instance.
     */
    private static final class TestPresenter extends BasePresenter<TestView> {
        TestPresenter(CompositeDisposable disposables) {
            super(disposables, SchedulerProvider.getInstance());
        }
    }

    @Test
    public void detachDisposesSubscriptionsAndDropsTheView() {
        TestPresenter presenter = new TestPresenter(new CompositeDisposable());
        TestView view = new TestView();
        presenter.attachView(view);
        assertTrue(presenter.isViewAttached2());
        assertSame(view, presenter.view);

        PublishSubject<Integer> source = PublishSubject.create();
        // Subscribing gives the subject one observer; hasObservers turning false after detach
        // shows that the disposal really unsubscribed it.
        Disposable subscription = source.subscribe(value -> { });
        presenter.disposables.add(subscription);

        presenter.detachView();

        assertTrue(subscription.isDisposed());
        assertFalse(source.hasObservers());
        assertFalse(presenter.isViewAttached2());
        assertNull(presenter.view);
    }

    @Test
    public void subscriptionsAddedAfterReattachStayAlive() {
        TestPresenter presenter = new TestPresenter(new CompositeDisposable());
        presenter.attachView(new TestView());
        presenter.detachView();

        // The container is cleared, not disposed, so a presenter reattached later can still
        // register work.
        presenter.attachView(new TestView());
        Disposable subscription = PublishSubject.<Integer>create().subscribe(value -> { });
        presenter.disposables.add(subscription);

        // A disposed CompositeDisposable disposes anything added to it later, so this check would
        // fail if detachView had disposed the container instead of clearing it.
        assertFalse(subscription.isDisposed());
    }

    @Test
    public void detachWithoutDisposablesOnlyDropsTheView() {
        // With no container there is nothing to dispose; the test passes only if detachView copes
        // with the null and still drops the view.
        TestPresenter presenter = new TestPresenter(null);
        presenter.attachView(new TestView());
        presenter.detachView();
        assertFalse(presenter.isViewAttached2());
    }
}
