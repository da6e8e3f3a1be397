// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage), whose filters render with OpenGL ES through an EGL
// pixel buffer that Robolectric does not have. The base filter passes the picture through unchanged, as the
// library's no-op shader does; subclasses override apply to do their work on the CPU.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /** The filtered copy of the picture; the base filter returns an unchanged copy. */
    public Bitmap apply(Bitmap source) {
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }
}
