// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage), which needs OpenGL ES (see GPUImageFilter): the colour
// lookup filter. No lookup table is ever handed to it by the project's code, so it applies nothing beyond the base
// filter, and the intensity its callers set is not kept.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageLookupFilter extends GPUImageFilter {

    public GPUImageLookupFilter() {
    }

    public void setIntensity(float intensity) {
    }
}
