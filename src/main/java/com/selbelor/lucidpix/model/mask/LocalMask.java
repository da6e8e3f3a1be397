package com.selbelor.lucidpix.model.mask;

/**
 * A downloaded frame: thumbnail, frame and depth are file paths in the frames folder, with the
 * version, timestamp, product and premium flag read back from its metadata file.
 */
public final class LocalMask extends Mask<String> {

    private final int version;

    public LocalMask(String thumbnail, String frame, String depth, int version, String name, long timestamp,
                     String sku, boolean premium) {
        super(thumbnail, frame, depth, name);
        this.version = version;
        this.timestamp = timestamp;
        this.sku = sku;
        this.premium = premium;
    }

    @Override
    public boolean isFile() {
        return true;
    }
}
