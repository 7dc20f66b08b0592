/*
 * Front-camera strategy for devices whose Camera class has a DualCameraSwitch(int) method:
 * initialise only checks that the method exists, and openCamera opens the default camera and calls
 * that method on it with 1.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

import java.lang.reflect.Method;

public class DualCameraSwitchApi implements CameraApi
{
  Method method;
  CameraInfo cameraInfo;

  @Override
  public void initialise() throws CameraException
  {
    try
    {
      method = Camera.class.getMethod("DualCameraSwitch", new Class[] { Integer.TYPE });
      // Fixed info: id 0, orientation 0, video flipped.
      cameraInfo = new CameraInfo(this, 0, 0, true, false, CameraFacing.FRONT_FACING);
    }
    catch (Exception e)
    {
      throw new CameraException(e);
    }
  }

  @Override
  public String getNamespace()
  {
    return "android.hardware.Camera.DualCameraSwitch(int)";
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
    try
    {
      method.invoke(camera, new Object[] { (1) });
      return camera;
    }
    catch (Exception e)
    {
      // The opened camera is released before rethrowing, so a failed switch does not leave it
      // held.
      camera.release();
      throw new CameraException(e);
    }
  }
}
