package com.selbelor.lucidpix.utils;

import com.selbelor.lucidpix.ui.editor.filter.FilterType;
import com.selbelor.lucidpix.ui.editor.filter.GpuFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * The GPUImage filter for each filter type, and the preset value of the lookup filters.
 */
public final class FilterMapper {

    private FilterMapper() {
    }

    public static GPUImageFilter createFilter(FilterType filterType) {
        switch (filterType) {
            case BOKEH:
                return new GpuFilter();
            case LOOKUP_BAY_AREA:
            case LOOKUP_ELEGANT:
            case LOOKUP_FADED:
            case LOOKUP_MINIMALIST:
            case LOOKUP_MODERN_VINTAGE:
            case LOOKUP_RADIANT:
            case LOOKUP_ROOTED:
                return new GPUImageLookupFilter();
            default:
                // The other looks are drawn by the viewer's own filters; the saved colour stays as is.
                return new GPUImageFilter();
        }
    }

    /**
     * The intensity of a lookup filter; full strength for each look, 0 for the others.
     */
    public static float getFilterValue(FilterType filterType) {
        return filterType.name().startsWith("LOOKUP_") ? 1.0f : 0.0f;
    }
}
