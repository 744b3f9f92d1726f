package net.ixvaza.streaming.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's frames, which arrive in an external OES texture through surfaceTexture, as a
 * full-viewport quad. All methods run on the render thread, with its EGL context current.
 */
public final class GlRenderer {

  private static final String VERTEX_SHADER =
      "uniform mat4 uTexMatrix;\n" +
      "uniform float uMirror;\n" +
      "attribute vec4 aPosition;\n" +
      "attribute vec4 aTexCoord;\n" +
      "varying vec2 vTexCoord;\n" +
      "void main() {\n" +
      "  gl_Position = vec4(aPosition.x * uMirror, aPosition.y, 0.0, 1.0);\n" +
      "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
      "}\n";
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 vTexCoord;\n" +
      "uniform samplerExternalOES sTexture;\n" +
      "void main() {\n" +
      "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
      "}\n";
  private static final float[] QUAD = {
      // x, y, s, t
      -1f, -1f, 0f, 0f,
      1f, -1f, 1f, 0f,
      -1f, 1f, 0f, 1f,
      1f, 1f, 1f, 1f,
  };

  public volatile SurfaceTexture surfaceTexture = null;
  private final SurfaceTexture.OnFrameAvailableListener listener;
  private final float[] texMatrix = new float[16];
  private final FloatBuffer quad;
  private int textureId = 0;
  private int program = 0;
  private int positionLoc;
  private int texCoordLoc;
  private int texMatrixLoc;
  private int mirrorLoc;

  /** source is told of each new camera frame. */
  public GlRenderer(SurfaceTexture.OnFrameAvailableListener source) {
    listener = source;
    quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    quad.put(QUAD).position(0);
  }

  /** Creates the texture, the shader program and surfaceTexture. */
  public void createSurfaceTexture() {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    textureId = textures[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
    GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
    GLES20.glLinkProgram(program);
    positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
    texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
    texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
    mirrorLoc = GLES20.glGetUniformLocation(program, "uMirror");

    SurfaceTexture texture = new SurfaceTexture(textureId);
    texture.setOnFrameAvailableListener(listener);
    surfaceTexture = texture;
  }

  /** Latches the newest camera frame; returns its timestamp in ns. */
  public long updateFrame() {
    surfaceTexture.updateTexImage();
    surfaceTexture.getTransformMatrix(texMatrix);
    return surfaceTexture.getTimestamp();
  }

  /** Draws the latched frame into the viewport, mirrored left to right when asked. */
  public void draw(int x, int y, int width, int height, boolean mirror) {
    GLES20.glViewport(x, y, width, height);
    GLES20.glClearColor(0f, 0f, 0f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    quad.position(0);
    GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
    GLES20.glEnableVertexAttribArray(positionLoc);
    quad.position(2);
    GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
    GLES20.glEnableVertexAttribArray(texCoordLoc);
    GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
    GLES20.glUniform1f(mirrorLoc, mirror ? -1f : 1f);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
  }

  /** Frees the texture, the program and surfaceTexture; a later start creates them again. */
  public void release() {
    SurfaceTexture texture = surfaceTexture;
    surfaceTexture = null;
    if (texture != null) {
      texture.setOnFrameAvailableListener(null);
      texture.release();
    }
    if (program != 0) {
      GLES20.glDeleteProgram(program);
      program = 0;
    }
    if (textureId != 0) {
      GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
      textureId = 0;
    }
  }

  private static int loadShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    return shader;
  }
}
