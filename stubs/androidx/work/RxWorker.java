// Stand-in for androidx.work.RxWorker (work-rxjava2; no version matching work-runtime 2.3.4 is served):
// a ListenableWorker whose work is the Single returned by createWork(), run on the worker's background
// executor; its result (or failure on error) completes the future WorkManager waits on, and a stopped
// worker disposes the subscription.
package androidx.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public abstract class RxWorker extends ListenableWorker {

    private Disposable subscription;

    public RxWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        SettableFuture<Result> future = SettableFuture.create();
        subscription = createWork()
                .subscribeOn(Schedulers.from(getBackgroundExecutor()))
                .subscribe(future::set, future::setException);
        return future;
    }

    @NonNull
    public abstract Single<Result> createWork();

    @Override
    public void onStopped() {
        super.onStopped();
        Disposable d = subscription;
        if (d != null) {
            d.dispose();
        }
    }
}
