/*
 * Front-camera strategy that opens the default camera and sets its "camera-id" parameter to 2.
 * initialise accepts the strategy only when that parameter is present, and openCamera ignores the
 * id it is passed.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.Log;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;
import com.zalralix.softphone.util.DeviceUtilities;

public class SamsungCameraIdApi implements CameraApi
{
  private static final String TAG = "SamsungCameraIdApi";
  CameraInfo cameraInfo;

  @Override
  public void initialise() throws CameraException
  {
    // The camera is opened only to read its parameters and is released in finally, whether the
    // check passes or throws.
    Camera camera = Camera.open();
    try
    {
      // Without a camera-id parameter the front camera cannot be selected
      if (camera.getParameters().get("camera-id") == null)
        throw new CameraException();

      cameraInfo = new CameraInfo(this, 0, 0, false, false, CameraFacing.FRONT_FACING);
      // Logs the device release, model name and a DeviceUtilities check result at info level.
      Log.i(TAG, "Using Samsung Camera API: osrel: " + DeviceUtilities.getDeviceOSRelease() +
        " model name: " + DeviceUtilities.getDeviceModelName() + " is galaxy s? " + DeviceUtilities.isGalaxyS());
    }
    finally
    {
      camera.release();
    }
  }

  @Override
  public String getNamespace()
  {
    return "samsung.cameraid";
  }

  @Override
  public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException
  {
    if (facing != CameraFacing.FRONT_FACING)
      throw new CameraException();
    return cameraInfo;
  }

  @Override
  public boolean existsCamera(int id)
  {
    return id == 0;
  }

  @Override
  public Camera openCamera(int id) throws CameraException
  {
    Camera camera = Camera.open();
    Parameters params = camera.getParameters();
    // The changed parameters only reach the camera once they are written back with setParameters.
    params.set("camera-id", (2));
    camera.setParameters(params);
    return camera;
  }
}
