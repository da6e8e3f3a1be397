// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// tells a GIF picture by its file name.
package com.nguyenhoanglam.imagepicker.helper;

import com.nguyenhoanglam.imagepicker.model.Image;

public class ImageHelper {
    /** Whether the picture's file name ends in ".gif", in any case. */
    public static boolean isGifFormat(Image image) {
        String path = image.getPath();
        return path != null && path.toLowerCase(java.util.Locale.ROOT).endsWith(".gif");
    }
}
