/*
 * Turns a pending GL error into a logged RuntimeException carrying the label and hex code; each
 * call reads and clears one error flag only.
 */
package com.selbelor.depth_processor.gl;

import android.opengl.GLES20;

import timber.log.Timber;

public final class GlErrorChecker {

    public static void checkGlError(final String label) {
        int errorCode = GLES20.glGetError();
        if (errorCode != GLES20.GL_NO_ERROR) {
            String errMsg = label + ": glError 0x" + Integer.toHexString(errorCode);
            Timber.d(errMsg);
            throw new RuntimeException(errMsg);
        }
    }
}
