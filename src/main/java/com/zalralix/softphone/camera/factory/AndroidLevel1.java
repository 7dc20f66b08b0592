/*
 * After initialise, this fallback strategy offers one back-facing camera with id 0, orientation 90
 * and no flips, and opens it with the no-argument Camera.open().
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

public class AndroidLevel1 implements CameraApi
{
  private CameraInfo cameraInfo;
  
  @Override
  public void initialise() throws CameraException
  {
    cameraInfo = new CameraInfo(this, 0, 90, false, false, CameraFacing.BACK_FACING);
  }
  
  @Override
  public String getNamespace()
  {
    return "android.hardware.camera.Camera.open()";
  }
  
  @Override
  public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException
  {
    if (facing != CameraFacing.BACK_FACING)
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
    // The id is ignored; Camera.open() returns null when the device has no back-facing camera, and
    // that becomes a CameraException.
    Camera camera = Camera.open();
    if (camera == null)
      throw new CameraException();
    return camera;
  }
}
