package com.selbelor.lucidpix.data.repository.photo;

import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.DefectivePhoto;
import com.selbelor.lucidpix.model.photo.GltfPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.util.FileUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The 3D photos saved in one folder (the app's images folder). A colour image with its depth image beside it
 * ("name.jpg" and "name_depth.jpg") is a BasicPhoto; a colour image whose depth image is missing is a
 * DefectivePhoto; a ".gltf" file is a GltfPhoto, with its images extracted into the cache. A photo's time is its
 * file's last-modified time. Reading happens when a list is subscribed to.
 */
public class PhotoRepositoryImpl implements PhotoRepository {

    private final File imagesDir;

    public PhotoRepositoryImpl(File imagesDir) {
        this.imagesDir = imagesDir;
    }

    @Override
    public Observable<List<IPhoto>> getPhotos() {
        return Observable.fromCallable(this::listPhotos);
    }

    @Override
    public Observable<List<IPhoto>> queryPhotos() {
        return Observable.fromCallable(() -> {
            List<IPhoto> complete = new ArrayList<>();
            for (IPhoto photo : listPhotos()) {
                if (!(photo instanceof DefectivePhoto) && photo.getRevisedRgbPath() != null
                        && photo.getDepthPath() != null) {
                    complete.add(photo);
                }
            }
            return complete;
        });
    }

    @Override
    public Single<IPhoto> getLatestPhoto() {
        return Single.fromCallable(() -> {
            List<IPhoto> photos = listPhotos();
            return photos.isEmpty() ? new BasicPhoto(null, null, 0) : photos.get(0);
        });
    }

    private List<IPhoto> listPhotos() {
        List<IPhoto> photos = new ArrayList<>();
        File[] files = imagesDir.listFiles(File::isFile);
        if (files == null) {
            return photos;
        }
        for (File file : files) {
            if (FileUtils.isGltfFile(file)) {
                GltfPhoto photo = new GltfPhoto(file.getAbsolutePath(), file.lastModified());
                photo.prepareCacheImages();
                photos.add(photo);
            } else if (FileUtils.isImageFile(file) && !FileUtils.isDepthImage(file)) {
                File depthFile = FileUtils.getDepthFileBesideOriginal(file);
                if (depthFile.exists()) {
                    photos.add(new BasicPhoto(file.getAbsolutePath(), depthFile.getAbsolutePath(), file.lastModified()));
                } else {
                    photos.add(new DefectivePhoto(file.getAbsolutePath(), file.lastModified()));
                }
            }
        }
        photos.sort((photo, otherPhoto) -> Long.compare(otherPhoto.getTimestamp(), photo.getTimestamp()));
        return photos;
    }
}
