package com.selbelor.lucidpix.data.repository;

import android.content.Context;

import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.depth.DepthRepository;
import com.selbelor.lucidpix.data.repository.gallery.FeedGalleryRepository;
import com.selbelor.lucidpix.data.repository.gallery.GalleryRepository;
import com.selbelor.lucidpix.data.repository.gallery.local.LocalGallerySource;
import com.selbelor.lucidpix.data.repository.gallery.firebase.SocialRepository;
import com.selbelor.lucidpix.data.repository.image.ImageShareApi;
import com.selbelor.lucidpix.data.repository.image.ImageShareRepository;
import com.selbelor.lucidpix.data.network.FileDownloaderImpl;
import com.selbelor.lucidpix.data.repository.localmask.BuiltInMaskRepository;
import com.selbelor.lucidpix.data.repository.localmask.LocalMaskRepository;
import com.selbelor.lucidpix.data.repository.localmask.ResourceMaskRepository;
import com.selbelor.lucidpix.data.repository.mask.MaskRepository;
import com.selbelor.lucidpix.data.repository.mask.MaskRepositoryImpl;
import com.selbelor.lucidpix.data.repository.remotemask.RemoteFrameGroupRepository;
import com.selbelor.lucidpix.data.repository.remotemask.RemoteMaskRepository;

import java.io.File;

/**
 * Creates the app's repositories once and hands them out. All of them take the API token from
 * lucidTokenSource. The gallery reads its pages from the API and falls back to the bundled samples;
 * the depth repository is set when the depth module has loaded. The frames come from the built-in,
 * resource, downloaded (files under "masks") and remote sources.
 */
public final class RepositoryFactory {

    private static RepositoryFactory instance;

    public final AuthRepository lucidTokenSource;

    private final GalleryRepository<Integer, String> galleryRepository;

    private final ImageShareApi imageShareApi;

    public final MaskRepository maskRepository;

    private DepthRepository depthRepository;

    private RepositoryFactory(Context context) {
        lucidTokenSource = new AuthRepository();
        galleryRepository = new FeedGalleryRepository<>(new LocalGallerySource(),
                new com.selbelor.lucidpix.data.repository.gallery.firebase.GalleryRepository(lucidTokenSource),
                new SocialRepository(lucidTokenSource));
        imageShareApi = new ImageShareRepository(lucidTokenSource);
        File maskDir = new File(context.getFilesDir(), "masks");
        maskRepository = new MaskRepositoryImpl(new ResourceMaskRepository(), new RemoteMaskRepository(),
                new LocalMaskRepository(maskDir), new FileDownloaderImpl(context), maskDir,
                new BuiltInMaskRepository(), new RemoteFrameGroupRepository());
    }

    public static synchronized RepositoryFactory getInstance(Context context) {
        if (instance == null) {
            instance = new RepositoryFactory(context.getApplicationContext());
        }
        return instance;
    }

    public GalleryRepository<Integer, String> getRepository() {
        return galleryRepository;
    }

    public ImageShareApi getImageShareApi() {
        return imageShareApi;
    }

    /**
     * Null until the depth module has set it.
     */
    public DepthRepository getDepthRepository() {
        return depthRepository;
    }

    public void setDepthRepository(DepthRepository depthRepository) {
        this.depthRepository = depthRepository;
    }
}
