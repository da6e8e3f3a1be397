/*
 * Downloads a URL to a local file over a dedicated OkHttp client. It reports either percentage
 * progress as an Observable or one success flag as a Single. Each public method checks
 * connectivity when called, not when subscribed, and fails at once with NetworkConnectionException
 * if offline. Otherwise, on subscription, it clears the target file, enqueues an asynchronous call
 * whose cancellation is tied to disposal, and streams the body to disk in 1024-byte chunks.
 * Network and stream failures, including non-successful status codes, reach the subscriber wrapped
 * in NetworkConnectionException.
 */
package com.selbelor.lucidpix.data.network;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.selbelor.lucidpix.data.exception.NetworkConnectionException;
import com.selbelor.lucidpix.utils.NetworkUtils;
import com.selbelor.util.FileUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class FileDownloaderImpl implements FileDownloader {

    private OkHttpClient httpClient;
    private Context context;

    public FileDownloaderImpl(Context context) {
        // The application context is held instead of the caller's, so the downloader does not keep
        // a shorter-lived context alive.
        this.context = context.getApplicationContext();
        this.httpClient = OkHttpClientFactory.createClient(15000, 15000);
    }

    @Override
    public Observable<Integer> download(final String resourceUrl, final File localFile) {
        if (!NetworkUtils.isConnected(context)) {
            return Observable.error(new NetworkConnectionException());
        }

        return Observable.create((ObservableOnSubscribe<Integer>) emitter -> streamToFile(localFile, resourceUrl, emitter));
    }

    @Override
    public Single<Boolean> downloadBoolean(final String resourceUrl, final File localFile) {
        if (!NetworkUtils.isConnected(context)) {
            return Single.error(new NetworkConnectionException());
        }

        return Single.create((SingleOnSubscribe<Boolean>) emitter -> streamToFileBoolean(localFile, resourceUrl, emitter));
    }

    /**
     * Old content is removed before the request starts, so after a failed download the file is
     * absent or holds only partial new data.
     */
    private static void prepareFile(File localFile) {
        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }
        if (localFile.exists()) {
            localFile.delete();
        }
    }

    private void streamToFile(final File localFile, final String url, final ObservableEmitter<Integer> emitter) throws Exception {
        prepareFile(localFile);

        Request request = new Request.Builder().url(url).build();
        final Call httpCall = httpClient.newCall(request);
        // Disposing the subscription cancels the call. The isDisposed checks then stop the
        // resulting failure from being emitted to a disposed emitter.
        emitter.setCancellable(httpCall::cancel);
        FirebasePerfOkHttpClient.enqueue(httpCall, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(new NetworkConnectionException(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] buffer = new byte[1024];
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // The body stream is taken before the status check, so the finally block also
                    // closes it when the server returns an error status.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(localFile);
                    long progress = 0;
                    int count = 0;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                        progress += count;
                        // contentLength is -1 when unknown, so progress is emitted only for a
                        // known length. For example, 512 of 2048 bytes gives 0.25 × 100 = 25, and
                        // fractions are truncated by the int cast.
                        if (total > 0) {
                            emitter.onNext((int) (progress * 1.0f / total * 100f));
                        }
                    }
                    fos.flush();

                    emitter.onComplete();

                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(new NetworkConnectionException(e));
                    }
                } finally {
                    FileUtils.closeQuietly(is);
                    FileUtils.closeQuietly(fos);
                }
            }
        });
    }

    private void streamToFileBoolean(final File localFile, final String url, final SingleEmitter<Boolean> emitter) throws Exception {
        prepareFile(localFile);

        Request request = new Request.Builder().url(url).build();
        final Call httpCall = httpClient.newCall(request);
        emitter.setCancellable(httpCall::cancel);
        FirebasePerfOkHttpClient.enqueue(httpCall, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(new NetworkConnectionException(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] buffer = new byte[1024];
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    fos = new FileOutputStream(localFile);
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();

                    // The only value emitted is true, and every failure goes to onError, so
                    // callers never see false from this method.
                    emitter.onSuccess(true);

                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(new NetworkConnectionException(e));
                    }
                } finally {
                    FileUtils.closeQuietly(is);
                    FileUtils.closeQuietly(fos);
                }
            }
        });
    }

}
