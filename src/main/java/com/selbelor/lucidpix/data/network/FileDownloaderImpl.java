package com.selbelor.lucidpix.data.network;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.selbelor.lucidpix.data.exception.NetworkConnectionException;
import com.selbelor.lucidpix.utils.NetworkUtils;
import com.selbelor.util.FileUtils;

import io.reactivex.o;
import io.reactivex.p;
import io.reactivex.q;
import io.reactivex.u;
import io.reactivex.v;
import io.reactivex.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ab;
import okhttp3.e;
import okhttp3.f;
import okhttp3.w;
import okhttp3.y;
import okhttp3.z;

/**
 * Downloads a URL into a local file on the HTTP client's callback threads. Request and stream
 * errors are wrapped in NetworkConnectionException.
 */
public final class FileDownloaderImpl implements FileDownloader {

    private w httpClient;
    private Context context;

    public FileDownloaderImpl(Context context) {
        // Keeping only the application context avoids holding on to the caller's Activity.
        this.context = context.getApplicationContext();
        this.httpClient = OkHttpClientFactory.createClient(15000, 15000);
    }

    @Override
    public o<Integer> downloadWithProgress(final String resourceUrl, final File localFile) {
        // Connectivity is checked when this method is called, not when the download later starts.
        if (!NetworkUtils.isConnected(context)) {
            return o.a(new NetworkConnectionException());
        }

        return o.a((q<Integer>) emitter -> streamToFile(localFile, resourceUrl, emitter));
    }

    @Override
    public u<Boolean> downloadBoolean(final String resourceUrl, final File localFile) {
        if (!NetworkUtils.isConnected(context)) {
            return u.a(new NetworkConnectionException());
        }

        return u.a((x<Boolean>) emitter -> streamToFileBoolean(localFile, resourceUrl, emitter));
    }

    /**
     * localFile must have a parent path, because getParentFile() returns null otherwise. Any
     * existing file is removed before writing.
     */
    private static void prepareFile(File localFile) {
        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }
        if (localFile.exists()) {
            localFile.delete();
        }
    }

    private void streamToFile(final File localFile, final String url, final p<Integer> emitter) throws Exception {
        // The old file is deleted before the request is sent, so it is gone even if the download
        // fails.
        prepareFile(localFile);

        z request = new z.a_2().a(url).a();
        FirebasePerfOkHttpClient.enqueue(y.a(httpClient, request, false), new f() {

            @Override
            public void onFailure(e call, IOException e) {
                emitter.a(new NetworkConnectionException(e));
            }

            @Override
            public void onResponse(e call, ab response) {
                byte[] buffer = new byte[1024];
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.g.d();
                    long total = response.g.b();
                    fos = new FileOutputStream(localFile);
                    long progress = 0;
                    int count = 0;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                        progress += count;
                        // Percent of `total`. For example, 512 of 2048 bytes gives 25, and one
                        // value is passed per buffer read of up to 1024 bytes.
                        emitter.a((int) (progress * 1.0f / total * 100f));
                    }
                    fos.flush();

                    // Reached only after the whole body has been written and flushed.
                    emitter.Z_();

                } catch (Exception e) {
                    emitter.a(new NetworkConnectionException(e));
                } finally {
                    // Both streams are closed whether the copy succeeded or failed.
                    FileUtils.closeQuietly(is);
                    FileUtils.closeQuietly(fos);
                }
            }
        });
    }

    private void streamToFileBoolean(final File localFile, final String url, final v<Boolean> emitter) throws Exception {
        prepareFile(localFile);

        z request = new z.a_2().a(url).a();
        FirebasePerfOkHttpClient.enqueue(y.a(httpClient, request, false), new f() {

            @Override
            public void onFailure(e call, IOException e) {
                emitter.a(new NetworkConnectionException(e));
            }

            @Override
            public void onResponse(e call, ab response) {
                // Same copy as streamToFile, but it passes a single true once the file is written
                // instead of progress values.
                byte[] buffer = new byte[1024];
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.g.d();
                    fos = new FileOutputStream(localFile);
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();

                    emitter.a(true);

                } catch (Exception e) {
                    emitter.a(new NetworkConnectionException(e));
                } finally {
                    FileUtils.closeQuietly(is);
                    FileUtils.closeQuietly(fos);
                }
            }
        });
    }

}
