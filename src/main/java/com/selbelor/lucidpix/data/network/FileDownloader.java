package com.selbelor.lucidpix.data.network;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;

/**
 * Downloads a URL into a local file.
 */
public interface FileDownloader {

    /**
     * Emits the download progress in percent, then completes once the file is written.
     */
    Observable<Integer> download(String resourceUrl, File localFile);

    /**
     * Emits true once the file is written.
     */
    Single<Boolean> downloadBoolean(String resourceUrl, File localFile);
}
