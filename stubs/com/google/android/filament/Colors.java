// Stand-in for com.google.android.filament.Colors (filament-android): colour of a correlated
// colour temperature.
package com.google.android.filament;

public class Colors {
    private Colors() {
    }

    /**
     * The linear sRGB colour of a black body at the given temperature (1,667K to 25,000K), scaled
     * so its largest component is 1. The chromaticity follows Kang et al. (2002).
     */
    public static float[] cct(float temperature) {
        double t = Math.max(1667.0, Math.min(25000.0, temperature));
        double t2 = t * t;
        double t3 = t2 * t;
        double x = t <= 4000.0
                ? -0.2661239e9 / t3 - 0.2343589e6 / t2 + 0.8776956e3 / t + 0.179910
                : -3.0258469e9 / t3 + 2.1070379e6 / t2 + 0.2226347e3 / t + 0.240390;
        double x2 = x * x;
        double x3 = x2 * x;
        double y;
        if (t <= 2222.0) {
            y = -1.1063814 * x3 - 1.34811020 * x2 + 2.18555832 * x - 0.20219683;
        } else if (t <= 4000.0) {
            y = -0.9549476 * x3 - 1.37418593 * x2 + 2.09137015 * x - 0.16748867;
        } else {
            y = 3.0817580 * x3 - 5.87338670 * x2 + 3.75112997 * x - 0.37001483;
        }
        double cx = x / y;
        double cz = (1.0 - x - y) / y;
        double r = 3.2404542 * cx - 1.5371385 - 0.4985314 * cz;
        double g = -0.9692660 * cx + 1.8760108 + 0.0415560 * cz;
        double b = 0.0556434 * cx - 0.2040259 + 1.0572252 * cz;
        double max = Math.max(r, Math.max(g, b));
        return new float[]{clamp(r / max), clamp(g / max), clamp(b / max)};
    }

    private static float clamp(double v) {
        return (float) Math.max(0.0, Math.min(1.0, v));
    }
}
