/*
 * Scans a directory of mask folders on disk, turns each complete folder into a LocalMask and
 * caches the resulting list. load() returns the cached list unless it is null or clear() has
 * marked it stale; in that case it defers a fresh scan until subscription. fetchMasks() stores the
 * scan result and resets the stale flag. getMask() reuses load() and emits only the masks whose
 * name equals the given id.
 */
package com.selbelor.lucidpix.data.repository.localmask;

import timber.log.Timber;

import com.selbelor.lucidpix.data.repository.mask.MaskListSource;
import com.selbelor.lucidpix.model.mask.LocalMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskMetadata;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Local mask repository
 */

public final class LocalMaskRepository implements MaskListSource<String> {

    private List<Mask<String>> masks;
    private File maskDirectory;

    public LocalMaskRepository(File maskDirectory) {
        this.maskDirectory = maskDirectory;
    }

    private static boolean matchesName(String name, Mask mask) throws Exception {
        return mask.getName().equals(name);
    }

    /**
     * A child directory yields a mask only if it holds thumb.png, depth.png and frame.png.
     * metadata.txt is optional, and files with other names are ignored. A path that is missing or
     * is not a directory gives an empty list.
     */
    private List<Mask<String>> scanMasks() {
        Timber.d("getDownloadedMasks");
        String maskDirInstanceString;
        List<Mask<String>> masks = new ArrayList();

        if (maskDirectory.exists() && this.maskDirectory.isDirectory()) {
            File[] childDirs = maskDirectory.listFiles(File::isDirectory);

            for (File childDir : childDirs) {
                maskDirInstanceString = childDir.getName();
                String thumbPath = null;
                String depthPath = null;
                String maskPath = null;
                // These defaults stay when metadata.txt is absent or fails to parse: sort order 0,
                // timestamp 0, empty label, not disabled.
                long timestamp = 0;
                int sortOrder = 0;
                String sortLabel = "";

                boolean disabled = false;
                for (File file : childDir.listFiles(File::isFile)) {
                    if (file.getName().equals("thumb.png")) {
                        thumbPath = file.getAbsolutePath();
                    } else if (file.getName().equals("depth.png")) {
                        depthPath = file.getAbsolutePath();
                    } else if (file.getName().equals("frame.png")) {
                        maskPath = file.getAbsolutePath();
                    } else if (file.getName().equals("metadata.txt")) {
                        // A metadata read error is only logged, so the folder can still become a
                        // mask using the defaults.
                        try {
                            MaskMetadata maskMetadata = MaskMetadata.read(file);
                            sortOrder = maskMetadata.version;
                            timestamp = maskMetadata.timestamp;
                            sortLabel = maskMetadata.sku;
                            disabled = maskMetadata.premium;
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    }
                }

                // For example, a folder with thumb.png and frame.png but no depth.png is skipped
                // and logged.
                if (thumbPath != null && maskPath != null && depthPath != null) {
                    LocalMask mask = new LocalMask(thumbPath, maskPath, depthPath, sortOrder, maskDirInstanceString, timestamp, sortLabel, disabled);
                    masks.add(mask);
                } else {
                    Timber.d("Mask files are not found in %s", maskDirInstanceString);
                }
            }
        }

        return masks;
    }

    private List fetchMasks() throws Exception {
        masks = scanMasks();
        stale = false;
        return masks;
    }

    /**
     * Retrieves the list of masks in the mask directory. Each mask is named after its
     * directory.
     *
     * @return the list of mask
     */
    @Override
    public final Observable<List<Mask<String>>> load() {
        // The field is read once into a local. Both a null list (never loaded) and a stale one
        // lead to a rescan.
        final List<Mask<String>> cachedMasks = masks;

        if (cachedMasks != null && !stale) {
            return Observable.just(cachedMasks);
        } else {
            // fromCallable runs the disk scan only when subscribed, on whatever scheduler the
            // caller subscribes on.
            return Observable.fromCallable(this::fetchMasks);
        }
    }

    /**
     * Gets the mask whose name matches the given instance id
     *
     * @param instanceId instance id of the mask dir
     * @return the mask in the given instance id
     */
    public final Observable<Mask<String>> getMask(final String instanceId) {
        // Emits each matching mask separately and then completes. With no match it completes
        // without emitting anything.
        return load().flatMap(Observable::fromIterable).filter(mask -> matchesName(instanceId, mask));
    }

    private boolean stale = false;

    @Override
    public final void clear() {
        // Repeated calls do nothing until a scan resets the flag. The old list stays in the field
        // but load() ignores it while stale.
        if (stale) {
            return;
        }
        stale = true;
        Timber.d("refresh");
    }
}
