// Stand-in for Firebase ML Kit Vision (com.google.firebase:firebase-ml-vision), which is not served: the face
// detector, as a plain rule computed from the picture. The picture is cut into a grid of small cells; a cell is skin
// when its mean colour falls in the usual skin range of YCbCr (Cb 77..127, Cr 133..173, not too dark). Each connected
// patch of skin cells that is big enough (at least 0.5% of the picture), roughly face-shaped (height 0.8 to 2.2 times
// its width) and solid (at least 45% of its box is skin) counts as a face, largest first. Boxes are in pixels of the
// picture as given (a camera buffer's rotation is not applied).
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector implements Closeable {
    private static final int MAX_GRID = 160;
    private static final float MIN_AREA_FRACTION = 0.005f;
    private static final int MIN_CELLS = 6;
    private static final float MIN_ASPECT = 0.8f;
    private static final float MAX_ASPECT = 2.2f;
    private static final float MIN_FILL = 0.45f;

    private final FirebaseVisionFaceDetectorOptions options;
    private volatile boolean closed;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("The detector is closed"));
        }
        try {
            return Tasks.forResult(detect(image.getBitmap()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }

    private List<FirebaseVisionFace> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cell = Math.max(1, (Math.max(width, height) + MAX_GRID - 1) / MAX_GRID);
        int cols = (width + cell - 1) / cell;
        int rows = (height + cell - 1) / cell;
        boolean[] skin = skinCells(bitmap, cell, cols, rows);

        int minCells = Math.max(MIN_CELLS, (int) (cols * rows * MIN_AREA_FRACTION));
        boolean[] seen = new boolean[cols * rows];
        List<int[]> patches = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            // Flood fill one patch: count its cells and track its box in cell units.
            int count = 0;
            int minX = cols, minY = rows, maxX = -1, maxY = -1;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int index = queue.poll();
                int x = index % cols;
                int y = index / cols;
                count++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (x > 0) visit(index - 1, skin, seen, queue);
                if (x < cols - 1) visit(index + 1, skin, seen, queue);
                if (y > 0) visit(index - cols, skin, seen, queue);
                if (y < rows - 1) visit(index + cols, skin, seen, queue);
            }
            int boxWidth = maxX - minX + 1;
            int boxHeight = maxY - minY + 1;
            float aspect = boxHeight / (float) boxWidth;
            float fill = count / (float) (boxWidth * boxHeight);
            if (count >= minCells && aspect >= MIN_ASPECT && aspect <= MAX_ASPECT && fill >= MIN_FILL) {
                patches.add(new int[]{count, minX, minY, maxX, maxY});
            }
        }
        patches.sort((a, b) -> Integer.compare(b[0], a[0]));

        List<FirebaseVisionFace> faces = new ArrayList<>(patches.size());
        for (int[] patch : patches) {
            Rect box = new Rect(patch[1] * cell, patch[2] * cell,
                    Math.min(width, (patch[3] + 1) * cell), Math.min(height, (patch[4] + 1) * cell));
            faces.add(new FirebaseVisionFace(box, options.hasContours()));
        }
        return faces;
    }

    private static void visit(int index, boolean[] skin, boolean[] seen, ArrayDeque<Integer> queue) {
        if (skin[index] && !seen[index]) {
            seen[index] = true;
            queue.add(index);
        }
    }

    private static boolean[] skinCells(Bitmap bitmap, int cell, int cols, int rows) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        long[] sumR = new long[cols * rows];
        long[] sumG = new long[cols * rows];
        long[] sumB = new long[cols * rows];
        int[] count = new int[cols * rows];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            int base = (y / cell) * cols;
            for (int x = 0; x < width; x++) {
                int color = row[x];
                int index = base + x / cell;
                sumR[index] += (color >> 16) & 0xFF;
                sumG[index] += (color >> 8) & 0xFF;
                sumB[index] += color & 0xFF;
                count[index]++;
            }
        }
        boolean[] skin = new boolean[cols * rows];
        for (int i = 0; i < skin.length; i++) {
            if (count[i] == 0) {
                continue;
            }
            float r = sumR[i] / (float) count[i];
            float g = sumG[i] / (float) count[i];
            float b = sumB[i] / (float) count[i];
            float luma = 0.299f * r + 0.587f * g + 0.114f * b;
            float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
            float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
            skin[i] = luma > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
        }
        return skin;
    }
}
