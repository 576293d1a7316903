/*
 * Renders the newest image of a SurfaceTexture, bound as an external OES texture, as a
 * full-viewport quad in the EGL context current on the calling thread. The constructor creates the
 * texture the SurfaceTexture must be built on, then compiles and links the shader program and
 * looks up its attribute and uniform locations; drawFrame() uploads the texture transform and a
 * scale matrix and draws the quad. Construction and drawing need that same context current. If the
 * program cannot be built, drawFrame() still clears to black but draws nothing.
 */
package com.brirenix.media2.dec;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.brirenix.media2.log.MLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (OES) texture of a SurfaceTexture as a full-viewport quad in the EGL context
 * current on the calling thread. Shared by the decoder output surfaces and the camera preview
 * views. A program that fails to build (no GL driver) is logged and drawing is skipped.
 */
public class OesTextureRender {
    private static final String TAG = "OesTextureRender";

    /**
     * Positions go through the scale matrix, texture coordinates through the SurfaceTexture's
     * transform, whose xy is the sample point.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * External textures need the OES extension and the samplerExternalOES type instead of
     * sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // X, Y, U, V of a triangle strip covering the viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    /**
     * Direct buffer in native order, since GL reads the vertex data outside the Java heap.
     */
    private FloatBuffer mQuad;
    private float[] mMVPMatrix = new float[16];
    private float[] mSTMatrix = new float[16];
    private int mProgram;
    private int mTextureID;
    private int muMVPMatrixHandle, muSTMatrixHandle, maPositionHandle, maTextureHandle;

    public OesTextureRender() {
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureID = textures[0];
        // Linear filtering and edge clamping are set once here; the SurfaceTexture built on this
        // id keeps them.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        mProgram = createProgram();
        // Zero is GL's invalid program name; the handles then stay 0 and drawFrame() returns after
        // clearing.
        if (mProgram == 0) {
            MLogger.log(TAG, "OesTextureRender() : failed creating program, nothing will be drawn");
            return;
        }
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
    }

    public int getTextureId() {
        return mTextureID;
    }

    /**
     * Draws the latest image of st. invert flips it upside down (so glReadPixels, which reads
     * bottom-up, gets the rows top-down); scaleX/scaleY shrink the quad, e.g. to keep the aspect
     * ratio inside the viewport.
     */
    public void drawFrame(SurfaceTexture st, boolean invert, float scaleX, float scaleY) {
        // The transform can change from frame to frame, so it is read on every draw.
        st.getTransformMatrix(mSTMatrix);
        if (invert) {
            // Negates the vertical scale and maps the vertical offset ty to 1 - ty; with an
            // identity transform t becomes 1 - t, so t = 0 samples the top row and t = 1 the
            // bottom.
            mSTMatrix[5] = -mSTMatrix[5];
            mSTMatrix[13] = 1.0f - mSTMatrix[13];
        }
        // Reset each call so the scale does not pile up; scaleX 0.5 draws the quad from -0.5 to
        // 0.5 in x.
        android.opengl.Matrix.setIdentityM(mMVPMatrix, 0);
        android.opengl.Matrix.scaleM(mMVPMatrix, 0, scaleX, scaleY, 1f);

        // Clearing first leaves black borders around a quad scaled below 1, and a black frame when
        // there is no program.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mProgram == 0) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);

        mQuad.position(0);
        // Stride 16 is four floats of 4 bytes per vertex; position starts at float 0 and UV at
        // float 2, which is why the buffer position is moved before each pointer call.
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(maTextureHandle);

        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds so later GL work in the same context does not sample this texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Returns a compiled shader name, or 0 when creation or compilation fails; the info log is
     * read before the shader is deleted.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            MLogger.log(TAG, "could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static int createProgram() {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        // Either shader failing aborts the program.
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            MLogger.log(TAG, "could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
