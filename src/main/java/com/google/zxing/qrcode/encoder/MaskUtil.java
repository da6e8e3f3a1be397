package com.google.zxing.qrcode.encoder;

final class MaskUtil {

    // Penalty for runs of five or more equal cells along rows, or along columns when inverted.
    static int applyMaskPenaltyRule1Internal(final ByteMatrix image, boolean invert) {
        // With invert the outer loop runs over rows instead of columns.
        final int width = invert ? image.height : image.width;
        final int height = invert ? image.width : image.height;
        final byte[][] bits = image.bytes;
        int result = 0;
        for (int x = 0; x < width; ++x) {
            // Starts at -1 so the first cell opens a new run, unless that cell itself holds -1.
            byte rowOrColumnBit = -1;
            int cnt = 0;
            for (int y = 0; y < height; ++y) {
                // Without invert each pass walks one column top to bottom; with invert it walks
                // one row left to right.
                final byte bit = invert ? bits[x][y] : bits[y][x];
                if (bit == rowOrColumnBit) {
                    ++cnt;
                } else {
                    if (cnt >= 5) {
                        // A run of 5 scores 3 and each extra cell adds 1, so a run of 7 scores 5.
                        result += cnt - 5 + 3;
                    }
                    rowOrColumnBit = bit;
                    cnt = 1;
                }
            }
            // Scores the run still open at the end of the line.
            if (cnt >= 5) {
                result += cnt - 5 + 3;
            }
        }
        return result;
    }

    // True when no cell in the clamped range is set to 1.
    static boolean isWhiteHorizontal(final byte[] array, int from, int to) {
        // Checks the half-open range [from, to) after clamping; an empty range gives true, and only
        // the value 1 counts as set.
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; ++i) {
            if (array[i] == 1) {
                return false;
            }
        }
        return true;
    }

    // True when no cell of the column in the clamped row range is set to 1.
    static boolean isWhiteVertical(final byte[][] array, final int column,
            int from, int to) {
        // Only the row range is clamped; column must already be in range for every row.
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; ++i) {
            final byte[] arrayOfY = array[i];
            if (arrayOfY[column] == 1) {
                return false;
            }
        }
        return true;
    }
}
