package com.zalralix.softphone.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.util.DeviceUtilities;

import java.lang.reflect.Method;
import java.util.List;

/**
 * CameraPreview is a view that renders a preview of the current active camera
 *
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

  private static final String LOG_TAG = "CameraPreview";

  // The surface view that will render the camera preview
  private SurfaceView mSurfaceView;
  // The current surface holder, may be null
  private SurfaceHolder mHolder;
  // The current camera, may be null
  private Camera mActiveCamera;
  // The current camera info, may be null
  private CameraInfo mActiveCameraInfo;
  // A listener
  private CameraPreviewListener mListener;
  // The communicator
  private Communicator mCommunicator;
  // The available preview sizes, may be null
  List<Size> mSupportedPreviewSizes;
  // the preview size, may be null
  Size mPreviewSize;
  // should preview start on layout
  private boolean mStartPreviewOnLayout;
/*if a camera cannot be opened (e.g. it is being used by another activity
 *(phone or camcorder) then try again for a limited number of times (5)
 */
  int openFailCount = 0;
  // The current device rotation (should be between 0 and 360, inclusive).
  private int mDeviceRotationDegrees = 0;
  /**
   * Indicates if the device rotation is known.
   */
  private boolean mDeviceRotationKnown = false;

  /** The current display rotation in degrees (one of 0, 90, 180, 270). */
  private int mDisplayRotationDegrees = 0;
  /** This is the effective rotation that was used (or should be used) for the camera preview. */
  private int mPreviewRotationDegrees = 0;
  /** How wide to pad the border around the camera preview. */
  private int mPadding;

  // Whether the current camera is the front facing camera
  private boolean mCurrentCameraIsFront;

  private CameraInfo mFrontCameraInfo;

  private CameraInfo mBackCameraInfo;

  private int mDesiredCaptureWidthPixels;

  private int mDesiredCaptureHeightPixels;

  /**
   * Number of video frames received in the current preview.
   */
  private int mPreviewCallbackCount;

  /**
   * Camera preview observer.
   */
  public interface CameraPreviewListener {
    // when the preview size changes
    void onPreviewSizeChanged(int width, int height, int barWidth);

    // trying to get the camera failed
    void onLoadCameraFailed(boolean isFront);
  }

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);


    mSurfaceView = new SurfaceView(context);
    addView(mSurfaceView);

    float dpWidth = 2;
    Resources resources = context.getResources();
    DisplayMetrics dm = resources.getDisplayMetrics();
    // 2 dp rounded to pixels: density 1.5 gives 3.5, truncated to 3. Density 2.0 gives 4.
    int borderWidth = (int)(dpWidth * dm.density + 0.5f);
    setBorderWidth(borderWidth);

    // mHolder is only set once the surface has been created
    SurfaceHolder holder = mSurfaceView.getHolder();
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    holder.setSizeFromLayout();

    // default to back facing camera
    mCurrentCameraIsFront = false;
  }

  /**
   * Add a border around the camera preview with the specified padding.
   */
  public void setBorderWidth(int borderWidth) {
    mPadding = borderWidth;
    // Set border around preview.
    if (mPadding > 0) {
      float[] outer = {mPadding, mPadding, mPadding, mPadding, mPadding,
        mPadding, mPadding, mPadding};
      RectF inset = new RectF(mPadding, mPadding, mPadding, mPadding);
      float[] inner = {mPadding, mPadding, mPadding, mPadding, mPadding,
        mPadding, mPadding, mPadding};
      RoundRectShape border = new RoundRectShape(outer, inset, inner);
      ShapeDrawable backgroundShape = new ShapeDrawable(border);
      backgroundShape.getPaint().setColor(Color.WHITE);
      setBackgroundDrawable(backgroundShape);
    } else {
      setBackgroundDrawable(null);
    }
  }

  /**
   * @return true if the current camera is a front facing camera, false if it is
   *         a back facing camera
   */
  public boolean isCurrentCameraFront() {
    return mCurrentCameraIsFront;
  }

  /**
   * Set the current device rotation.
   * @param deviceRotationDegrees the rotation in degrees, or -1 if unknown
   */
  public void setDeviceRotationDegrees(int deviceRotationDegrees) {
    // -1 keeps the previous degrees but marks them unknown, so getCameraOrientationDegrees returns
    // -1.
    if (deviceRotationDegrees == -1) {
      // The rotation is unknown.
      mDeviceRotationKnown = false;
    } else {
      mDeviceRotationDegrees = deviceRotationDegrees;
      mDeviceRotationKnown = true;
    }
    updatePreviewRotation();
  }

  /**
   * Set the rotation of the display.
   */
  public void setDisplayRotationEnum(int displayRotation) {
    switch (displayRotation) {
      case Surface.ROTATION_0:
        setDisplayRotationDegrees(0);
        break;
      case Surface.ROTATION_90:
        setDisplayRotationDegrees(90);
        break;
      case Surface.ROTATION_180:
        setDisplayRotationDegrees(180);
        break;
      case Surface.ROTATION_270:
        setDisplayRotationDegrees(270);
        break;
      default:
        // Unrecognised values are treated as no rotation.
        setDisplayRotationDegrees(0);
        break;
    }
  }

  /** Set the current screen rotation, and adjust the preview display rotation for portrait mode. */
  public void setDisplayRotationDegrees(int displayRotationDegrees) {
    mDisplayRotationDegrees = displayRotationDegrees;
    updatePreviewRotation();
  }

  public int getCameraOrientationDegrees() {
    int rotationDegrees = -1;
    if (mDeviceRotationKnown && mActiveCameraInfo != null) {
      int cameraOrientation = mActiveCameraInfo.getOrientation();
      int sum = 0;
      sum += cameraOrientation;
      sum += mDeviceRotationDegrees;
      // Near 90 or 270 degrees the test gives 1 (80 -> 125 % 180 / 90 = 1), and near 0 or 180 it
      // gives 0 (10 -> 55 / 90 = 0).
      if (mActiveCameraInfo.getVideoFlipped() && (mDeviceRotationDegrees + 45) % 180 / 90 == 1) {
        // The device is in portrait, so the flipped video needs a half turn.
        sum += 180;
      }
      // At this point, 'sum' the sum of the camera's orientation and
      // the device's orientation (accounting for video flipping).
      // Next, round to the nearest 90 degree increment and return.
      rotationDegrees = ((sum + 45) / 90) * 90;
      // Rounding can give 360 (camera 270 + device 80 = 350 -> 395 / 90 * 90 = 360), so the modulo
      // folds that back to 0.
      rotationDegrees = rotationDegrees % 360;
    }
    return rotationDegrees;
  }

  private synchronized void updatePreviewRotation() {
    if(mActiveCameraInfo==null)
    	return;
    	
    // Display rotation is subtracted as 360 minus it, so the sum stays positive (preview 90,
    // display 90 -> 360 -> 0). The portrait check below uses the last stored device rotation even
    // when it is marked unknown.
    int second = 360 - mDisplayRotationDegrees;
    int sum = 0;
    int previewOrientation = mActiveCameraInfo.getPreviewOrientation();
    sum += previewOrientation;
    sum += second;
    if (mActiveCameraInfo.getPreviewFlipped() && (mDeviceRotationDegrees + 45) % 180 / 90 == 1) {
      // The device is in portrait, so the flipped preview needs a half turn.
      sum += 180;
    }
    // At this point, 'sum' the sum of the camera's orientation and
    // the device's orientation (accounting for video flipping).
    // Next, round to the nearest 90 degree increment.
    int previewRotation = ((sum + 45) / 90) * 90 % 360;

    // The preview is only restarted when the rounded rotation actually changes. stopPreview clears
    // the preview callback, so the order stop, resize, start, re-register must be kept.
    if (previewRotation != mPreviewRotationDegrees) {
      // Preview rotation changed. This could happen when switching between front and back cams, if
      // the cameras are not perfectly aligned.
      Log.i(LOG_TAG, "Setting preview rotation to " + mPreviewRotationDegrees + ", displayRotation " +
                         mDisplayRotationDegrees + ", deviceRotation " + mDeviceRotationDegrees + ", cameraInfo " +
                         mActiveCameraInfo);
      mPreviewRotationDegrees = previewRotation;
      if (mHolder != null && mActiveCamera != null) {
        stopPreview();
        // If we start preview while the size is wrong, the UI can get confused.
        // Set the desired preview size to match the new rotation.
        onPreviewSizeChanged();
        startPreview();
        // Re-register the preview callback.
        if (mCommunicator != null) {
          setPreviewCallback();
        }
      }
    }
  }

  /**
   * Place the preview surface as a media overlay.
   */
  public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    mSurfaceView.setZOrderMediaOverlay(isMediaOverlay);
  }

  public void setListener(CameraPreviewListener listener) {
    mListener = listener;
  }

  public void setCommunicator(Communicator communicator) {
    mCommunicator = communicator;
    // Requires a non-null communicator. The callback is only attached if a camera is already open;
    // otherwise opening one attaches it.
    mCommunicator.setCameraPreview(this);
    if (mActiveCamera != null) {
      setPreviewCallback();
    }
  }

  /**
   * Toggle between the front and back facing cameras. If the front camera
   * cannot be opened, the back camera is used and a retry is scheduled.
   */
  public void toggleCamera() {
    // if the front camera is not already active then choose front camera,
    // else back camera
    boolean setCameraFront = !mCurrentCameraIsFront;
    // A front camera that opens returns early. On failure, control falls through to open the back
    // camera and a retry is scheduled.
    if (setCameraFront) {
      try {
        if (null == mFrontCameraInfo) {
          mFrontCameraInfo = CameraInfo.getCamera(CameraInfo.CameraFacing.FRONT_FACING);
        }
        setActiveCamera(mFrontCameraInfo);
        mCurrentCameraIsFront = true;
        // A successful open resets the failure count, so later failures start a fresh retry
        // budget.
        openFailCount = 0;
        return;
      } catch (CameraException e) {
        Log.w(LOG_TAG, "Error setting front facing camera", e);
        openFailCount += 1;
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          public void run() {
            Log.w(LOG_TAG, "Retrying camera toggle, if the active camera is non-null.");
            // The retry runs only if some camera is active at that point, typically the back
            // camera opened just below. It gives up on the sixth consecutive failure, so at most
            // five retries follow the first one.
            if(mActiveCamera != null && mActiveCameraInfo != null) {
              if (openFailCount > 5) {
                Log.w(LOG_TAG, openFailCount + " failures to open camera - giving up.");

                if (mListener!=null) {
                  mListener.onLoadCameraFailed(true);
                }

              } else {
                toggleCamera();
              }
            }
          }
        }, 500L);
      }
    }
    // fall back to the back facing camera
    try {
      if (null == mBackCameraInfo) {
        mBackCameraInfo = CameraInfo.getCamera(CameraInfo.CameraFacing.BACK_FACING);
      }
      setActiveCamera(mBackCameraInfo);
      mCurrentCameraIsFront = false;
    } catch (CameraException e) {
      Log.e(LOG_TAG, "Error setting back facing camera", e);
      if(mListener != null){
         mListener.onLoadCameraFailed(false);
      }
    }
  }

  /**
   * An enum representing the 4 orientation possibilities
   */
  public PhoneCall.CameraOrientation getCameraOrientationEnum() {
    PhoneCall.CameraOrientation cameraOrientation;
    int orientationDegrees = getCameraOrientationDegrees();

    switch (orientationDegrees) {
      case 0: {
        cameraOrientation = PhoneCall.CameraOrientation.LANDSCAPE_UP;
        break;
      }
      case 90: {
        cameraOrientation = PhoneCall.CameraOrientation.PORTRAIT_LEFT;
        break;
      }
      case 180: {
        cameraOrientation = PhoneCall.CameraOrientation.LANDSCAPE_DOWN;
        break;
      }
      case 270: {
        cameraOrientation = PhoneCall.CameraOrientation.PORTRAIT_RIGHT;
        break;
      }
      default:
        cameraOrientation = PhoneCall.CameraOrientation.UNKNOWN;
    }
    return cameraOrientation;
  }

  /**
   * Set the active camera, or set it to null.
   * @param cameraInfo the information for the new camera, or null
   * @throws CameraException if the camera cannot be inspected or opened
   */
  private synchronized void setActiveCamera(CameraInfo cameraInfo) throws CameraException {
    // This inspection is only for logging, but a failure here aborts the switch before the current
    // camera is touched.
    if (cameraInfo != null && mActiveCameraInfo != null &&
        mActiveCamera != null) {
      try {
        Camera.Parameters cameraParameters = mActiveCamera.getParameters();

        if (cameraParameters != null) {
          Size size = cameraParameters.getPreviewSize();
          Log.i(LOG_TAG,
              "Current camera is " + mActiveCameraInfo.toString() +
                  " with resolution " +
                  (size == null ? "null" : size.width) +
                  " by " +
                  (size == null ? "null" : size.height));
        }
      } catch (Exception e) {
        Log.w(LOG_TAG, "Failed to inspect current camera parameters: " + e);
        throw new CameraException(e);
      }
    }
    if (cameraInfo != null && mActiveCameraInfo != null &&
        mPreviewSize != null) {
      Log.i(LOG_TAG,
          "Request camera " + cameraInfo.toString() +
              " with resolution " + mPreviewSize.width +
              " by " + mPreviewSize.height);
    }
    if (cameraInfo == null) {
      Log.i(LOG_TAG, "Disabling camera.");
    }

    // Cameras are matched by their toString text. The restart is skipped only when the running
    // preview size already equals mPreviewSize, which onDesiredCaptureSize changes first to force
    // a reopen.
    if (cameraInfo != null && mActiveCamera != null &&
        cameraInfo.toString().equals(mActiveCameraInfo.toString())) {
      // Don't bother restarting the camera if it hasn't changed.
      try {
        Camera.Parameters cameraParameters = mActiveCamera.getParameters();
        if (cameraParameters != null) {
          Size size = cameraParameters.getPreviewSize();
          if (size != null && size.width == mPreviewSize.width &&
              size.height == mPreviewSize.height) {
            Log.i(LOG_TAG,
                "Not restarting the camera as its description and resolution " +
                    "are unchanged.");
            return;
          }
        }
      } catch (Exception e) {
        Log.w(LOG_TAG, "Failed to inspect current camera parameters: " + e);
        throw new CameraException(e);
      }
    }

    // close the current camera and stop the preview
    if (mActiveCamera != null) {
      stopPreview();
      try {
        mActiveCamera.release();
      } catch (Exception e) {
        Log.e(LOG_TAG, "Encountered an error when releasing camera: " + e);

      }
    }
    // Cleared even if release threw, so a failed release is never reused.
    mActiveCamera = null;
    // open the new camera and save its info
    if (cameraInfo != null) {
      Log.i(LOG_TAG, "Using camera " + cameraInfo);
      // The info is stored before opening, so if open throws, mActiveCameraInfo names the new
      // camera while mActiveCamera stays null, and a later surfaceCreated retries it.
      mActiveCameraInfo = cameraInfo;
      try {
        mActiveCamera = cameraInfo.open();
      } catch (Exception e) {
        Log.w(LOG_TAG, "Failed to open camera: " + e);
        throw new CameraException(e);
      }
      // Order matters: the supported sizes feed pickSizeForCurrentCamera, which sets mPreviewSize
      // before listeners and startPreview read it.
      Camera.Parameters cameraParameters = mActiveCamera.getParameters();
      mSupportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
      pickSizeForCurrentCamera();
      onPreviewSizeChanged();
      // Without a surface the preview is started later, from surfaceCreated.
      if (mHolder != null) {
        startPreview();
      }

      // Register the preview callback for the new camera.
      if (mCommunicator != null) {
        setPreviewCallback();
      }
    }
    // Passing null keeps the camera info, so onResume and surfaceCreated reopen the same camera.
  }

  private void onPreviewSizeChanged() {
    if (mListener != null) {

      // At 90 or 270 degrees the listener gets the size swapped, e.g. 176x144 is reported as 144
      // by 176.
      if (mPreviewRotationDegrees == 90 || mPreviewRotationDegrees == 270) {
        mListener.onPreviewSizeChanged(mPreviewSize.height, mPreviewSize.width, mPadding);
        Log.i(LOG_TAG, "onPreviewSizeChanged " + mPreviewSize.height+ " by "
              + mPreviewSize.width+ " padding " +mPadding+ ".");
      } else {
        mListener.onPreviewSizeChanged(mPreviewSize.width, mPreviewSize.height, mPadding);
        Log.i(LOG_TAG, "onPreviewSizeChanged " + mPreviewSize.width+ " by "
          + mPreviewSize.height+ " padding " +mPadding+ ".");
      }
    }
  }

  private void startPreview() {
    // Requires mHolder, mActiveCamera and mPreviewSize to be non-null.
    Log.d(LOG_TAG, "startPreview " + mHolder + " " + mHolder.isCreating());
    try {
      Camera.Parameters cameraParameters = mActiveCamera.getParameters();
      // set the preview size to the desired size
      cameraParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
      // Requests 15 frames per second.
      cameraParameters.setPreviewFrameRate(15/*15 fps*/);
      mActiveCamera.setParameters(cameraParameters);
      mActiveCamera.setPreviewDisplay(mHolder);

      // setDisplayOrientation is looked up by reflection. If the lookup or the call fails, the
      // orientation is applied through camera parameters instead.
      boolean displayOrientationSet = true;
      try {
        // Use reflection since setDisplayOrientation may not be available.
        Method orientationMethod = Camera.class.getMethod("setDisplayOrientation", int.class);
        orientationMethod.invoke(mActiveCamera, mPreviewRotationDegrees);
      } catch (Exception e) {
        Log.d(LOG_TAG, "Exception while setting display orientation.", e);
        displayOrientationSet = false;
      }

      if (!displayOrientationSet) {
        // Fall back to setting the orientation through parameters.
        cameraParameters = mActiveCamera.getParameters();
        if (DeviceUtilities.isPulseMini()) {
          cameraParameters.set("orientation","portrait");
        } else if (DeviceUtilities.isGalaxyAce()) {
           cameraParameters.set("orientation", "landscape");
        }
        cameraParameters.setRotation(mPreviewRotationDegrees);
        mActiveCamera.setParameters(cameraParameters);
      }
    } catch (Exception exception) {
      Log.e(LOG_TAG, "", exception);
    }
    // The real Camera.startPreview happens in onLayout, after the surface has its fixed size. This
    // flag is set even if configuring the parameters above failed.
    synchronized (this) {
      /*
       * Start the preview on the next layout
       */
      mStartPreviewOnLayout = true;
      requestLayout();
    }
  }

  private void stopPreview() {
    // Requires an active camera. The preview callback is cleared here, so callers must register it
    // again after restarting.
    mStartPreviewOnLayout = false;
    mActiveCamera.setPreviewCallback(null);
    Log.i(LOG_TAG, "Stopping preview, (received " + mPreviewCallbackCount + " frames)");
    mActiveCamera.stopPreview();
  }

  /**
   * Clean up the camera
   */
  public void onPause() {
    Log.i(LOG_TAG, "onPause: camera active =" +  (mActiveCamera != null));
    if (mActiveCamera != null) {
      // let go of the current camera
      closeCurrentCamera();
    }
  }

  /**
   * Reopen the current camera, if there is one
   */
  public void onResume() {
    Log.i(LOG_TAG, "onResume " + (mActiveCameraInfo != null));

    // Put this on the UI thread's message queue, so that it doesn't happen before onResume.
    post(new Runnable() {
        public void run() {
          Log.i(LOG_TAG, "Resuming camera on the UI thread");
          // Re-open the current camera.
          if (mActiveCameraInfo != null) {
            try {
              setActiveCamera(mActiveCameraInfo);
            } catch (CameraException e) {
              Log.w(LOG_TAG, "Error resuming camera", e);
            }
          }
        }
      });
  }

  /**
   * Helper function to set the preview callback for the current active camera
   */
  private void setPreviewCallback() {
    // Stays -1 if the parameters cannot be read; it is only used for logging.
    int format = -1;

    try {
      Camera.Parameters cameraParam = mActiveCamera.getParameters();
      format = cameraParam.getPreviewFormat();
    }catch (Exception e) {
     Log.e(LOG_TAG, "Error getting preview format for active camera", e);
    }

    mCommunicator.setVideoSize(mPreviewSize);
    // Width, height and bufferSize are fixed for this registration. A new preview size needs
    // setPreviewCallback to run again. For 176x144 the buffer is 176 * 144 * 3 / 2 = 38016 bytes.
    final int bufferHeight = mPreviewSize.height;
    final int bufferWidth = mPreviewSize.width;

    // NV21 uses 12 bits per pixel
    final int bufferSize = bufferHeight * bufferWidth * 3 / 2;
    Log.i(LOG_TAG,
        "Capture Format: width=" + bufferWidth + ", height=" +
         bufferHeight + ", format=" + format);

    // reset the preview callback count for logging
    mPreviewCallbackCount = 0;

    try {
      Method setPreviewCallbackWithBuffer =
          Camera.class.getMethod("setPreviewCallbackWithBuffer",
                                 Camera.PreviewCallback.class);

      final Method addCallbackBuffer =
          Camera.class.getMethod("addCallbackBuffer", byte[].class);

      Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] nv21Buffer, Camera camera) {
          if (nv21Buffer == null) {
            Log.w(LOG_TAG, "onPreviewFrame: nv21Buffer is null");
            return;
          }
          long currentTimeMillis = System.currentTimeMillis();
          // Timestamps are in microseconds but only have millisecond resolution.
          long timestampMusec = currentTimeMillis * 1000;
          if (mPreviewCallbackCount == 0) {
            Log.i(LOG_TAG,
                "Received first frame of video (ts = " + currentTimeMillis + ")");
          }
          mPreviewCallbackCount++;

          mCommunicator.handRawImage(nv21Buffer, bufferSize, timestampMusec, bufferWidth, bufferHeight);

          try {
            // Each buffer must be handed back after use; once the camera has no free buffers it
            // drops frames.
            addCallbackBuffer.invoke(camera, nv21Buffer);
          } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
          }
        }
      };

      // The callback is registered before the buffers are queued. Each buffer holds exactly one
      // frame of bufferSize bytes.
      setPreviewCallbackWithBuffer.invoke(mActiveCamera, previewCallback);
      // Use two callback buffers, so that one can be being filled whilst the other is being
      // processed.
      for (int i = 0; i < 2; ++i) {
        addCallbackBuffer.invoke(mActiveCamera, new byte[bufferSize]);
      }
    } catch (Exception exception) {
      Log.e(LOG_TAG,
          "Error setting preview callback with buffer", exception);
      // Fallback without reusable buffers: frames are delivered through plain setPreviewCallback,
      // so no buffer is handed back here.
      mActiveCamera.setPreviewCallback(new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] nv21Buffer, Camera camera) {
          if (nv21Buffer == null) {
            Log.w(LOG_TAG, "onPreviewFrame: nv21Buffer is null");
            return;
          }
          long currentTimeMillis = System.currentTimeMillis();
          long timestampMusec = currentTimeMillis * 1000;
          if (mPreviewCallbackCount == 0) {
            Log.i(LOG_TAG,
                "Received first frame of video (ts = " + currentTimeMillis + ")");
          }
          mPreviewCallbackCount++;
          mCommunicator.handRawImage(nv21Buffer, bufferSize, timestampMusec, bufferWidth, bufferHeight);
        }
      });
    }
  }

  /**
   * The surface for the camera has been created, setup the preview
   * @inheritDoc
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.i(LOG_TAG, "surfaceCreated");
    synchronized (this) {
      // If we haven't already set the surface holder then set it
      if (mHolder != holder) {
        mHolder = holder;
        Log.i(LOG_TAG, "surfaceHolder set to " + mHolder);
        // If we haven't set the active camera then set it
        if (null == mActiveCameraInfo) {
          // From the initial back-camera state this tries the front camera first and falls back to
          // the back camera.
          toggleCamera();
        }
        // This also covers reopening a camera whose info was kept while the camera itself was
        // closed.
        if (mActiveCamera == null) {
          try {
            setActiveCamera(mActiveCameraInfo);
          } catch (CameraException e) {
            Log.e(LOG_TAG, "Error setting camera", e);
          }
        }
        if (mActiveCamera != null) {
          startPreview();
          if (mCommunicator != null) {
            try {
              setPreviewCallback();
            } catch (Exception e) {
              // Both of these are likely to be library exceptions, not
              // devastating to the app.
              Log.e(LOG_TAG, "Failed to setPreviewCallback: " + e, e);
            }
          }
        }
      } // else we already have a surface holder and therefore we have already
      // set it up don't do anything to it
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.i(LOG_TAG, "surfaceChanged " + width + " by " + height);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.i(LOG_TAG, "surfaceDestroyed");
    // The close is posted, so mHolder is already null when the camera is actually released.
    closeCurrentCamera();
    mHolder = null;
  }

  /**
   * Closes the current camera asynchronously
   *
   */
  public void closeCurrentCamera() {
    // Runs later on the UI thread, so callers return before the camera is released.
    post(new Runnable() {
      public void run() {
        Log.i(LOG_TAG, "Closing camera");
        try {
          setActiveCamera(null);
        } catch (CameraException e) {
          Log.e(LOG_TAG, "Error closing camera", e);
        }
      }
    });
  }

  /**
   * Called by the calling view when an appropriate resolution has been
   * negotiated
   *
   * @param width   the desired width resolution
   * @param height  the desired height resolution
   */
  public void onDesiredCaptureSize(int width, int height) {
    // restarts the camera with the chosen resolution
    mDesiredCaptureWidthPixels = width;
    mDesiredCaptureHeightPixels = height;
    Log.i(LOG_TAG,"onDesiredCaptureSize invoked with " +width+ " by " + height+ ".");
    post(new Runnable() {
      public void run() {
        if (mActiveCamera != null) {
          try {
            pickSizeForCurrentCamera();
            setActiveCamera(mActiveCameraInfo);
          } catch (CameraException e) {
            Log.w(LOG_TAG, "Camera exception while restarting camera for resolution change.");
          }
        }
      }
    });
  }

  /**
   * Sets the current preview size to the desired capture size.
   */
  private void pickSizeForCurrentCamera() {

    // Unset or non-positive sizes fall back to 192x144. The values are stored, so the warnings
    // appear only once.
    if (mDesiredCaptureWidthPixels <= 0) {
      mDesiredCaptureWidthPixels = 192;
      Log.w(LOG_TAG, "The desired camera width was not set. Defaulting to " +
          mDesiredCaptureWidthPixels +".");
    }
    if (mDesiredCaptureHeightPixels <= 0) {
      mDesiredCaptureHeightPixels = 144;
      Log.w(LOG_TAG, "The desired camera height was not set. Defaulting to " +
          mDesiredCaptureHeightPixels +".");
    }

    mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes,
                                                   mDesiredCaptureWidthPixels, mDesiredCaptureHeightPixels);
    Log.d(LOG_TAG, "Picked preview size (" + mPreviewSize.width + ", " + mPreviewSize.height +
        "), desired preview size was (" + mDesiredCaptureWidthPixels + ", " +
        mDesiredCaptureHeightPixels + ")");
  }

  /**
   * Get the optimal preview size for the given width and height
   *
   * @param sizes   the available preview sizes
   * @param w       the desired width
   * @param h       the desired height
   * @return the optimal preview size
   */
  private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
    double targetRatio = (double) w / h;
    if (sizes == null) {
      Log.d(LOG_TAG, "Camera claims to support no preview sizes!!");
      // With no size list, a Size of exactly the requested dimensions is built. This needs
      // mActiveCamera to be non-null.
      return mActiveCamera.new Size(w, h);
    }
    Size optimalSize = null;
    // Special case for the Galaxy Tab: use the first supported size.
    if (DeviceUtilities.isGalaxyTab() && sizes.size() > 0) {
      optimalSize = sizes.get(0);
    } else {
      double minDiff = Double.MAX_VALUE;

      // Score each size by its distance from the requested width, height and aspect ratio.
      for (Size size : sizes) {
        Log.d(LOG_TAG, "Camera supports resolution (" + size.width + ", " + size.height + ")");

        // The score sums relative width error, relative height error and absolute aspect
        // difference. For a wanted 192x144, 176x144 scores 0.083 + 0 + 0.111 = 0.194 and 320x240
        // scores 0.667 + 0.667 + 0 = 1.333. Ties keep the earlier size.
        double offsetWidth = 1.0 * Math.abs(size.width - w) / w;
        double offsetHeight = 1.0 * Math.abs(size.height - h) / h;
        double offsetAspect = (double) targetRatio - (double)size.width / size.height;
        // Keep the closest size so far as the current best size.
        double score = offsetWidth + offsetHeight + Math.abs(offsetAspect);

        if (score < minDiff) {
          optimalSize = size;
          minDiff = score;
        }
      }

    }

    // An empty list on a device other than a Galaxy Tab leaves this null.
    return optimalSize;
  }

  /**
   * Determine the size of this view
   * @inheritDoc
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // We purposely disregard child measurements because act as a
    // wrapper to a SurfaceView that centers the camera preview instead
    // of stretching it.
    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  /**
   * Positions the camera preview based on the size of the view and the preview
   * width and height
   * @inheritDoc
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The interior excludes the border on both sides.
    final int myWidth = r - l - (mPadding * 2);
    final int myHeight = b - t - (mPadding * 2);
    int previewWidth = myWidth;
    int previewHeight = myHeight;
    if (mPreviewSize != null) {
      // Use the camera's preview size when known.
      previewWidth = mPreviewSize.width;
      previewHeight = mPreviewSize.height;
    }
    Log.i(LOG_TAG, "onLayout requested " + myWidth + " by " + myHeight  + (mPreviewSize != null ?
        " with mPreviewSize " + previewWidth + " " + previewHeight : ""));
    if (mPreviewRotationDegrees == 90 || mPreviewRotationDegrees == 270) {
      // Swap the width and height for a rotated preview.
      final int tmp = previewWidth;
      previewWidth = previewHeight;
      previewHeight = tmp;
    }

    // Center the child SurfaceView within the parent, keeping the aspect ratio.
    if (myWidth * previewHeight > myHeight * previewWidth) {
      final int scaledChildWidth = previewWidth * myHeight / previewHeight;
      mSurfaceView.layout((myWidth - scaledChildWidth) / 2 + mPadding,
          mPadding,
          (myWidth + scaledChildWidth) / 2 + mPadding,
          myHeight + mPadding);
    } else {
      final int scaledChildHeight = previewHeight * myWidth / previewWidth;
      mSurfaceView.layout(mPadding,
          (myHeight - scaledChildHeight) / 2 + mPadding,
          myWidth + mPadding,
          (myHeight + scaledChildHeight) / 2 + mPadding);
    }

    if (mHolder != null) {
      // The surface buffer is pinned to the laid-out child size rather than the view size.
      mHolder.setFixedSize(
          mSurfaceView.getRight() - mSurfaceView.getLeft(),
          mSurfaceView.getBottom() - mSurfaceView.getTop());
    }

    synchronized (this) {
      if (mStartPreviewOnLayout) {
        if (mActiveCamera != null) {
          try {
            mActiveCamera.startPreview();
          } catch (RuntimeException e) {
            Log.e(LOG_TAG, "FAILED TO startPreview - CAMERA IS DEAD. " + e);
          }
        }
        // The flag is cleared even if no camera is active or startPreview threw, so the start is
        // attempted once per request.
        mStartPreviewOnLayout = false;
      }
    }
  }

}
