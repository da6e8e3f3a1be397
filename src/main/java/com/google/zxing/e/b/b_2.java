package com.google.zxing.e.b;

public final class b_2 {

    final byte[][] a;
    public final int b;
    public final int c;

    public b_2(final int width, final int height) {
        // Rows come first, so every access is [y][x]; b holds the width and c the height.
        this.a = new byte[height][width];
        this.b = width;
        this.c = height;
    }

    public final byte a(final int x, final int y) {
        return a[y][x];
    }

    public final void a(final int x, final int y, final int value) {
        a[y][x] = (byte) value;
    }

    public final void a(final int x, final int y, final boolean value) {
        a[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public final String toString() {
        // Two characters per cell; the row breaks may grow the builder past this.
        final StringBuilder result = new StringBuilder(2 * b * c + 2);
        for (int y = 0; y < c; ++y) {
            final byte[] bitsOfY = a[y];
            for (int x = 0; x < b; ++x) {
                final byte bit = bitsOfY[x];
                switch (bit) {
                case 0:
                    result.append(" 0");
                    break;
                case 1:
                    result.append(" 1");
                    break;
                // Any value other than 0 or 1 prints as a blank pair.
                default:
                    result.append("  ");
                    break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
