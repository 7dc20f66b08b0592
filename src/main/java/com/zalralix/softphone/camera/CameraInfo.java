/*
 * Picks a camera for a requested facing by trying several access strategies in a fixed order. The
 * static initialiser builds FACTORIES once: each candidate CameraApi is initialised and kept
 * unless it fails with CameraException, and the plain no-argument open may be appended last.
 * getCamera returns an override set by setOverrideCamera if one is present, else the first
 * strategy answer. Each resulting CameraInfo remembers its strategy and id so that open() can hand
 * the id back.
 */
package com.zalralix.softphone.camera;

import android.hardware.Camera;
import android.util.Log;

import com.zalralix.softphone.camera.factory.AndroidLevel1;
import com.zalralix.softphone.camera.factory.AndroidLevel9;
import com.zalralix.softphone.camera.factory.CameraApi;
import com.zalralix.softphone.camera.factory.DualCameraSwitchApi;
import com.zalralix.softphone.camera.factory.SamsungCameraIdApi;
import com.zalralix.softphone.camera.factory.VendorFrontFacingApi;
import com.zalralix.softphone.util.DeviceUtilities;

import java.util.ArrayList;
import java.util.List;

public class CameraInfo
{
  public enum CameraFacing
  {
    FRONT_FACING, BACK_FACING
  };

  private static final String TAG = "CameraInfo";
  
  /**
   * Per-facing overrides checked before any strategy; null means no override.
   */
  private static CameraInfo userFrontFacingCamera;
  private static CameraInfo userBackFacingCamera;
  /**
   * Stores info under the given facing without checking info's own facing; passing null clears
   * that override.
   */
  public static void setOverrideCamera(CameraFacing facing, CameraInfo info)
  {
    if (facing == CameraFacing.FRONT_FACING)
      userFrontFacingCamera = info;
    if (facing == CameraFacing.BACK_FACING)
      userBackFacingCamera = info;
  }
  
  public static CameraInfo getCamera(CameraFacing facing) throws CameraException
  {
    if (facing == CameraFacing.FRONT_FACING && userFrontFacingCamera != null)
      return userFrontFacingCamera;
    else if (facing == CameraFacing.BACK_FACING && userBackFacingCamera != null)
      return userBackFacingCamera;

    // Strategies are asked in FACTORIES order and the first answer wins; a CameraException or
    // RuntimeException only moves on to the next. For BACK_FACING the three front-only strategy
    // types all throw, so the answer comes from the level 9 strategy or the fallback.
    for (CameraApi factory : FACTORIES)
    {
      try
      {
        return factory.getCameraInfo(facing);
      }
      catch (CameraException e)
      {
        continue;
      }
      catch (RuntimeException e)
      {
        continue;
      }
    }
    // Reached when FACTORIES is empty or every strategy failed, e.g. FRONT_FACING when only the
    // fallback was kept.
    throw new CameraException("No " + facing + " camera found");
  }
  
  private String namespace;
  /**
   * Strategy-specific id that open() passes back to factory.openCamera.
   */
  private int id;
  private int orientation;
  private int previewOrientation;
  private boolean videoFlipped;
  private boolean previewFlipped;
  private CameraFacing facing;
  private CameraApi factory;

  public CameraInfo(CameraApi factory, int id, int orientation, boolean videoFlipped, boolean previewFlipped, CameraFacing facing)
  {
    this.namespace = factory.getNamespace();
    this.id = id;
    this.orientation = orientation;
    this.previewOrientation = orientation;
    this.videoFlipped = videoFlipped;
    this.previewFlipped = previewFlipped;
    this.facing = facing;
    this.factory = factory;
  }

  public CameraInfo(CameraApi factory, int id, int orientation, int previewOrientation, boolean videoFlipped,
      boolean previewFlipped, CameraFacing facing)
  {
    this.namespace = factory.getNamespace();
    this.id = id;
    this.orientation = orientation;
    this.previewOrientation = previewOrientation;
    this.videoFlipped = videoFlipped;
    this.previewFlipped = previewFlipped;
    this.facing = facing;
    this.factory = factory;
  }

  /**
   * Keeps the id, facing and factory of an existing info and replaces its orientation and flip
   * values; namespace is read again from that factory.
   */
  public CameraInfo(CameraInfo cameraInfo, int orientation, int previewOrientation, boolean videoFlipped, boolean previewFlipped)
  {
    this.namespace = cameraInfo.factory.getNamespace();
    this.id = cameraInfo.id;
    this.orientation = orientation;
    this.previewOrientation = previewOrientation;
    this.videoFlipped = videoFlipped;
    this.previewFlipped = previewFlipped;
    this.facing = cameraInfo.facing;
    this.factory = cameraInfo.factory;
  }

  public String toString()
  {
    return "camera://" + namespace + ";id=" + id + ";orientation=" + orientation + ";previewOrientation=" + previewOrientation + ";videoFlipped="
        + videoFlipped + ";previewFlipped=" + previewFlipped + ";facing=" + facing;
  }

  public int getOrientation()
  {
    return orientation;
  }

  public int getPreviewOrientation()
  {
    return previewOrientation;
  }

  public boolean getVideoFlipped()
  {
    return videoFlipped;
  }

  public boolean getPreviewFlipped()
  {
    return previewFlipped;
  }

  public CameraFacing getFacing()
  {
    return facing;
  }

  public Camera open() throws CameraException
  {
    return factory.openCamera(id);
  }

  private static final List<CameraApi> FACTORIES;

  // Plain Camera.open() is tried last, after the other APIs
  private static void addFallbackApi()
  {
    CameraApi fallback = new AndroidLevel1();
    try
    {
      fallback.initialise();
      FACTORIES.add(fallback);
    }
    catch (CameraException e)
    {
      Log.d(TAG, "Failed to initialise api " + fallback.getNamespace(), e);
    }
  }

  static
  {
    FACTORIES = new ArrayList<CameraApi>();
    ArrayList<CameraApi> all = new ArrayList<CameraApi>();
    CameraApi level009Api = null;

    // Unless the DeviceUtilities check is true, candidates go in priority order: level 9, four
    // vendor class methods, the switch method, then the camera-id parameter. When the check is
    // true the list stays empty and only the fallback can be added.
    if (!DeviceUtilities.isGalaxyAce())
    {
      all.add(level009Api = new AndroidLevel9());

      all.add(new VendorFrontFacingApi("android.hardware.HtcFrontFacingCamera", "getCamera"));
      all.add(new VendorFrontFacingApi("com.sprint.hardware.twinCamDevice.FrontFacingCamera", "getFrontFacingCamera"));
      all.add(new VendorFrontFacingApi("android.hardware.CameraSlave", "open"));
      all.add(new VendorFrontFacingApi("com.motorola.hardware.frontcamera.FrontCamera", "getFrontCamera"));
      all.add(new DualCameraSwitchApi());
      all.add(new SamsungCameraIdApi());
    }

    for (CameraApi api : all)
    {
      try
      {
        api.initialise();
        FACTORIES.add(api);
        Log.d(TAG, "Initialised api " + api.getNamespace());
      }
      catch (CameraException e)
      {
        Log.d(TAG, "Failed to initialise api " + api.getNamespace(), e);
      }
      catch (RuntimeException e)
      {
        // A RuntimeException, unlike a CameraException, still keeps the strategy, and getCamera
        // skips it later if its lookups also throw.
        Log.d(TAG, "Runtime exception initialising api " + api.getNamespace(), e);
        FACTORIES.add(api);
      }
    }
    
    // The fallback is skipped only when the level 9 strategy reports a front camera and no back
    // camera. Example: if it found nothing, both lookups throw, both stay null and the fallback is
    // added.
    if (level009Api == null)
      addFallbackApi();
    else
    {
      CameraInfo back = null, front = null;
      try { back = level009Api.getCameraInfo(CameraFacing.BACK_FACING); } catch (CameraException e) { }
      try { front = level009Api.getCameraInfo(CameraFacing.FRONT_FACING); } catch (CameraException e) { }
      if (back != null || front == null)
        addFallbackApi();
    }
  }
}
