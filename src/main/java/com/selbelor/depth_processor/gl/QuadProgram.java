/*
 * Draws a width-by-height rectangle in viewport pixel coordinates as two indexed triangles with a
 * shared vertex shader, leaving the fragment shader to subclasses. build must run first: it links
 * through ShaderProgram.build, looks up aPosition, aUV and uMVPMatrix, calls onProgramReady, and
 * allocates the direct buffers and matrices that each draw reuses. draw binds the program, lets
 * subclasses set state in onBeforeDraw, rebuilds the projection from the current GL viewport, then
 * fills the vertices and matrix before drawing. draw, build and release all serialize on the
 * instance monitor.
 */
package com.selbelor.depth_processor.gl;

import android.renderscript.Matrix4f;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES30.*;
import static com.selbelor.depth_processor.gl.GlErrorChecker.checkGlError;

public abstract class QuadProgram extends ShaderProgram {

    private static final String TAG = "b";
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private FloatBuffer vertexBuffer;
    private Matrix4f mvpMatrix;
    private float[] orthoMatrix;
    private Matrix4f rotationMatrix;
    private int positionHandle = -1;
    private int uvHandle = -1;
    private int mvpHandle = -1;
    /**
     * Degrees of rotation about the z axis, applied with the projection; at 0 the rotation step
     * changes nothing.
     */
    private int rotation = 0;
    /**
     * Scratch arrays reused by every draw, so no per-frame allocation is needed for the viewport
     * or corners.
     */
    private int[] viewport = new int[4];
    private float[] vertices = new float[8];

    /**
     * Width and height are in viewport pixels; the program is left in use afterwards, and release
     * unbinds it.
     */
    public final void draw(final float width, final float height) {
        synchronized (this) {
            use();
            onBeforeDraw();
            checkGlError("Error during before draw setup");
            int[] glv = viewport;
            // Only width (glv[2]) and height (glv[3]) scale the projection; a zero-sized viewport
            // makes the float divisions yield infinities rather than throwing.
            glGetIntegerv(GL_VIEWPORT, glv, 0);
            // Orthographic projection from viewport pixels to clip space, then flipped vertically
            float[] orthoresult = orthoMatrix;
            orthoresult[0] = 2.0F / glv[2];
            orthoresult[1] = 0.0F;
            orthoresult[2] = 0.0F;
            orthoresult[3] = -1.0F;
            orthoresult[4] = 0.0F;
            orthoresult[5] = -2.0F / glv[3];
            orthoresult[6] = 0.0F;
            orthoresult[7] = 1.0F;
            orthoresult[8] = 0.0F;
            orthoresult[9] = 0.0F;
            orthoresult[10] = 1.0F;
            orthoresult[11] = 0.0F;
            orthoresult[12] = 0.0F;
            orthoresult[13] = 0.0F;
            orthoresult[14] = 0.0F;
            orthoresult[15] = 1.0F;
            // Negating row 1 gives y' = 2y/h - 1, so for a 1080x1920 viewport x=0 maps to -1,
            // x=1080 to 1, y=0 to -1 and y=1920 to 1.
            orthoresult[5] = -orthoresult[5];
            orthoresult[7] = -orthoresult[7];
            final float x1 = 0;
            final float x2 = x1 + width;

            final float y1 = 0;
            final float y2 = y1 + height;
            // Corners in index order are 0=(0,h), 1=(w,h), 2=(0,0), 3=(w,0); with 100x50 the
            // triangles 0-1-2 and 1-3-2 cover (0,0) to (100,50).
            float[] d = vertices;
            d[0] = x1;
            d[1] = y2;
            d[2] = x2;
            d[3] = y2;
            d[4] = x1;
            d[5] = y1;
            d[6] = x2;
            d[7] = y1;
            // clear resets the position so put writes from index 0, and position(0) rewinds it
            // because GL reads from the buffer's current position.
            vertexBuffer.clear();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
            FloatBuffer mVertexBuffer = vertexBuffer;
            int angle = rotation;
            Matrix4f rot = rotationMatrix;
            rot.loadIdentity();
            rot.loadRotate(angle, 0, 0, 1);
            // The array is written row by row, while Matrix4f and glUniformMatrix4fv with
            // transpose false use column-major order, so the transpose is needed before upload.
            Matrix4f ortho = new Matrix4f(orthoMatrix);
            ortho.transpose();
            Matrix4f out = mvpMatrix;
            out.loadIdentity();
            // Rotation and projection are combined here so the shader receives one matrix through
            // uMVPMatrix.
            out.loadMultiply(rot, ortho);
            FloatBuffer mTexCoordBuffer = texCoordBuffer;
            {
                try {
                    // No buffer object is bound, so GL reads these client-side arrays during the
                    // draw: 2 floats per position and 4 per UV.
                    glVertexAttribPointer(positionHandle, 2, GL_FLOAT, false, 0, mVertexBuffer);
                    glEnableVertexAttribArray(positionHandle);
                    glVertexAttribPointer(uvHandle, 4, GL_FLOAT, false, 0, mTexCoordBuffer);
                    glEnableVertexAttribArray(uvHandle);
                    glUniformMatrix4fv(mvpHandle, 1, false, out.getArray(), 0);
                    checkGlError("Before render");
                    glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, indexBuffer);
                    checkGlError("GL render");
                } finally {
                    // Disabling in finally keeps enabled arrays from leaking into later draws even
                    // when a GL check throws.
                    glDisableVertexAttribArray(positionHandle);
                    glDisableVertexAttribArray(uvHandle);
                }
            }
            checkGlError("Error after rendering");
            checkGlError("Error after teardown");
        }
    }

    protected void onBeforeDraw() {
    }

    protected void onProgramReady() {
    }

    @Override
    public final String vertexSource() {
        return loadSource("res/raw/quad_vertex.glsl");
    }

    @Override
    public void build() {
        synchronized (this) {
            // Links the program, or returns at once if it is already linked.
            super.build();
            try {
                // Locations are queried with the program in use so onProgramReady can also set
                // uniforms; a missing name throws IllegalArgumentException and the finally still
                // unbinds.
                use();
                positionHandle = getAttribute("aPosition");
                uvHandle = getAttribute("aUV");
                mvpHandle = getUniform("uMVPMatrix");
                onProgramReady();
            } finally {
                unuse();
            }
            // Four floats per vertex: vertex 0 gets (0,0), 1 gets (1,0), 2 gets (0,1), 3 gets
            // (1,1), each with z=0 and w=1, so the corner at (0,height) samples v=0.
            texCoordBuffer = a(new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F,
                    0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F});
            // Initial values only; draw overwrites all 16 entries from the viewport.
            orthoMatrix = new float[]{2.0F, 0.0F, 0.0F, -1.0F, 0.0F, -2.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F,
                    0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            // Eight zeros size the buffer for the four 2D corners that draw fills in.
            vertexBuffer = a(new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0, 0});
            rotationMatrix = new Matrix4f();
            mvpMatrix = new Matrix4f();
            ShortBuffer shortBuffer;
            {
                // Indices 0-1-2 and 1-3-2 split the quad into two triangles that share the 1-2
                // edge.
                short[] d = new short[]{0, 1, 2, 1, 3, 2};
                ByteBuffer dlb = ByteBuffer.allocateDirect(d.length * 2);
                dlb.order(ByteOrder.nativeOrder());
                shortBuffer = dlb.asShortBuffer();
                shortBuffer.put(d);
                shortBuffer.position(0);
            }
            indexBuffer = shortBuffer;
        }
    }

    @Override
    public void release() {
        synchronized (this) {
            unuse();
            super.release();
        }
    }

    /**
     * Copies the array into a direct, native-order buffer of 4 bytes per float, rewound to 0, as
     * GL client-side arrays on Android require.
     */
    private static FloatBuffer a(float[] d) {
        ByteBuffer dlb = ByteBuffer.allocateDirect(d.length * 4);
        dlb.order(ByteOrder.nativeOrder());
        FloatBuffer db = dlb.asFloatBuffer();
        db.put(d);
        db.position(0);
        return db;
    }
}
