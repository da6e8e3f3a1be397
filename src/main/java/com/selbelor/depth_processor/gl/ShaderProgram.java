/*
 * Compiles, links and owns a single GL program from vertex and fragment sources that subclasses
 * supply, and resolves attribute and uniform locations in it. build must run before use or any
 * location lookup, since programId stays 0 until then. Shader objects live only inside build: they
 * are detached and deleted once linking finishes or fails, and a failure also releases the
 * program. Source is read from classpath resources with its version directive rewritten, and
 * samplerExternalOES is swapped for sampler2D before compiling. programId and linked are guarded
 * by the internal lock.
 */
package com.selbelor.depth_processor.gl;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import static android.opengl.GLES30.*;
import static com.selbelor.depth_processor.gl.GlErrorChecker.checkGlError;

public abstract class ShaderProgram {
    private final Object lock = new Object();
    /**
     * Set to false by the only constructor, so build rewrites every samplerExternalOES type to
     * sampler2D.
     */
    private final boolean allowExternalOes;
    private final String tag;
    private int programId = 0;
    /**
     * Set only after a successful link and cleared by release; while true, build returns at once.
     */
    private boolean linked = false;

    public abstract String getName();

    protected abstract String fragmentSource();

    protected abstract String vertexSource();

    public ShaderProgram() {
        allowExternalOes = false;
        tag = ShaderProgram.class.getSimpleName() + "(2D)";
        Timber.tag(tag).d("Shader program constructed");
    }

    /**
     * Missing uniforms throw here, unlike getUniformLocation called with required false.
     */
    protected final int getUniform(String key) {
        return getUniformLocation(key, true);
    }

    protected final int getAttribute(String key) {
        int p = getProgram();
        int loc = glGetAttribLocation(p, key);
        checkGlError("Error finding attribute");
        // GL returns -1 for names that are absent or not active, such as an attribute the compiler
        // removed because the shader never reads it.
        if (loc == -1) {
            Timber.tag(tag).d("Could not find attribute: %s", key);
            throw new IllegalArgumentException("Attribute name not found: " + key);
        }
        return loc;
    }

    protected final int getUniformLocation(String key, boolean required) {
        int p = getProgram();
        int loc = glGetUniformLocation(p, key);
        checkGlError("Error finding uniform");
        // With required false, -1 goes back to the caller; GL silently ignores glUniform calls
        // given location -1, so optional uniforms can be set unconditionally.
        if (loc == -1 && required) {
            Timber.tag(tag).d("Could not find uniform: %s", key);
            throw new IllegalArgumentException("Uniform name not found: " + key);
        }
        return loc;
    }

    public void build() {
        synchronized (lock) {
            // A linked program is reused; call release first to rebuild.
            if (linked) {
                return;
            }
            String vertexShader = vertexSource();
            String fragmentShader = fragmentSource();
            int vertex = -1;
            int fragment = -1;
            Timber.tag(tag).d("Creating shader: %s", getName());
            try {
                programId = glCreateProgram();
                checkGlError("Creating program");
                // External OES samplers are not used, so fall back to plain 2D samplers
                if (!allowExternalOes) {
                    vertexShader = vertexShader.replace("samplerExternalOES", "sampler2D");
                    fragmentShader = fragmentShader.replace("samplerExternalOES", "sampler2D");
                }
                Timber.tag(tag).d("Compiling vertex shader");
                vertex = compileShader(vertexShader, true);
                Timber.tag(tag).d("Compiling fragment shader");
                fragment = compileShader(fragmentShader, false);
                Timber.tag(tag).d("Attaching components: %s", getName());
                glAttachShader(programId, vertex);
                glAttachShader(programId, fragment);
                Timber.tag(tag).d("Linking shader: %s", getName());
                glLinkProgram(programId);
                int[] result = new int[1];
                glGetProgramiv(programId, GL_LINK_STATUS, result, 0);
                if (result[0] == 0) {
                    String linkLog = glGetProgramInfoLog(programId);
                    Timber.tag(tag).d("Link failed: %s", linkLog);
                    throw new RuntimeException("Linking of shader failed");
                }
            } catch (final Exception ex) {
                // release deletes the half-built program and resets programId before the original
                // exception is rethrown.
                release();
                throw ex;
            } finally {
                // A linked program keeps the compiled code, so the shader objects are deleted
                // either way; a shader whose compile failed was already deleted in compileShader
                // and its variable is still -1, so it is not deleted twice.
                if (vertex != -1) {
                    glDetachShader(programId, vertex);
                    glDeleteShader(vertex);
                }
                if (fragment != -1)   {
                    glDetachShader(programId, fragment);
                    glDeleteShader(fragment);
                }
            }
            Timber.tag(tag).d("Shader created: %s", getName());
            linked = true;
        }
    }

    public void release() {
        synchronized (lock) {
            unuse();
             // Only a nonzero id is deleted, so a second release, or release before build, only
             // unbinds.
             if (programId != 0) {
                 glDeleteProgram(programId);
                 programId = 0;
                 linked = false;
             }
        }
    }

    /**
     * Binds whatever programId holds; before build or after release that is 0, which leaves no
     * program bound.
     */
    public final void use() {
        synchronized (lock) {
            glUseProgram(programId);
        }
    }

    public final void unuse() {
        synchronized (lock) {
            glUseProgram(0);
        }
    }

    /**
     * On a failed compile the log goes to debug output, the handle is deleted and a
     * RuntimeException is thrown, so build only receives handles that compiled.
     */
    private int compileShader(String src, boolean isVertexShader) {
        int shader;
        if (isVertexShader) {
            shader = glCreateShader(GL_VERTEX_SHADER);
        } else {
            shader = glCreateShader(GL_FRAGMENT_SHADER);
        }
        checkGlError("Creating shader handle");
        glShaderSource(shader, src);
        glCompileShader(shader);
        int[] result = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, result, 0);
        if (result[0] == 0) {
            String info = glGetShaderInfoLog(shader);
            Timber.tag(tag).d("Shader failed to compile: %s", info);
            glDeleteShader(shader);
            throw new RuntimeException("Failed to compile shader");
        }
        return shader;
    }

    // Replaces any version directive with a fixed one
    protected final String loadSource(String resourceUri) {
        String s = readShaderResource(resourceUri);
        // Only the number is replaced, so "#version 310 es" becomes "#version 300 es". Source
        // without a version line is returned unchanged.
        return s.replaceAll("[#]version [0-9]+", "#version 300");
    }


    /**
     * The path is resolved from the class loader root, as with res/raw/quad_vertex.glsl.
     */
    private String readShaderResource(String resourceUri) {
        BufferedReader reader = null;
        try {
            InputStream inputStream =
                    getClass().getClassLoader().getResourceAsStream(resourceUri);
            if (inputStream == null) {
                Timber.tag(tag).d("Failed to load shader resource");
                throw new RuntimeException("Failed to load shader resource");
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();

            String line;
            // readLine strips line terminators, so a newline is appended to each line; GLSL
            // directives such as #version must end at a line break.
            while ((line = reader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
            return result.toString();
        } catch (final Exception e) {
            Timber.tag(tag).d("Error while reading resource");
            throw new RuntimeException("Error while reading resouce");
        } finally {
            // The reader wraps the resource stream, so closing it releases both; a close failure
            // is logged, not thrown.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e2) {
                    Timber.tag(tag).e(e2, "Failed to close resource reader");
                }
            }
        }
    }

    /**
     * Read under the lock so lookups see the id written by build or release.
     */
    private int getProgram() {
        synchronized (lock) {
            return programId;
        }
    }
}
