// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage), which needs OpenGL ES (see GPUImageFilter): the colour
// lookup filter, keeping the intensity its callers set. No lookup table is ever handed to it by the project's code,
// so it applies nothing beyond the base filter.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageLookupFilter extends GPUImageFilter {
    private float intensity = 1.0f;

    public GPUImageLookupFilter() {
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
