/*
 * Contract for each camera access strategy: initialise probes the device, then getCameraInfo
 * answers per facing and openCamera opens by the id stored in a CameraInfo.
 */
package com.zalralix.softphone.camera.factory;

import android.hardware.Camera;

import com.zalralix.softphone.camera.CameraException;
import com.zalralix.softphone.camera.CameraInfo;
import com.zalralix.softphone.camera.CameraInfo.CameraFacing;

public interface CameraApi
{
  void initialise() throws CameraException;
  String getNamespace();
  CameraInfo getCameraInfo(CameraFacing facing) throws CameraException;
  boolean existsCamera(int id);
  Camera openCamera(int id) throws CameraException;
}
