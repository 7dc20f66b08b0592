/*
 * Detects a shake from accelerometer readings and turns it into a bug report. onSensorChanged
 * counts jolts in a sliding window, and onShake takes the current activity. saveScreenshot renders
 * that activity and the registered dialogs into a JPEG in the cache, and the bug report screen
 * opens whether or not the screenshot succeeded. One shared instance holds the dialog list, the
 * sensor registration and the jolt counters. setEnabled must run before any readings arrive.
 */
package com.zalralix.telephony.uc.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * While enabled, listens to the accelerometer. A shake takes a screenshot of the current activity
 * with its showing dialogs into the cache file "rage_shake.jpg" and opens the bug report screen
 * with {@link #ACTION}, which the bug report reads as "attach the screenshot".
 */
public class RageShake implements SensorEventListener {
    private static final String LOG_TAG = "RageShake";
    public static final String ACTION = "com.zalralix.telephony.uc.core.RageShake.ACTION";
    public static final String SCREENSHOT_FILE = "rage_shake.jpg";

    /** Acceleration, in g, above which a movement counts as a jolt. */
    private static final float SHAKE_THRESHOLD_G = 2.5f;
    /** Jolts that must come within SHAKE_WINDOW_MS of each other to make a shake. */
    private static final int SHAKE_JOLTS = 3;
    private static final long SHAKE_WINDOW_MS = 1000;
    /** After a shake, further jolts are ignored for this long. */
    private static final long SHAKE_PAUSE_MS = 3000;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static RageShake sInstance;

    /**
     * Held weakly so that registering a dialog does not keep it alive; cleared entries are pruned
     * in registerDialog.
     */
    private final List<WeakReference<Dialog>> mDialogs = new ArrayList<WeakReference<Dialog>>();
    private SensorManager mSensorManager;
    private int mJolts = 0;
    /**
     * Starting far in the past lets the first jolt open a new window, and the first shake is not
     * held back by the pause. Halving Long.MIN_VALUE keeps now minus this value from overflowing a
     * long.
     */
    private long mLastJoltTime = Long.MIN_VALUE / 2;
    private long mLastShakeTime = Long.MIN_VALUE / 2;

    private RageShake() {
    }

    public static synchronized RageShake getInstance() {
        if (sInstance == null) {
            sInstance = new RageShake();
        }
        return sInstance;
    }

    /**
     * Keeps the dialog, weakly, so that it is in the screenshot while it is showing.
     */
    public synchronized void registerDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // One pass both drops cleared references and looks for the same dialog, so a dialog is
        // never listed twice.
        Iterator<WeakReference<Dialog>> it = mDialogs.iterator();
        while (it.hasNext()) {
            Dialog d = it.next().get();
            if (d == null) {
                it.remove();
            } else if (d == dialog) {
                return;
            }
        }
        mDialogs.add(new WeakReference<Dialog>(dialog));
    }

    /**
     * Starts or stops listening to the accelerometer; a device without one never shakes.
     */
    public synchronized void setEnabled(Context context, boolean enabled) {
        // Unregistering first means repeated calls never leave this listener registered twice;
        // enabling again registers from scratch.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (enabled && accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else if (enabled) {
            Log.w(LOG_TAG, "No accelerometer, rage shake stays off.");
        }
        Log.i(LOG_TAG, "Rage shake enabled: " + (enabled && accelerometer != null));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Magnitude of the acceleration vector in units of standard gravity, about 1 at rest. For
        // example, readings (0, 9.81, 24) give sqrt(96.2 + 576) ≈ 25.9, and 25.9 / 9.81 ≈ 2.64 g,
        // which counts as a jolt.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (g < SHAKE_THRESHOLD_G) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // For SHAKE_PAUSE_MS after a shake, jolts are dropped without touching the counters.
        if (now - mLastShakeTime < SHAKE_PAUSE_MS) {
            return;
        }
        // A jolt more than SHAKE_WINDOW_MS after the previous one restarts the count at 1. The
        // window slides with each jolt, so jolts at 0, 800 and 1600 ms make a shake even though
        // the first and last are 1.6 s apart.
        mJolts = now - mLastJoltTime > SHAKE_WINDOW_MS ? 1 : mJolts + 1;
        mLastJoltTime = now;
        if (mJolts >= SHAKE_JOLTS) {
            // The counters reset and the pause starts before onShake runs, so jolts during the
            // screenshot do not trigger a second shake.
            mJolts = 0;
            mLastShakeTime = now;
            onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void onShake() {
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();
        if (activity == null) {
            Log.i(LOG_TAG, "Shake with no activity showing, ignored.");
            return;
        }
        Log.event(Log.EventTag.USER, "Rage shake in " + activity.getClass().getSimpleName());
        File file = Cache.getInstance().createCachedFile(SCREENSHOT_FILE);
        // A missing file or failed screenshot is only logged, and the bug report screen is still
        // opened below.
        if (file == null || !saveScreenshot(activity, file)) {
            Log.e(LOG_TAG, "No screenshot taken.");
        }
        Intent intent = ActivityTransitionManager.getInstance().makeTransition(activity, ActivityTransitionManager.SCREEN_BUG_REPORT, ACTION, null);
        ApplicationManager.getInstance().triggerIntent(intent, true);
    }

    /**
     * Draws the activity's window, then each showing dialog's window at its place on screen.
     */
    private synchronized boolean saveScreenshot(Activity activity, File file) {
        // A window that has not been laid out has zero size and yields no screenshot.
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // Full size at 4 bytes per pixel, so 1080x1920 takes about 8 MB; the OutOfMemoryError
            // catch below covers a failed allocation.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            int[] rootPos = new int[2];
            root.getLocationOnScreen(rootPos);
            for (WeakReference<Dialog> ref : mDialogs) {
                Dialog dialog = ref.get();
                if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
                    View dialogView = dialog.getWindow().getDecorView();
                    int[] pos = new int[2];
                    dialogView.getLocationOnScreen(pos);
                    canvas.save();
                    // Each dialog has its own window, so it is drawn shifted by its screen offset
                    // from the activity window. save and restore undo the shift before the next
                    // dialog.
                    canvas.translate(pos[0] - rootPos[0], pos[1] - rootPos[1]);
                    dialogView.draw(canvas);
                    canvas.restore();
                }
            }
            out = new FileOutputStream(file);
            // Quality 80 of 100; the returned flag tells whether the bitmap was written and
            // becomes the method's result.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            bitmap.recycle();
            return written;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot save screenshot: " + e);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Out of memory taking screenshot.");
        } finally {
            if (out != null) {
                try {
                    // A failure to close is ignored, and the result stays what the try block
                    // decided.
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}
