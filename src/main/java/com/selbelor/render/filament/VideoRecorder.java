/*
 * Records rendered frames into an MP4 file through MediaRecorder using a surface video source.
 * toggleRecording alternates between two paths. Starting creates the recorder, makes sure the
 * output file's directory exists, configures and starts it, then gives the recorder's input
 * Surface and videoSize to the listener. Stopping notifies the listener, stops the recorder and
 * releases it. videoSize, listener and videoEncoder must be set before the first start. outputFile
 * is created through AppStorage only when it is null and then stays set, so later recordings reuse
 * that path unless the caller clears it.
 */
package com.selbelor.render.filament;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.Surface;

import timber.log.Timber;
import com.selbelor.util.AppStorage;

import java.io.File;
import java.io.IOException;

public final class VideoRecorder {
    public int videoEncoder;

    /**
     * Ordered from highest to lowest quality; the first profile the device supports is taken as a
     * fallback.
     */
    private static final int[] profileOrder = new int[]{
            CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_QCIF,
            CamcorderProfile.QUALITY_LOW
    };

    /**
     * Static helper that does not touch any recorder state. It prefers 480P, then the first
     * supported entry of profileOrder, and then walks the cameras, ignoring any that throw. It may
     * return null when nothing is found.
     */
    public static CamcorderProfile selectCamcorderProfile() {
        CamcorderProfile profile = null;
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        }
        if (profile == null) {
            for (int order : profileOrder) {
                if (CamcorderProfile.hasProfile(order)) {
                    profile = CamcorderProfile.get(order);
                    break;
                }
            }
        }
        if (profile == null) {
            int numCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            for (int i = 0; i < numCameras; i++) {
                try {
                    Camera.getCameraInfo(i, camInfo);
                    profile = CamcorderProfile.get(i, CamcorderProfile.QUALITY_480P);
                    for (int order : profileOrder) {
                        if (CamcorderProfile.hasProfile(order)) {
                            profile = CamcorderProfile.get(order);
                            if (profile != null) {
                                return profile;
                            }
                        }
                    }
                } catch (Exception e) {
                    // 忽略该摄像头，继续尝试下一个
                }
            }
        }
        return profile;
    }

    /**
     * Default 4 Mbit/s bit rate and 30 fps, applied in configureRecorder.
     */
    public int bitRate = 4_000_000;
    public int frameRate = 30;
    public Size videoSize;
    private boolean recording = false;
    private MediaRecorder recorder;
    private Surface recorderSurface;
    public File outputFile;
    public SurfaceListener listener;

    public boolean toggleRecording() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
        // Returns the new state; it stays false when setup failed during a start.
        return recording;
    }

    private void startRecording() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }
        try {
            prepareOutputFile();
            configureRecorder();
        } catch (IOException | IllegalStateException e) {
            Timber.e(e, "setting up recorder");
            releaseRecorder();
            return;
        }
        recorderSurface = recorder.getSurface();
        // The listener gets the surface only after prepare and start have succeeded.
        listener.setSurface(recorderSurface, videoSize.getWidth(), videoSize.getHeight());
        recording = true;
    }

    private void prepareOutputFile() {
        if (outputFile == null) {
            outputFile = AppStorage.getInstance().newVideoFile();
        }
        File parent = outputFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    private void stopRecording() {
        // The flag is cleared first, so toggle state stays consistent even if stopping throws.
        recording = false;
        if (recorderSurface != null) {
            listener.destroy();
            recorderSurface = null;
        }
        try {
            // 停止前先清除监听器和预览 Surface
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            recorder.setPreviewDisplay(null);
            recorder.stop();
        } catch (Exception e) {
            // Any exception from stopping is only logged; finally releases the recorder so the
            // next start builds a new one.
            Timber.e(e, "stopRecordingVideo");
        } finally {
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * MediaRecorder needs this order: video source before output format, format before file and
     * encoder settings, and prepare before start. getSurface is valid only after prepare.
     */
    private void configureRecorder() throws IOException, IllegalStateException {
        // 设置从何处获取原始图像数据。
        // SURFACE 指定图像输入将来自Surface。
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(frameRate);
        recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        recorder.setVideoEncoder(videoEncoder);
        recorder.prepare();
        recorder.start();
    }

}
