package com.brirenix.view.process.filter.exFilters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Base of the "IF" look filters: the input image plus lookup textures decoded from drawables.
 * The n-th drawable is bound to the sampler inputImageTexture(n + 2). A subclass gives the body
 * of main(), which starts with the input colour in vec3 texel and changes it; the base then
 * applies the saturation (1.0 keeps the look's colours, 0.0 is grey, 2.0 doubles them).
 *
 * The shader helpers available to a body: curves(map, c) looks each channel of c up in the
 * matching channel of a curve strip, gradient(map, c) maps the luminance of c to a colour,
 * overlay, softLight and screen blend two colours.
 *
 * The drawables are decoded and uploaded in onInit(), on the GL thread; the constructor needs no
 * GL.
 */
public class IFImageFilter extends GPUImageFilter {

    private static final int FIRST_TEXTURE_UNIT = 3;

    private final Context mContext;
    private final int[] mResIds;
    private final int[] mTextureIds;
    private final int[] mTextureLocations;
    private int mSaturationLocation;
    private float mSaturation = 1.0f;

    public IFImageFilter(Context context, String body, int... resIds) {
        super(NO_FILTER_VERTEX_SHADER, buildShader(body, resIds.length));
        mContext = context;
        mResIds = resIds;
        mTextureIds = new int[resIds.length];
        mTextureLocations = new int[resIds.length];
    }

    private static String buildShader(String body, int textureCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("precision mediump float;\n");
        sb.append("varying highp vec2 textureCoordinate;\n");
        sb.append("uniform sampler2D inputImageTexture;\n");
        for (int i = 0; i < textureCount; i++) {
            sb.append("uniform sampler2D inputImageTexture").append(i + 2).append(";\n");
        }
        sb.append("uniform float saturation;\n");
        sb.append("const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n");
        sb.append("\n");
        sb.append("vec3 curves(sampler2D map, vec3 c) {\n");
        sb.append("    return vec3(texture2D(map, vec2(c.r, 0.5)).r,\n");
        sb.append("                texture2D(map, vec2(c.g, 0.5)).g,\n");
        sb.append("                texture2D(map, vec2(c.b, 0.5)).b);\n");
        sb.append("}\n");
        sb.append("vec3 gradient(sampler2D map, vec3 c) {\n");
        sb.append("    return texture2D(map, vec2(dot(c, luminanceWeighting), 0.5)).rgb;\n");
        sb.append("}\n");
        sb.append("vec3 overlay(vec3 base, vec3 blend) {\n");
        sb.append("    return mix(2.0 * base * blend, 1.0 - 2.0 * (1.0 - base) * (1.0 - blend), step(0.5, base));\n");
        sb.append("}\n");
        sb.append("vec3 softLight(vec3 base, vec3 blend) {\n");
        sb.append("    return (1.0 - 2.0 * blend) * base * base + 2.0 * blend * base;\n");
        sb.append("}\n");
        sb.append("vec3 screen(vec3 base, vec3 blend) {\n");
        sb.append("    return 1.0 - (1.0 - base) * (1.0 - blend);\n");
        sb.append("}\n");
        sb.append("\n");
        sb.append("void main()\n");
        sb.append("{\n");
        sb.append("    vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n");
        sb.append(body);
        sb.append("    float luminance = dot(texel, luminanceWeighting);\n");
        sb.append("    gl_FragColor = vec4(clamp(mix(vec3(luminance), texel, saturation), 0.0, 1.0), 1.0);\n");
        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < mResIds.length; i++) {
            mTextureLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
            mTextureIds[i] = OpenGlUtils.loadTexture(
                    BitmapFactory.decodeResource(mContext.getResources(), mResIds[i]),
                    OpenGlUtils.NO_TEXTURE, true);
        }
        mSaturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setSaturation(mSaturation);
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
        setFloat(mSaturationLocation, saturation);
    }

    @Override
    protected void onDrawArraysPre() {
        for (int i = 0; i < mTextureIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_TEXTURE_UNIT + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds[i]);
            GLES20.glUniform1i(mTextureLocations[i], FIRST_TEXTURE_UNIT + i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(mTextureIds.length, mTextureIds, 0);
        for (int i = 0; i < mTextureIds.length; i++) {
            mTextureIds[i] = OpenGlUtils.NO_TEXTURE;
        }
    }
}
