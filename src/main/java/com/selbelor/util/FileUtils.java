/*
 * Static file helpers for existence checks, reading, copying and moving, writing, splitting names,
 * and the naming scheme for depth images. getBaseName and getExtension split a name on its last
 * dot. The depth-path builders join the pieces as base + "_depth." + ext in a chosen directory:
 * beside the original, or in AppStorage's depth, temp or output directory. I/O errors are caught
 * and become null, false, "" or no effect, and streams are closed through closeQuietly.
 */
package com.selbelor.util;

import android.os.Environment;

import logging.core.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileUtils {

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null or empty path gives null, and so does any exception from the File constructor.
     */
    public static File toFileOrNull(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        try {
            return new File(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The buffer is sized from file.length() cast to int. It gives null on IOException or when the
     * first read reports end of stream. An empty file gives an empty array, because reading into a
     * zero-length buffer returns 0, not -1.
     */
    public static byte[] readBytes(File file) {
        byte[] data = new byte[(int) file.length()];

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            if (in.read(data) == -1) {
                // could read nothing.
                return null;
            }
        } catch (IOException e) {
            // The error is logged and null is returned.
            Logger.error(e);
            return null;
        } finally {
            closeQuietly(in);
        }

        return data;
    }

    public static boolean isGltfFile(File file) {
        // The match is case-sensitive, unlike isImageFile, so "model.GLTF" gives false.
        if (file == null || !file.isFile()) {
            return false;
        }
        String extension = getExtension(file.getName());
        return "gltf".equals(extension);
    }

    public static boolean isImageFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String extension = getExtension(file.getName());
        return "jpg".equalsIgnoreCase(extension)
                || "jpeg".equalsIgnoreCase(extension)
                || "png".equalsIgnoreCase(extension);
    }

    /**
     * A null or missing path gives false; otherwise the result of File.delete is returned.
     */
    public static boolean deleteFile(String filePath) {
        if (fileExists(filePath)) {
            File file = new File(filePath);
            return file.delete();
        }
        return false;
    }

    public static boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        }

        File checkFile = new File(filePath);
        return checkFile.exists();
    }

    /**
     * Gives null for an empty file, because readLine returns null at end of stream. Gives "" when
     * opening or reading fails.
     */
    public static String readFirstLine(File file) {
        BufferedReader reader = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            return line;
        } catch (IOException ex) {
            Logger.debug(ex);
        } finally {
            closeQuietly(reader);
        }
        return "";
    }

    public static boolean moveFile(File src, File dst) {
        // Identical absolute paths return true at once. Copying a file onto itself would truncate
        // it, because the output stream is opened with append false before reading starts.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return true;
        }
        boolean result = copyFile(src, dst);
        // The source is deleted only after a successful copy, and the delete result is not
        // checked.
        if (result) {
            src.delete();
        }
        return result;
    }

    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            Logger.error(e, "src = %s", src.getAbsolutePath());
            return false;
        }
        // copyStream takes over the opened stream and closes it along with the output.
        return copyStream(dst, in);
    }

    private static boolean copyStream(File dst, InputStream in) {
        FileOutputStream out = null;
        try {
            // Missing parent directories are created first. The destination is then overwritten,
            // not appended to.
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            out = new FileOutputStream(dst, false);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Logger.error(e, "file = %s", dst.getAbsolutePath());
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        return true;
    }

    /**
     * FileWriter uses the platform default charset. Errors are logged and are not reported to the
     * caller.
     */
    public static void writeString(File file, String content) {
        FileWriter out = null;
        try {
            out = new FileWriter(file);
            out.write(content);
            out.flush();
        } catch (IOException ex) {
            Logger.debug(ex);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Example: "dir/photo.v2.jpg" gives "photo.v2". "my.dir/file" has its separator after the dot,
     * so it gives "file". "a.tar.gz" gives "a.tar".
     */
    public static String getBaseName(String path) {
        int dot = path.lastIndexOf(".");
        int sep = path.lastIndexOf(File.separator);
        if (sep == -1) {
            if (dot == -1) {
                return path;
            } else {
                return path.substring(0, dot);
            }
        } else {
            if (dot == -1) {
                return path.substring(sep + 1);
            } else if (sep < dot) {
                return path.substring(sep + 1, dot);
            } else {
                return path.substring(sep + 1);
            }
        }
    }

    /**
     * Gives "" when there is no dot or the last dot sits in a directory name. The image comparisons
     * that use it ignore case, so "PNG" is treated as an image.
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf(".");
        int sep = path.lastIndexOf(File.separator);
        if (dot == -1) {
            return "";
        }
        // Example: "my.dir/file" has its last dot before the last separator, so it gives "".
        if (sep >= dot) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /**
     * Closes the given closeable, ignoring a null value and any error on close.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static File findDepthFile(File originalFile) {
        File depthFile = getDepthFileBesideOriginal(originalFile);
        if (depthFileExists(depthFile)) {
            return depthFile;
        }

        // The cache path is returned whether or not that file exists.
        return getCacheDepthFile(originalFile);
    }

    public static File getCacheDepthFile(File originalFile) {
        String ext = getExtension(originalFile.getName());
        String baseName = getBaseName(originalFile.getName());
        // Example: "img.png" becomes "img_depth.png" in the depth directory. A name with no
        // extension, such as "img", becomes "img_depth.".
        return new File(AppStorage.getInstance().getDepthDir(), baseName + "_depth." + ext);
    }

    public static File getFilesDepthFile(File originalFile) {
        String ext = getExtension(originalFile.getName());
        String baseName = getBaseName(originalFile.getName());
        return new File(AppStorage.getInstance().getTempDir(), baseName + "_depth." + ext);
    }

    /**
     * getParent() is null for a bare name, which yields a relative File.
     * getDepthFileBesideOriginal instead uses the absolute parent.
     */
    public static File getSiblingDepthFile(File originalFile) {
        String ext = getExtension(originalFile.getName());
        String baseName = getBaseName(originalFile.getName());
        return new File(originalFile.getParent(), baseName + "_depth." + ext);
    }

    public static boolean depthFileExists(File depthFile) {
        if (depthFile == null) {
            return false;
        }
        String path = depthFile.getAbsolutePath();
        return fileExists(path);
    }

    public static boolean isDepthImage(File file) {
        if (!isImageFile(file)) {
            return false;
        }

        String baseName = getBaseName(file.getName());
        // Example: "scan_depth.png" is a depth image, and "scan_depth.gif" is not, because gif
        // fails the image check.
        return baseName.endsWith("_depth");
    }

    public static File getRelatedOutputImageFile(File originalFile) {
        String baseName = getBaseName(originalFile.getName());
        // The output is always named .jpg, whatever the original extension was.
        File outputFile = new File(AppStorage.getInstance().getOutputDir(), baseName + ".jpg");

        Logger.debug("getRelatedOutputImageFile: %s", outputFile.getAbsolutePath());
        return outputFile;
    }

    public static File getRelatedOutputDepthFile(File originalFile) {
        String baseName = getBaseName(originalFile.getName());
        File outputFile = new File(AppStorage.getInstance().getOutputDir(), baseName + "_depth.jpg");

        Logger.debug("getRelatedOutputDepthFile: %s", outputFile.getAbsolutePath());
        return outputFile;
    }

    public static File getDepthFileBesideOriginal(File originalFile) {
        String ext = getExtension(originalFile.getName());
        String dest = getBaseName(originalFile.getName()) + "_depth." + ext;
        return new File(originalFile.getAbsoluteFile().getParent(), dest);
    }

    /**
     * Children are deleted before their directory, since File.delete fails on a non-empty
     * directory. Delete results are ignored.
     */
    public static void deleteRecursively(File rootDir) {
        if (rootDir.isDirectory()) {
            File[] files = rootDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }

        rootDir.delete();
    }
}
