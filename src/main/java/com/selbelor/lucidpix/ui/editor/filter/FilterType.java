package com.selbelor.lucidpix.ui.editor.filter;

/**
 * The picture filters the preview can apply when it saves, one per viewer filter name.
 */
public enum FilterType {
    NONE,
    MONOCHROME,
    LUMINANCE_THRESHSOLD,
    POSTERIZE,
    KUWAHARA,
    SATURATION,
    PIXELATION,
    VIBRANCE,
    WHITE_BALANCE,
    SWIRL,
    SOLARIZE,
    VIGNETTE,
    ZOOM_BLUR,
    BOKEH,
    LOOKUP_BAY_AREA,
    LOOKUP_ELEGANT,
    LOOKUP_FADED,
    LOOKUP_MINIMALIST,
    LOOKUP_MODERN_VINTAGE,
    LOOKUP_RADIANT,
    LOOKUP_ROOTED
}
