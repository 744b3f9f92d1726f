/*
 * Drives one shared Android camera for streaming. It opens the camera onto the SurfaceView, either
 * through a GL SurfaceTexture or through the view's holder, and chooses the preview size,
 * frame-rate range, focus and orientation. It then feeds one of three encoder paths into the
 * packetizer: MediaRecorder writing to a descriptor, MediaCodec fed with buffered preview frames,
 * or MediaCodec reading an input surface that the SurfaceView draws into. The camera, the view and
 * the preview flags are static, so every instance shares them. The SurfaceHolder callbacks drive
 * the lifecycle: surfaceCreated marks the surface ready and calls startPreview, and
 * surfaceDestroyed releases the camera. Crash-report helpers write stack traces to external
 * storage and end the process when MediaRecorder.stop hangs.
 */
package net.ixvaza.streaming.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ixvaza.streaming.MediaStream;
import net.ixvaza.streaming.StreamStats;
import net.ixvaza.streaming.codec.MediaCodecInputStream;
import net.ixvaza.streaming.codec.Packetizer;
import net.ixvaza.streaming.codec.VideoPacketizer;
import net.ixvaza.streaming.encoder.CaptureLock;
import net.ixvaza.streaming.encoder.EncoderConfig;
import net.ixvaza.streaming.encoder.FrameConverter;
import net.ixvaza.streaming.exceptions.StreamException;
import net.ixvaza.streaming.gl.GlRenderer;
import net.ixvaza.streaming.gl.SurfaceView;

public abstract class CameraStream extends MediaStream {

  /**
   * writeCrashReport creates this directory on demand, and readCrashReports tries to delete it
   * once every report in it has been read.
   */
  public static final String CRASH_REPORT_DIR = Environment.getExternalStorageDirectory() +
      "/forceQuitReport";
  /**
   * Wall-clock seconds, recorded each time createEncoder builds a surface encoder; it stays zero
   * until then.
   */
  public static long startTimeSeconds = 0L;
  /**
   * Static, so every CameraStream shares the single open camera; it is null whenever no camera is
   * open, and most methods check for that before using it.
   */
  protected static volatile Camera camera;
  protected static volatile SurfaceHolder.Callback surfaceCallback = null;
  protected static volatile SurfaceView surfaceView = null;
  protected static Object lock = new Object();  // 相机操作锁，保证startPreview()、releaseCamera()串行执行
  protected static volatile boolean previewing = false;  // 预览中，已经调用了startPreview()
  protected static volatile boolean cameraLocked = false;  // 为true表示已调用unlock()，需要reconnectCamera()
  /**
   * Set by the first writeCrashReport call, so later calls, including one from the stopRecording
   * watchdog, do nothing.
   */
  protected static volatile boolean crashHandled = false;
  public static volatile boolean streamingEnabled = false;
  public static volatile boolean recordingEnabled = false;
  public static long lastErrorTime = 0L;
  public CameraCallback callback;
  /**
   * Most recent preview frame bytes, written by the plain preview callback, by
   * EncoderPreviewCallback as a copy, or by the one-shot capture in getPreviewFrame.
   */
  byte[] lastFrame;
  /**
   * Quality requested through setVideoQuality; startPreview sizes the preview from its width and
   * height, and startMediaRecorder uses its framerate and bitrate.
   */
  protected VideoQuality requestedQuality = VideoQuality.DEFAULT.copy();
  /**
   * Quality actually in use: startPreview replaces it through findBestQuality, measureFramerate
   * overwrites its framerate with the measured rate, and the buffered MediaCodec path encodes with
   * it.
   */
  protected VideoQuality currentQuality = requestedQuality.copy();
  protected SharedPreferences preferences = null;
  protected String storagePath;  // 主文件路径
  protected Activity activity = null;
  protected StreamListener listener;
  protected boolean enabled = true;
  protected boolean paused = false;
  protected boolean qualityChanged = false;
  protected static volatile boolean surfaceReady = false;  // Surface是否已创建
  /**
   * Last focus state reported, so the focus callbacks notify only when the state changes.
   */
  protected boolean autoFocusing = false;
  protected String outputPath;
  protected int encoderId;
  protected int videoEncoder;
  private final int backCameraId = android.hardware.Camera.CameraInfo
      .CAMERA_FACING_BACK;
  private final int frontCameraId = android.hardware.Camera.CameraInfo
      .CAMERA_FACING_FRONT;
  private final int defaultFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
  private final int defaultFacingAlt = android.hardware.Camera.CameraInfo
      .CAMERA_FACING_FRONT;
  /**
   * Set while startPreview runs, so a second call made meanwhile returns at once instead of
   * reopening the camera.
   */
  private volatile boolean busy = false;
  /**
   * A camera index, not a facing constant; selectCamera sets it from a facing, and a saved
   * cameraID preference overrides it inside startPreview.
   */
  protected int cameraId = defaultFacing;
  protected int bitrateMode = 0;
  protected int savedBitrateMode = bitrateMode;
  protected int videoWidth = 320;
  protected int videoHeight = 240;
  /**
   * Target size for the surface encoder and the size looked up for StreamStats; setEncodingLevel
   * sets it from a level name.
   */
  protected int previewWidth = 320;
  protected int previewHeight = 240;
  protected int frameRate = 15;  // 编码帧率
  /**
   * Bits per second for the surface encoder; setEncodingLevel overwrites it together with
   * frameRate.
   */
  protected int bitRate = 200000;

  @SuppressLint("InlinedApi")
  public CameraStream(int facing) {  // 默认facing参数是CAMERA_FACING_BACK

    this.selectCamera(facing);
  }

  public CameraStream() {
    // 0 equals CAMERA_FACING_BACK, so the no-argument stream prefers the back camera.
    this(0);
  }

  /**
   * Picks the first camera index whose facing matches and saves it as the cameraID preference,
   * which startPreview reads back. With no match, cameraId and the preference stay unchanged. When
   * called from the constructor, preferences is still null, so nothing is saved then.
   */
  private void selectCamera(int facing) {

    Camera.CameraInfo ci = new Camera.CameraInfo();
    int numCameras = Camera.getNumberOfCameras();

    for (int i = 0; i < numCameras; i++) {
      Camera.getCameraInfo(i, ci);
      if (ci.facing == facing) {
        cameraId = i;
        if (preferences != null) {
          preferences.edit().putInt("cameraID", cameraId).commit();
        }
        break;
      }
    }
  }

  /**
   * startPreview applies the stored mode only if the camera lists it as supported; without
   * preferences the value is dropped.
   */
  public final void setFocusMode(String focusMode) {
    if (preferences != null) {
      preferences.edit().putString("focusMode", focusMode).commit();
    }
  }

  public final String getFocusMode() {
    // Falls back to infinity both when no preferences are set and when no mode has been saved.
    return preferences != null ? preferences.getString("focusMode", "infinity") : "infinity";
  }

  public final void setActivity(Activity act_) {

    activity = act_;
  }

  /**
   * The current camera's facing is toggled and passed to selectCamera() as a facing constant: back
   * maps to front, and anything else maps to back. g.switchingCamera is set meanwhile.
   */
  public final void switchCamera() {

    // With exactly one camera there is nothing to switch to, so the call is ignored.
    if (android.hardware.Camera.getNumberOfCameras() != 1) {
      g.switchingCamera = true;
      try {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Example: a front camera (facing 1) yields backCameraId, so selectCamera saves the index
        // of the first back camera for startPreview to open.
        selectCamera(info.facing != backCameraId ? backCameraId : frontCameraId);
        startPreview(0);
      } finally {
        g.switchingCamera = false;
      }
    }
  }

  public final void takePicture() {

    // Reopens the camera at the widest preview size before capturing; if that fails, camera is
    // null and the method returns without a picture.
    startPreview(1);
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
      @Override
      public final void onPictureTaken(byte[] data, Camera camera) {
        if (callback != null) {
          callback.onPictureTaken2(data);
        }
        startPreview(0);
      }
    };
    // Read once into a local because the static camera can be cleared by another thread between
    // the check and the call.
    Camera c = camera;
    if (c == null) {
      return;
    }
    c.takePicture(null, null, pictureCallback);
  }

  /**
   * The latest preview frame as a Bitmap, or null when there is none. Without SurfaceTexture the
   * preview callback keeps lastFrame; with it, one frame is asked of the camera and awaited for up
   * to a second, so this must not be called on the thread that delivers the camera's callbacks.
   */
  public final Bitmap getPreviewFrame() {

    // Camera and lastFrame are copied to locals so that a concurrent release or a new frame cannot
    // change them partway through.
    Camera c = camera;
    byte[] frame = lastFrame;
    Camera.Size size;
    try {
      if (c == null) {
        return null;
      }
      size = c.getParameters().getPreviewSize();
      // State 2 keeps lastFrame from its encoder callback, which a one-shot callback would replace.
      if (StreamStats.usesSurfaceTexture() && state != 2) {
        // The one-element array lets the anonymous callback hand the frame back to this thread.
        final byte[][] shot = new byte[1][];
        final CountDownLatch latch = new CountDownLatch(1);
        c.setOneShotPreviewCallback(new Camera.PreviewCallback() {
          @Override
          public final void onPreviewFrame(byte[] data, Camera camera) {
            shot[0] = data;
            latch.countDown();
          }
        });
        // On timeout shot stays empty, and the frame stored earlier, which may be null, is used
        // instead.
        latch.await(1, TimeUnit.SECONDS);
        if (shot[0] != null) {
          frame = shot[0];
          lastFrame = frame;
        }
      }
    } catch (Exception e) {
      return null;
    }
    if (frame == null || size == null) {
      return null;
    }
    // The frame is read as NV21 at the current preview size and passed through JPEG at quality 90,
    // because BitmapFactory decodes JPEG but not raw YUV.
    YuvImage image = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    if (!image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg)) {
      return null;
    }
    byte[] bytes = jpeg.toByteArray();
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  public static boolean isPreviewing() {

    return previewing;
  }

  public final int getCameraId() {

    return cameraId;
  }

  @Override
  public final Packetizer getVideoPacketizer() {

    // Both getters cast the base packetizer, so they throw ClassCastException if it is not a
    // VideoPacketizer.
    return (VideoPacketizer)packetizer;
  }

  public final VideoPacketizer getPacketizer() {

    return (VideoPacketizer)packetizer;  // 类型转换
  }

  public final synchronized void setSurfaceView(SurfaceView surfaceView_) {

    // The old holder's callback is removed and the camera closed first, so the discarded view
    // stops driving the camera.
    if (surfaceCallback != null && surfaceView != null && surfaceView.getHolder() != null) {
      closeCamera();
      surfaceView.getHolder().removeCallback(surfaceCallback);
    }
    surfaceView = surfaceView_;
    if (surfaceView_.getHolder() != null) {

      surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {

          // Cleared before releasing, so any startPreview call made after this point returns
          // without opening the camera.
          surfaceReady = false;
          if (callback != null) {
            callback.onSurfaceDestroyed();
          }
          try {
            releaseCamera();
          } catch (Exception e) {
            e.toString();
          }
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {

          // Must be set before startPreview, which does nothing while surfaceReady is false.
          surfaceReady = true;
          startPreview(0);
          // Called even if startPreview failed, because startPreview reports no result.
          if (callback != null) {
            callback.onStreamStarted();
          }
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

          // Re-installs the plain preview callback for the resized surface; when SurfaceTexture is
          // in use this does nothing.
          setPreviewCallback();
        }
      };
      surfaceView.getHolder().addCallback(surfaceCallback);
    }
  }

  public final synchronized void touch() {
  }

  // 在存储路径下生成以时间戳命名的mp4文件路径
  protected final String getOutputFile(long timestamp) {

    // Example: timestamp 1500 yields storagePath/1500.mp4; mkdir creates only the last directory
    // level.
    File file = new File(storagePath);
    if (!file.exists()) {
      file.mkdir();
    }
    File sampleFile = new File(file.getPath(), timestamp + ".mp4");
    return sampleFile.getPath();
  }

  public final void setBitrateMode(int mode) {

    // Takes effect in configure, which snapshots it into savedBitrateMode.
    bitrateMode = mode;
    qualityChanged = false;
  }

  public final void setVideoQuality(VideoQuality videoQuality_) {

    // quality stays true only when the argument matches requestedQuality in width, height,
    // framerate and bitrate. Null also clears it but is then skipped, so null never replaces the
    // stored quality.
    boolean quality = true;

    if (videoQuality_ == null || videoQuality_.width != requestedQuality.width ||
        videoQuality_.height != requestedQuality.height ||
        videoQuality_.framerate != requestedQuality.framerate ||
        videoQuality_.bitrate != requestedQuality.bitrate) {

      quality = false;
    }

    if (!quality && videoQuality_ != null) {
      requestedQuality = videoQuality_.copy();
      qualityChanged = false;
    }
  }

  public final void setPreferences(SharedPreferences prefs_) {

    preferences = prefs_;
  }

  /**
   * Configures the stream.
   */
  @Override
  public synchronized void configure() throws IOException {

    super.configure();
    // Snapshot taken only after the base configuration succeeds; if super.configure throws,
    // savedBitrateMode keeps its earlier value.
    savedBitrateMode = bitrateMode;
  }

  public final boolean hasSavedSettings() {

    // Example: framerate 15 at 320x240 checks the key libstreaming-h264-mr-15,320,240; only
    // whether the key is present decides the result.
    String id = "libstreaming-h264-mr-" + requestedQuality.framerate + "," + requestedQuality.width + "," +
        requestedQuality.height;
    boolean saved;
    if (preferences != null && preferences.contains(id)) {
      preferences.getString(id, "").split(",");
      saved = true;
    } else {
      saved = false;
    }
    return saved;
  }

  /**
   * Starts the stream.
   */
  @Override
  public synchronized void start() throws IOException {

    super.start();

    new StringBuilder("Stream configuration: FPS: ").append(currentQuality.framerate).append(" Width: ")
        .append(currentQuality.width).append(" Height: ").append(currentQuality.height);
  }

  @Override
  public final synchronized void stop() {

    // Without an open camera, only the stop time is recorded and the base stop is skipped.
    if (camera != null) {
      if (state == 2) {  // 使用MediaCodec编码模式
        try {
          camera.setPreviewCallbackWithBuffer(null);
        } catch (RuntimeException e) {
          e.toString();
        }
      }
      if (state == 5) {  // 使用Surface编码模式
        surfaceView.stopRendering();
      }
      super.stop();
      // Takes the camera back from MediaRecorder if startMediaRecorder unlocked it; otherwise
      // reconnectCamera does nothing.
      reconnectCamera();
    }
    StreamStats.lastStopMs = System.currentTimeMillis();
  }

  public void resetFrameTimer() {

    if (mp4Muxer != null && mp4Muxer.muxerStarted) {
      mp4Muxer.startTime = 0L;
    }
  }

  public static boolean hasMultipleCameras() {

    return Camera.getNumberOfCameras() > 1;
  }

  /**
   * Reports a flash only when the open camera has a flash mode and supports some mode other than
   * off alone. No camera, a null mode, an empty list or any exception all give false.
   */
  public static boolean hasFlash() {

    try {
      if (camera == null) {
        return false;
      }
      Camera.Parameters parameters = camera.getParameters();
      String flashMode = parameters.getFlashMode();
      if (flashMode == null) {
        return false;
      }

      List<String> supportedFlashModes = parameters.getSupportedFlashModes();
      if (supportedFlashModes == null || supportedFlashModes.isEmpty() ||
          (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters
              .FLASH_MODE_OFF))) {
        return false;
      }

    } catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * Stops the stream.
   */
  public synchronized void disablePreview() {

    enabled = false;
    stop();
  }

  // 未使用SurfaceTexture时，接收未编码的预览帧
  public final void setPreviewCallback() {

    // With SurfaceTexture no callback is installed; getPreviewFrame asks the camera for one-shot
    // frames instead.
    if (!StreamStats.usesSurfaceTexture()) {
      try {
        if (camera != null) {
          // The previous callback is removed first, so only the new handler receives frames.
          camera.setPreviewCallback(null);
          Camera.PreviewCallback cb = new Camera.PreviewCallback() {
            @Override
            public final void onPreviewFrame(byte[] data, Camera camera) {
              lastFrame = data;
              if (data != null) {
                StreamStats.lastFrameMs = System.currentTimeMillis();
                StreamStats.lastFrameSize = data.length;
              } else {
                // A null frame counts as dropped and also leaves lastFrame null.
                StreamStats.droppedFrames++;
              }
            }
          };

          // The preview start time restarts with every install, including each surfaceChanged.
          StreamStats.previewStartMs = System.currentTimeMillis();
          camera.setPreviewCallback(cb);
        }
      } catch (Exception e) {
        e.toString();
      }
    }
  }

  /**
   * Starts the preview of the Camera.
   * @param mode 0表示预览尺寸使用编码尺寸，1表示预览尺寸使用最大尺寸，用于拍照
   */
  public final void startPreview(int mode) {

    // Runs only when the surface exists and no other startPreview is in progress; otherwise the
    // call is silently ignored, so callers cannot assume a freshly opened camera afterwards.
    if (!busy && surfaceReady) {
      busy = true;
      try {
        // Cleared before the old camera is released, so isPreviewing reports false for the whole
        // reopen.
        previewing = false;
        try {
          releaseCamera();
        } catch (Exception re) {
          throw re;
        }

        // Opening and configuring both happen under lock, so releaseCamera and writeCrashReport
        // wait until setup has finished.
        synchronized (lock) {
          // A saved "cameraID" preference takes priority and is copied into the field.
          if (preferences != null) {
            cameraId = preferences.getInt("cameraID", cameraId);
          }
          // Camera.open throws when the index is invalid or the camera is busy; the outer catch
          // then releases and gives up.
          camera = Camera.open(cameraId);

          if (StreamStats.usesSurfaceTexture()) {
            try {
              // The renderer and its render thread are built only the first time; later reopens
              // reuse the existing SurfaceTexture.
              if (surfaceView.renderer == null) {
                surfaceView.renderer = new GlRenderer(surfaceView.rendererSource);
              }
              if (surfaceView.renderer.surfaceTexture == null) {
                surfaceView.renderThread = new Thread(surfaceView);
                surfaceView.startTime = System.currentTimeMillis();
                surfaceView.running = true;
                surfaceView.renderThread.start();
                // Waits for the surface to be created
                surfaceView.startLock.acquireUninterruptibly();
              }
              camera.setPreviewTexture(surfaceView.getSurfaceTexture());
            } catch (Exception e) {
              e.toString();
              try {
                releaseCamera();
              } catch (Exception exception) {
              }
              if (callback != null) {
                callback.onError2();
              }
            }
          } else {
            try {
              camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (Exception e) {
              e.toString();
              try {
                releaseCamera();
              } catch (Exception exception) {
              }
              if (callback != null) {
                callback.onError2();
              }
            }
          }

          // Asynchronous camera errors also release the camera and report onError2, through
          // CameraErrorCallback.
          camera.setErrorCallback(new CameraErrorCallback(this));

          Camera.Parameters parameters = camera.getParameters();

          parameters.setRecordingHint(true);
          if (parameters.getFlashMode() != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          }

          // currentQuality is refined from what the hardware supports, while the preview size
          // below comes from requestedQuality.
          currentQuality = VideoQuality.findBestQuality(parameters, currentQuality);
          int[] fps = VideoQuality.findFpsRange(parameters);
          Camera.Size videoSize = null;
          // mode must be 0 or 1: mode 0 picks the preview size closest to the requested quality,
          // and mode 1 takes the widest preview size for a still picture.
          if (mode == 0) {
            videoSize = findVideoSize(1, parameters, requestedQuality.width, requestedQuality.height);
          } else if (mode == 1) {
            Camera.Size mPreviewSize = findLargestPreviewSize(parameters);
            videoSize = mPreviewSize;
          }
          // This separate lookup matches previewWidth and previewHeight against the supported
          // video sizes; the result is only recorded in StreamStats and is not applied to the
          // camera.
          Camera.Size size = findVideoSize(0, parameters, this.previewWidth, this.previewHeight);

          parameters.setPreviewSize(videoSize.width, videoSize.height);  // 设置预览分辨率
          StreamStats.setPreviewSize(size);
          parameters.setPreviewFpsRange(fps[0], fps[1]);  // 设置摄像头采样帧率范围

          Camera.CameraInfo info = new Camera.CameraInfo();
          Camera.getCameraInfo(cameraId, info);
          // Shutter sound can be turned off only from API 17 and only on cameras that allow it.
          if (info.canDisableShutterSound && Build.VERSION.SDK_INT >= 17) {
            camera.enableShutterSound(false);
          }
          parameters.setRecordingHint(true);
          camera.setParameters(parameters);
          // Focus is set in a second setParameters call, so an unsupported or rejected mode cannot
          // undo the size and frame-rate settings applied above.
          try {
            Camera.Parameters p = camera.getParameters();
            String focusMode = getFocusMode();
            if (p.getSupportedFocusModes().contains(focusMode)) {
              p.setFocusMode(focusMode);
            }
            camera.setParameters(p);
          } catch (Exception e) {
            e.getMessage();
          }

          // 设置摄像头预览的显示角度
          int deviceOrientation = getDisplayOrientation();
          camera.setDisplayOrientation(deviceOrientation);
          camera.startPreview();

          // The mirror flag is true only for camera index 1, whatever CameraInfo.facing says.
          surfaceView.setFrontFacingCamera(1 == cameraId);
          // The renderer receives the chosen preview size, not the video quality.
          surfaceView.setVideoSize(videoSize.width, videoSize.height);
          previewing = true;
        }
      } catch (Exception e) {
        try {
          releaseCamera();
        } catch (Exception ce) {
          ce.toString();
        }
        e.toString();
      }

      // Runs even after a failure; with no camera it installs nothing.
      setPreviewCallback();
      busy = false;
    }
  }

  @Override
  protected final void startMediaRecorder() throws IOException {

    prepareStream();
    StreamStats.recordStarts += 1;
    MediaRecorder mediaRecorder;
    FileDescriptor fd;
    try {
      CaptureLock.acquire();
      // Reconnecting first leaves cameraLocked false, so unlockCamera really unlocks, as
      // MediaRecorder.setCamera needs an unlocked camera.
      reconnectCamera();
      unlockCamera();
      mediaRecorder = new MediaRecorder();
      recorder = mediaRecorder;
      mediaRecorder.setCamera(camera);

      mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      mediaRecorder.setVideoEncoder(videoEncoder);
      // With SurfaceTexture the recorder gets no preview display; otherwise it draws into the
      // SurfaceView's surface.
      if (!StreamStats.usesSurfaceTexture()) {
        mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
      }
      mediaRecorder.setVideoSize(StreamStats.getVideoSize().width, StreamStats.getVideoSize().height);
      // The frame rate is forced only when StreamStats.fixedFramerate is set; otherwise the
      // recorder chooses it.
      if (StreamStats.fixedFramerate) {
        mediaRecorder.setVideoFrameRate(requestedQuality.framerate);
      }
      // Encodes at 80% of the requested bitrate; for example, 500000 requested gives 400000.
      mediaRecorder.setVideoEncodingBitRate((int)(requestedQuality.bitrate * 0.8));
      // sourceType 2 writes into writeFd and any other value into writeSocket; the read side below
      // is chosen the same way.
      fd = sourceType == 2 ? writeFd.getFileDescriptor() : writeSocket.getFileDescriptor();
      mediaRecorder.setOutputFile(fd);
      mediaRecorder.prepare();
      mediaRecorder.start();
      CaptureLock.release();
      StreamStats.encoderStarts += 1;
      surfaceView.setVideoSize(StreamStats.getVideoSize().width, StreamStats.getVideoSize().height);
    } catch (Exception exception) {
      // Only the message of the original exception is kept.
      throw new StreamException(exception.getMessage());
    } finally {
      // Also after a failure, so that the next start is not blocked on the lock.
      CaptureLock.release();
      setPreviewCallback();
    }

    InputStream stream;
    InputStream fileInputStream;
    if (sourceType == 2) {
      fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelReadFd);
      stream = fileInputStream;
    } else {
      fileInputStream = localReadSocket.getInputStream();
      stream = fileInputStream;
    }
    // 跳过MP4头部，直到读到"mdat"
    try {
      // Scans one byte at a time for the first marker byte, then reads three more; on a mismatch,
      // scanning resumes after those three bytes. Thread.interrupted also clears the interrupt
      // flag when it ends the scan early.
      byte[] buffer = new byte[4];
      while (!Thread.interrupted()) {
        while (stream.read() != 109) {  // read() 'm'
        }
        stream.read(buffer, 0, 3);  // "dat"
        if (buffer[0] == 100 && buffer[1] == 97 && buffer[2] == 116) {
          break;
        }
      }
    } catch (IOException e) {
      // Stopping here tears down the recorder state before the error propagates.
      stop();
      throw e;
    }
    // The packetizer starts reading right after the mdat marker, so it never sees the header
    // boxes.
    packetizer.setInputStream(stream);
    packetizer.start();
    StreamStats.startedMs = System.currentTimeMillis();
    configured = true;
  }

  @Override
  protected final void startMediaCodec() throws IOException {

    if (state == 5) {  // 使用Surface编码模式
      // The real preview rate is measured before the surface encoder is created.
      measureFramerate();
      // Encoders left from an earlier start are stopped and released before new ones replace them.
      if (mediaCodecs != null) {
        for (int id = 0; id < mediaCodecs.length; ++id) {
          MediaCodec c = mediaCodecs[id];
          if (c != null) {
            c.stop();
            c.release();
            mediaCodecs[id] = null;
          }
        }
        mediaCodecs = null;
      }
      // Two slots are allocated, but only slot 0 is filled here.
      mediaCodecs = new MediaCodec[2];
      // Size, rate and bitrate come from setPreviewSize and setEncodingLevel, not from
      // currentQuality.
      mediaCodecs[0] = createEncoder(this.previewWidth, this.previewHeight, this.frameRate, this.bitRate);
      configured = true;
    } else {
      measureFramerate();
      // EncoderConfig supplies the codec name, the color format and the frame converter for this
      // size, using the preferences.
      EncoderConfig config = EncoderConfig
          .create(preferences, currentQuality.width, currentQuality.height);
      FrameConverter converter = config.converter;
      mediaCodec = MediaCodec.createByCodecName(config.codecName);
      MediaFormat format = MediaFormat.createVideoFormat("video/avc", currentQuality.width, currentQuality
          .height);
      String limit = "bitrate";
      format.setInteger(limit, currentQuality.bitrate);
      String limit1 = "frame-rate";
      format.setInteger(limit1, currentQuality.framerate);
      format.setInteger("color-format", config.colorFormat);
      // Requests one second between key frames.
      format.setInteger("i-frame-interval", 1);

      // The flag value 1 is MediaCodec.CONFIGURE_FLAG_ENCODE.
      mediaCodec.configure(format, null, null, 1);

      mediaCodec.start();

      // The callback reads the codec's input buffers as soon as it is built, so the codec must
      // already be started.
      EncoderPreviewCallback cb = new EncoderPreviewCallback(this, converter);

      // Each buffer holds frameSize*3/2 bytes; for example, frameSize 76800 gives 115200 bytes per
      // buffer.
      int size = converter.frameSize * 3 / 2;
      // Buffers are queued before the callback is installed, because a buffered preview callback
      // only receives frames into queued buffers; EncoderPreviewCallback returns each one after
      // use.
      for (int i = 0; i < 10; ++i) {
        camera.addCallbackBuffer(new byte[size]);
      }

      // measureFramerate above must run before this line, because it clears the preview callback
      // when it finishes.
      camera.setPreviewCallbackWithBuffer(cb);
      packetizer.setInputStream(new MediaCodecInputStream(mediaCodec));
      packetizer.start();
      configured = true;
    }
  }

  /**
   * Builds an H.264 encoder that takes its input from a Surface and registers that Surface with
   * the SurfaceView, which draws frames into it. On API 21 and up the platform picks an encoder
   * for the format; if that fails or finds none, the first encoder that lists video/avc is used. A
   * RuntimeException is thrown when no such encoder exists.
   */
  @TargetApi(18)
  private MediaCodec createEncoder(int width, int height, int framerate, int bitrate) throws IOException {

    startTimeSeconds = System.currentTimeMillis() / 1000L;
    String codecName = null;

    if (Build.VERSION.SDK_INT >= 21) {  // lollipop android 5.0
      try {  // 失败时改用findEncoder()查找编码器
        MediaFormat mf = MediaFormat.createVideoFormat("video/avc", width, height);
        mf.setInteger("bitrate", bitrate);
        mf.setString("frame-rate", null);
        mf.setInteger("color-format", MediaCodecInfo.CodecCapabilities
            .COLOR_FormatSurface);  // COLOR_FormatSurface表示编码视频使用surface作为source
        mf.setInteger("i-frame-interval", 1);
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        codecName = codecList.findEncoderForFormat(mf);
      } catch (Exception e) {
      }
    }
    MediaCodecInfo ci = null;
    if (codecName == null) {
      ci = findEncoder("video/avc");
      if (ci == null) {
        throw new RuntimeException("Unable to find an appropriate codec for " + "video/avc");
      }
    }
    String selectedName;
    if (codecName != null) {
      selectedName = codecName;
    } else {
      selectedName = ci.getName();
    }
    new StringBuilder("found codec: ").append(selectedName).append(" preferred applied: ").append(codecName != null);
    MediaCodec codec = MediaCodec.createByCodecName(selectedName);

    MediaFormat mFormat = MediaFormat.createVideoFormat("video/avc", width, height);
    mFormat.setInteger("bitrate", bitrate);
    mFormat.setInteger("frame-rate", framerate);
    mFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    mFormat.setInteger("i-frame-interval", 1);

    codec.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

    MediaCodecInputStream input = new MediaCodecInputStream(codec, mp4Muxer, "video", (byte)0);

    // createInputSurface is valid only between configure and start, which fixes the order of these
    // calls.
    Surface surface = codec.createInputSurface();
    codec.start();

    // 将编码器的输入Surface交给SurfaceView渲染
    SurfaceView v = surfaceView;
    // Under v.encoderLock, the list is created if missing and then extended, as one guarded step.
    synchronized (v.encoderLock) {
      if (v.encoderSurfaces == null) {
        v.encoderSurfaces = new ArrayList<>();
      }
      SurfaceView.EncoderSurface surfaceEncoder = v.new EncoderSurface(width, height, surface, input);
      v.encoderSurfaces.add(surfaceEncoder);
    }

    // The packetizer is attached to this codec's output and set up before the stream is marked
    // initialized.
    packetizer.setInputStream(input);
    ((VideoPacketizer)packetizer).setup();

    input.source = (VideoPacketizer)packetizer;
    input.initialized = true;
    input.paused = true;

    return codec;
  }

  /**
   * Stops the base stream only if it was configured, then closes the camera; holding lock makes it
   * wait for any startPreview setup in progress.
   */
  public final void releaseCamera() {

    synchronized (lock) {
      if (configured) {
        super.stop();
      }
      closeCamera();
    }
  }

  public final void restartPreview() {

    // The orientation is reapplied between stopPreview and startPreview; if that throws, the
    // preview restarts with the old orientation.
    if (camera != null) {
      camera.stopPreview();
      try {
        camera.setDisplayOrientation(this.getDisplayOrientation());
      } catch (Exception e) {
        e.printStackTrace();
      }
      camera.startPreview();
    }
  }

  public static void resumePreview() {

    // Restarts a stopped preview without touching any settings; does nothing when no camera is
    // open.
    if (camera != null) {
      camera.startPreview();
    }
  }

  protected static void reconnectCamera() {

    // cameraLocked is cleared even when reconnect throws, including when camera is null, so a
    // later call does not retry.
    if (cameraLocked) {
      try {
        camera.reconnect();
      } catch (Exception e) {
      }
      cameraLocked = false;
    }
  }

  protected static void unlockCamera() {

    // cameraLocked is set even if unlock throws, so stop and closeCamera still call reconnect
    // later.
    if (!cameraLocked) {
      try {
        camera.unlock();
      } catch (Exception e) {
        e.getMessage();
      }
      cameraLocked = true;
    }
  }

  private void measureFramerate() {

    // Times preview frames to find the real camera rate. The first three frames are skipped, later
    // intervals in microseconds are summed, and from the 21st frame on currentQuality.framerate
    // becomes 1000000 / average interval + 1. For example, intervals of 66666 µs give 15 + 1 = 16.
    final Semaphore sp = new Semaphore(0);
    Camera.PreviewCallback spc = new Camera.PreviewCallback() {
      private long now;
      private long oldnow;
      private int t = 0;
      private long n = 0;
      private int count = 0;

      @Override
      public final void onPreviewFrame(byte[] data, Camera camera) {

        ++count;
        now = System.nanoTime() / 1000;
        if (count > 3) {
          t = (int)(t + (now - oldnow));
          ++n;
        }
        if (count > 20) {
          currentQuality.framerate = (int)(1000000L / (t / n) + 1L);
          sp.release();
        }
        oldnow = now;
      }
    };

    try {
      camera.setPreviewCallback(spc);

      try {  // Waits for the framerate to stabilise
        // Waits at most two seconds; if fewer than 21 frames arrive, the framerate keeps its
        // earlier value, which is still saved.
        sp.tryAcquire(2, TimeUnit.SECONDS);
        new StringBuilder("Actual framerate: ").append(currentQuality.framerate);
        if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          // Key example: 15 fps requested, encoderId 0 and 320x240 give
          // libstreaming-fps15,0,320240, because width and height are appended with no separator.
          editor.putInt("libstreaming-fps" + requestedQuality.framerate + "," + encoderId + "," +
              requestedQuality.width +
              requestedQuality.height, currentQuality.framerate);
          editor.commit();
        }
      } catch (InterruptedException e) {
      }

      // The measuring callback is removed afterwards; any exception, for instance from a missing
      // camera, is swallowed.
      camera.setPreviewCallback(null);
    } catch (Exception e) {
      e.toString();
    }
  }

  /**
   * Returns the widest supported preview size; among equal widths, the one listed first wins.
   */
  private static Camera.Size findLargestPreviewSize(Camera.Parameters params) {

    Camera.Size previewSize = null;
    List<Camera.Size> localSizes = params.getSupportedPreviewSizes();
    for (Camera.Size s : localSizes) {
      if (previewSize == null) {
        previewSize = s;
      } else {
        previewSize = s.width <= previewSize.width ? previewSize : s;
      }
    }
    Camera.Size mPreviewSize = previewSize;
    new StringBuilder("PICTURE RESOLUTION DEBUG: PreviewResolution: W:").append(mPreviewSize.width)
        .append(" H:").append(mPreviewSize.height);
    return mPreviewSize;
  }

  /**
   * Mode 0 searches the video sizes, falling back to preview sizes, while mode 1 searches the
   * preview sizes; null is returned when no list exists. Each pass keeps its first candidate and
   * moves to a narrower one only while that one is still at least width wide. Exact-ratio matches
   * win, then sizes within 0.1 of the ratio, then any size.
   */
  private static Camera.Size findVideoSize(int mode, Camera.Parameters parameters, int width, int height) {

    List<Camera.Size> sizeList = null;
    if (mode == 0) {
      sizeList = parameters.getSupportedVideoSizes();
      if (sizeList == null) {
        sizeList = parameters.getSupportedPreviewSizes();
      }
    } else if (mode == 1) {
      sizeList = parameters.getSupportedPreviewSizes();
    }

    if (sizeList != null) {
      if (sizeList.size() > 1) {
        Camera.Size firstSize = sizeList.get(0);
        Camera.Size lastSize = sizeList.get(sizeList.size() - 1);
        if (firstSize.width < lastSize.width) {  // 统一按宽度从大到小排列
          Collections.reverse(sizeList.subList(0, sizeList.size()));
        }
      }

      Camera.Size wantedSize = null;
      Camera.Size size3 = null;
      // Example: a request for 640x480 has ratio 1.333. Over 1280x960, 800x600, 640x480 and
      // 320x240, the exact pass moves 1280 to 800 to 640 and stops, since 320 is narrower than
      // 640, so it returns 640x480.
      double ratio = (double)width / (double)height;

      for (Camera.Size result : sizeList) {
        new StringBuilder("SurfacePreviewResolution: ").append(result.width).append(" ").append(result.height);

        double temp = (double)result.width / (double)result.height;
        if (temp == ratio) {  // 与目标宽高比完全相同的尺寸
          if (wantedSize == null) {
            wantedSize = result;
          } else if (wantedSize.width > result.width && result.width >= width) {
            wantedSize = result;
          }
        }

        // A size can count in both passes; the tolerance pass only decides the result when no
        // exact match exists.
        if (Math.abs(temp - ratio) <= 0.1D) {  // 找到差值相对小的尺寸
          if (size3 == null) {
            size3 = result;
          } else {
            size3 = size3.width > result.width && result.width >= width ? result : size3;
          }
        }
      }

      size3 = wantedSize != null ? wantedSize : size3;
      if (size3 == null) {
        // Last resort over every size, using the same rule of the narrowest size that is still
        // wide enough.
        for (Camera.Size result : sizeList) {
          if (size3 == null) {
            size3 = result;
          } else {
            size3 = size3.width > result.width && result.width >= width ? result : size3;
          }
        }
      }

      new StringBuilder("RESOLUTION DEBUG: ").append(mode == 0 ? "Video" : "Preview").append("Resolution: W:")
          .append(size3.width).append(" H:").append(size3.height);
      return size3;
    } else {
      return null;
    }
  }

  public final void setPreviewSize(int width, int height) {
    previewWidth = width;
    previewHeight = height;
  }

  public final void setVideoSize(int width, int height) {
    videoWidth = width;
    videoHeight = height;
  }

  /**
   * Computes the clockwise angle for setDisplayOrientation from the display rotation and the
   * camera's mounting orientation, mirroring front cameras; setActivity must have been called
   * first. Example: a back camera at 90 with rotation 1 gives (90 - 90 + 360) % 360 = 0, and a
   * front camera at 270 with rotation 0 gives (360 - 270) % 360 = 90.
   */
  private int getDisplayOrientation() {

    int rotation = 0;
    int cameraId = this.cameraId;
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int angle = 0;

    // Values 1 to 3 are Surface.ROTATION_90, ROTATION_180 and ROTATION_270; 0 or anything else
    // leaves angle at 0.
    switch (this.activity.getWindowManager().getDefaultDisplay().getRotation()) {
      case 1:
        angle = 90;
        break;
      case 2:
        angle = 180;
        break;
      case 3:
        angle = 270;
    }

    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      rotation = (360 - (angle + info.orientation) % 360) % 360;
    } else {
      rotation = (info.orientation - angle + 360) % 360;
    }

    return rotation;
  }

  public final void setStoragePath(String path) {

    this.storagePath = path;
  }

  public final void setStreamListener(StreamListener listener_) {

    this.listener = null;
    this.listener = listener_;
  }

  @Override
  public abstract String getMimeType();

  /**
   * The first name sets frameRate and bitRate from a fixed table, with unknown names falling back
   * to 16 fps at 300000; the second name chooses the preview size. Example: Level6 with Level2
   * gives 20 fps, 500000 and 480x360, and an unknown second name gives 0x0. These values feed the
   * surface encoder in startMediaCodec.
   */
  public final void setEncodingLevel(String level, String extra) {

    int bitrate_ = 0;
    int framerate = 0;
    int[] video_resolution;
    if ("Level2".equals(level)) {
      framerate = 16;
      bitrate_ = 100000;
    } else if ("Level3".equals(level)) {
      framerate = 16;
      bitrate_ = 200000;
    } else if ("Level4".equals(level)) {
      framerate = 16;
      bitrate_ = 300000;
    } else if ("Level5".equals(level)) {
      framerate = 16;
      bitrate_ = 400000;
    } else if ("Level6".equals(level)) {
      framerate = 20;
      bitrate_ = 500000;
    } else if ("Level7".equals(level)) {
      framerate = 24;
      bitrate_ = 600000;
    } else if ("Level8".equals(level)) {
      framerate = 24;
      bitrate_ = 700000;
    } else {  // default
      framerate = 16;
      bitrate_ = 300000;
    }
    this.frameRate = framerate;
    this.bitRate = bitrate_;
    video_resolution = getResolutionForLevel(extra);
    setPreviewSize(video_resolution[0], video_resolution[1]);
  }

  /**
   * Maps Level1, Level2 and Level3 to 320x240, 480x360 and 640x480; any other value, including
   * null, returns {0, 0}.
   */
  public static int[] getResolutionForLevel(String level) {
    int[] result = new int[2];

    if ("Level1".equals(level)) {
      result[0] = 320;
      result[1] = 240;
    } else if ("Level2".equals(level)) {
      result[0] = 480;
      result[1] = 360;
    } else if ("Level3".equals(level)) {
      result[0] = 640;
      result[1] = 480;
    }
    return result;
  }

  // 停止MediaRecorder，超过5秒未返回时记录堆栈并退出
  public static void stopRecording(MediaRecorder r) {

    // The watchdog always sleeps the full five seconds. If stop has not returned by then, it
    // writes the calling thread's stack as a crash report, and writeCrashReport ends the process.
    final StopFlag stopFlag = new StopFlag();
    stopFlag.active = true;
    final Thread caller = Thread.currentThread();
    new Thread() {
      @Override
      public final void run() {
        try {
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }
        if (stopFlag.active) {
          CameraStream.dumpStackTrace(caller.getStackTrace());
        }
      }
    }.start();

    try {
      r.stop();
    } catch (Exception e) {
      e.toString();
      return;
    } finally {
      stopFlag.active = false;
    }
  }

  /**
   * Reconnects first in case MediaRecorder holds the camera, then removes the callback, stops the
   * preview and releases the camera. Each step is guarded on its own so one failure does not skip
   * the rest, and camera becomes null in every case.
   */
  private static void closeCamera() {
    if (camera != null) {
      reconnectCamera();
      try {
        camera.setPreviewCallback(null);
      } catch (Exception e) {
        e.toString();
      }
      try {
        camera.stopPreview();
      } catch (Exception e) {
        e.toString();
      }
      try {
        camera.release();
      } catch (Exception e) {
        e.toString();
      }
      camera = null;
    }
  }

  /**
   * Joins the frames one per line and passes them to writeCrashReport, which ends the process on
   * its first call.
   */
  public static void dumpStackTrace(StackTraceElement[] trace) {
    String s = "";
    StackTraceElement[] arr = trace;
    int len = trace.length;

    for (int i = 0; i < len; ++i) {
      StackTraceElement elem_ = arr[i];
      s = s + elem_.toString() + "\n";
    }
    writeCrashReport(s);
  }

  /**
   * Only the first call acts. It writes a non-empty message to a file named by the current
   * milliseconds, then closes the camera and exits with status 2 even if the write failed. Calls
   * wait for lock, so a crash during camera setup is handled only after setup ends.
   */
  public static void writeCrashReport(String message) {
    synchronized (lock) {
      if (!crashHandled) {
        if (message != null && !message.isEmpty()) {
          File savedCrashReport = new File(CRASH_REPORT_DIR);
          if (!savedCrashReport.exists()) {
            savedCrashReport.mkdirs();
          }

          File file = new File(CRASH_REPORT_DIR + "/" + System.currentTimeMillis() + ".txt");
          try {
            FileOutputStream fos = new FileOutputStream(file);

            try {
              fos.write(message.getBytes());
              fos.flush();
            } catch (IOException e) {
              ;
            } finally {
              try {
                fos.close();
              } catch (IOException e) {
                ;
              }
            }
          } catch (FileNotFoundException e) {
            ;
          }
        }
        crashHandled = true;  // 即使写入文件失败，也不再重复处理
        closeCamera();
        System.exit(2);
      }
    }
  }

  /**
   * For each file, appends a newline, the file name, a newline and then the file's lines without
   * their line breaks, and deletes the file after a successful read. Removing the directory is
   * tried at the end. Returns an empty string when the directory is absent.
   */
  public static String readCrashReports() {
    String reports = "";
    File report_dir = new File(CRASH_REPORT_DIR);
    if (report_dir.exists()) {
      for (File report : report_dir.listFiles()) {
        reports = reports + "\n" + report.getName() + "\n";
        BufferedReader buffered_reader = null;
        FileInputStream fis = null;

        try {
          fis = new FileInputStream(report);
          buffered_reader = new BufferedReader(new InputStreamReader(new FileInputStream(report)));

          String line;
          while ((line = buffered_reader.readLine()) != null) {
            reports = reports + line;
          }

          report.delete();
        } catch (FileNotFoundException e) {
          e.toString();
        } catch (IOException e) {
          e.toString();
        } finally {
          try {
            if (fis != null) {
              fis.close();
            }
          } catch (IOException e) {
            e.toString();
          }

          try {
            if (buffered_reader != null) {
              buffered_reader.close();
            }
          } catch (IOException e) {
            e.toString();
          }
        }
      }
      report_dir.delete();
    }
    return reports;
  }

  /**
   * Returns the first encoder, in MediaCodecList order, that lists mimeType, compared
   * case-insensitively, or null when none does.
   */
  private static MediaCodecInfo findEncoder(String mimeType) {

    int numCodecs = MediaCodecList.getCodecCount();
    for (int i = 0; i < numCodecs; ++i) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (codecInfo.isEncoder()) {
        String[] types = codecInfo.getSupportedTypes();
        for (int j = 0; j < types.length; ++j) {
          if (types[j].equalsIgnoreCase(mimeType)) {
            return codecInfo;
          }
        }
      }
    }
    return null;
  }

  /**
   * Forwards to the current SurfaceView; ignored before setSurfaceView has been called.
   */
  public static void setLiveMode(boolean liveMode) {

    if (surfaceView != null) {
      surfaceView.setLiveCommand(liveMode);
    }
  }

  public interface StreamListener {
    void onFrame(long frameSeq);
    void onStart();
  }

  /**
   * onError2 comes from setup and camera errors, onPictureTaken2 carries JPEG bytes,
   * onStreamStarted follows surfaceCreated, onSurfaceDestroyed precedes release, and
   * onAutoFocusChanged comes from the focus callbacks.
   */
  public interface CameraCallback {
    void onAutoFocusChanged(boolean startFocus);
    void onSurfaceDestroyed();
    void onPictureTaken2(byte[] data);
    void onError2();
    void onStreamStarted();
  }

  /**
   * Shared between stopRecording and its watchdog thread; active is true only until
   * MediaRecorder.stop returns or throws.
   */
  public static final class StopFlag {
    boolean active = false;
  }

  /**
   * Reports only changes of state through the shared autoFocusing flag; repeated start or repeated
   * stop events are ignored.
   */
  private Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
    @Override
    public final void onAutoFocusMoving(boolean start, Camera camera) {

      if (!autoFocusing && start) {
        autoFocusing = true;
        if (callback != null) {
          callback.onAutoFocusChanged(autoFocusing);
        }
      } else if (autoFocusing && !start) {
        autoFocusing = false;
        if (callback != null) {
          callback.onAutoFocusChanged(autoFocusing);
        }
      }
    }
  };
  /**
   * Same transition rule, except that the boolean here is the autofocus result.
   */
  private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
    @Override
    public final void onAutoFocus(boolean start, Camera camera) {

      if (!autoFocusing && start) {
        autoFocusing = true;
        if (callback != null) {
          callback.onAutoFocusChanged(autoFocusing);
        }
      } else if (autoFocusing && !start) {
        autoFocusing = false;
        if (callback != null) {
          callback.onAutoFocusChanged(autoFocusing);
        }
      }
    }
  };
}
