// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage): the served 2.1.0 AAR renders getBitmapWithFilterApplied
// through an EGL pixel buffer and GLES20, which Robolectric lacks. Here the filter works on the CPU (see
// filter/GPUImageFilter).
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return filter.apply(bitmap);
    }
}
