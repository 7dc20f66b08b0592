/*
 * Reads every camera the platform reports through reflective calls to Camera.getNumberOfCameras,
 * Camera.getCameraInfo and Camera.open(int), so a missing member shows up as a CameraException
 * from initialise. initialise must run first: it fills cameraInfos by id, and getCameraInfo,
 * existsCamera and openCamera rely on that array or on the looked-up open method.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;
import com.zalralix.softphone.util.DeviceUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AndroidLevel9 implements CameraApi
{
  /**
   * Indexed by camera id; entries stay null for facing values other than front or back.
   */
  CameraInfo[] cameraInfos = new CameraInfo[0];
  Method Camera_open;

  @Override
  public void initialise() throws CameraException
  {
    try
    {
      Camera_open = Camera.class.getMethod("open", new Class[] { Integer.TYPE });
      Class<?> CameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
      Method Camera_getNumberOfCameras = Camera.class.getMethod("getNumberOfCameras");
      Method Camera_getCameraInfo = Camera.class.getMethod("getCameraInfo", new Class[] { Integer.TYPE, CameraInfoClass });
      Field CameraInfo_facing = CameraInfoClass.getField("facing");
      Field CameraInfo_orientation = CameraInfoClass.getField("orientation");
      int CAMERA_FACING_FRONT = CameraInfoClass.getField("CAMERA_FACING_FRONT").getInt(null);
      int CAMERA_FACING_BACK = CameraInfoClass.getField("CAMERA_FACING_BACK").getInt(null);

      int numberOfCameras = (int) (Integer) Camera_getNumberOfCameras.invoke(null);
      cameraInfos = new CameraInfo[numberOfCameras];
      for (int id = 0; id < numberOfCameras; id++)
      {
        // A new platform CameraInfo for each id is filled in place by getCameraInfo.
        Object cameraInfo = CameraInfoClass.newInstance();
        Camera_getCameraInfo.invoke(null, new Object[] { (id), cameraInfo });
        int facing = (int) CameraInfo_facing.getInt(cameraInfo);
        int orientation = (int) CameraInfo_orientation.getInt(cameraInfo);

        // Front cameras get videoFlipped true and a preview orientation of (360 - orientation) %
        // 360, e.g. 270 gives 90 and 0 gives 0 rather than 360, unless one of the device checks
        // below applies.
        if (facing == CAMERA_FACING_FRONT)
        {
          // Two DeviceUtilities checks replace the reported orientation with a fixed 90 for
          // capture and preview, without flips.
          if (DeviceUtilities.isHtcGlacier())
          {
            cameraInfos[id] = new CameraInfo(this, id, 90, 90, false, false, CameraFacing.FRONT_FACING);
          }
          else if (DeviceUtilities.isHtcEvo4G())
          {
            cameraInfos[id] = new CameraInfo(this, id, 90, 90, false, false, CameraFacing.FRONT_FACING);
          }
          else
          {
            // Preview rotation runs the opposite way to the sensor orientation
            cameraInfos[id] = new CameraInfo(this, id, orientation, (360 - orientation) % 360, true, false, CameraFacing.FRONT_FACING);
          }
        }
        else if (facing == CAMERA_FACING_BACK)
        {
          cameraInfos[id] = new CameraInfo(this, id, orientation, false, false, CameraFacing.BACK_FACING);
        }
      }
    }
    catch (Exception e)
    {
      // Any reflective failure becomes a CameraException; an array already allocated keeps the
      // entries built before the failure.
      throw new CameraException(e);
    }
  }

  @Override
  public String getNamespace()
  {
    return "android.hardware.camera.Camera.open(int)";
  }

  @Override
  public CameraInfo getCameraInfo(CameraFacing facing) throws CameraException
  {
    // Returns the lowest id with the requested facing.
    for (int i = 0; i < cameraInfos.length; i++)
      if (cameraInfos[i] != null && cameraInfos[i].getFacing() == facing)
        return cameraInfos[i];

    throw new CameraException();
  }

  @Override
  public boolean existsCamera(int id)
  {
    return (id < cameraInfos.length && cameraInfos[id] != null);
  }

  @Override
  public Camera openCamera(int id) throws CameraException
  {
    try
    {
      // Before initialise, Camera_open is null and the call fails into a CameraException, as does
      // a failure inside the platform open.
      return (Camera) Camera_open.invoke(null, id);
    }
    catch (Exception e)
    {
      throw new CameraException(e);
    }
  }
}
