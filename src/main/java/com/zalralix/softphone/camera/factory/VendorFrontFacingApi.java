/*
 * Front-camera strategy that calls a static no-argument method, named at construction, on a class
 * loaded by name. Nothing is checked until initialise, which resolves the method and tests it by
 * opening and releasing a camera.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

import java.lang.reflect.Method;

public class VendorFrontFacingApi implements CameraApi
{
  Method method;
  private CameraInfo cameraInfo;
  private String className;
  private String methodName;

  public VendorFrontFacingApi(String className, String methodName)
  {
    this.className = className;
    this.methodName = methodName;
  }

  @Override
  public void initialise() throws CameraException
  {
    try
    {
      Class<?> clazz = Class.forName(className);
      method = clazz.getMethod(methodName);
      // A null return from the vendor method makes release throw, and the catch turns that into a
      // CameraException.
      openCamera(0).release();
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
    return className + "." + methodName + "()";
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
    // The default camera is opened before the vendor method runs and is always released in
    // finally; the caller gets the Camera that the vendor method returned.
    Camera camera = Camera.open();
    try
    {
      return (Camera) method.invoke(null);
    }
    catch (Exception e)
    {
      throw new CameraException(e);
    }
    finally
    {
      camera.release();
    }
  }
}
