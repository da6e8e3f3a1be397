/*
 * A width-by-height grid of bytes, addressed by (x, y) and stored row by row, that prints as text.
 */
package com.google.zxing.qrcode.encoder;

public final class ByteMatrix {

    final byte[][] bytes;
    public final int width;
    public final int height;

    public ByteMatrix(final int width, final int height) {
        // Rows come first, so every access is [y][x].
        this.bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public final byte get(final int x, final int y) {
        return bytes[y][x];
    }

    public final void set(final int x, final int y, final int value) {
        // The int is narrowed to a byte, so values outside -128..127 wrap.
        bytes[y][x] = (byte) value;
    }

    /**
     * True is stored as 1 and false as 0.
     */
    public final void set(final int x, final int y, final boolean value) {
        bytes[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public final String toString() {
        // Each cell prints as two characters; a 3x2 matrix reserves 2*3*2+2 = 14.
        final StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            final byte[] bitsOfY = bytes[y];
            for (int x = 0; x < width; ++x) {
                final byte bit = bitsOfY[x];
                switch (bit) {
                case 0:
                    result.append(" 0");
                    break;
                case 1:
                    result.append(" 1");
                    break;
                // Any value other than 0 or 1, such as -1, prints as two spaces.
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
