/*
 * Saves and loads a frame's metadata as a java.util.Properties file. writeTo turns each field into
 * a string under its key, and read parses the same keys back, so both methods depend on the key
 * constants below matching.
 */
package com.selbelor.lucidpix.model.mask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The metadata.txt written beside a downloaded frame's images: version, timestamp, product and
 * premium flag, as key=value lines.
 */
public final class MaskMetadata {

    private static final String KEY_VERSION = "version";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_SKU = "sku";
    private static final String KEY_PREMIUM = "premium";

    public final int version;
    public final long timestamp;
    public final String sku;
    public final boolean premium;

    public MaskMetadata(int version, long timestamp, String sku, boolean premium) {
        this.version = version;
        this.timestamp = timestamp;
        this.sku = sku;
        this.premium = premium;
    }

    public void writeTo(File file) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(KEY_VERSION, String.valueOf(version));
        properties.setProperty(KEY_TIMESTAMP, String.valueOf(timestamp));
        // A null sku is stored as an empty string, so read gives back an empty string rather than
        // null.
        properties.setProperty(KEY_SKU, sku == null ? "" : sku);
        properties.setProperty(KEY_PREMIUM, String.valueOf(premium));
        try (OutputStream out = new FileOutputStream(file)) {
            // The null comment means store adds no comment of its own, only the timestamp line
            // Properties always writes, which load skips.
            properties.store(out, null);
        }
    }

    /**
     * Throws when the file cannot be read or a number in it is malformed.
     */
    public static MaskMetadata read(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // Absent keys fall back to defaults, so a file with only a sku reads as version 0,
        // timestamp 0 and premium false. A version of "1.5" raises NumberFormatException, which is
        // unchecked rather than an IOException. Any premium value other than "true" in any case,
        // such as "yes", reads as false.
        return new MaskMetadata(
                Integer.parseInt(properties.getProperty(KEY_VERSION, "0")),
                Long.parseLong(properties.getProperty(KEY_TIMESTAMP, "0")),
                properties.getProperty(KEY_SKU, ""),
                Boolean.parseBoolean(properties.getProperty(KEY_PREMIUM, "false")));
    }
}
