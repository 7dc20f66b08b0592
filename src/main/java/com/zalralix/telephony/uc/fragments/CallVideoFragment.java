/*
 * Connects a PhoneCall to the fragment's video views. onCreateView inflates the layout named in
 * the arguments and finds the views. placeCall, takeCall, resumeCall and startCall each store the
 * call and call attachViews, which hands the views over only once both a call and the views exist.
 * Whichever of view creation and call comes first, the second step completes the link. Listeners
 * are wrapped in a proxy that moves callbacks to the callback handler's thread, and visibility
 * flags are kept so they survive view recreation.
 */
package com.zalralix.telephony.uc.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalralix.softphone.PhoneCall;
import com.zalralix.softphone.PhoneCallListener;
import com.zalralix.softphone.PhoneException;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;
import com.zalralix.softphone.view.CameraPreview;
import com.zalralix.softphone.view.RemoteVideoView;
import com.zalralix.telephony.uc.logging.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Holds the call's video views (the local camera preview and the remote video) and places,
 * takes and resumes calls through the PhoneManager. The call's listener callbacks are handed to
 * the callback handler's thread (the UI thread), since the listener updates views.
 *
 * The arguments name the layout ("call_layout") and the ids of its RemoteVideoView
 * ("gl_remote_video_view") and CameraPreview ("camera_preview").
 */
public class CallVideoFragment extends Fragment {
    private static final String LOG_TAG = "CallVideoFragment";

    /**
     * A touch on either video view is passed here; returning true consumes the event.
     */
    public interface OnCallVideoFragmentListener {
        public boolean onCameraPreviewTouch(MotionEvent event);

        public boolean onGLRemoteVideoViewTouch(MotionEvent event);
    }

    /**
     * Read when a listener is wrapped; if null then, a new main-thread handler is used, and
     * setting it later does not move listeners already wrapped.
     */
    private Handler mCallbackHandler = null;
    private OnCallVideoFragmentListener mListener = null;
    private PhoneCall mCall = null;
    private CameraPreview mCameraPreview = null;
    private RemoteVideoView mRemoteVideoView = null;
    /**
     * These flags remember visibility set while no views exist, so that onCreateView can apply it.
     */
    private boolean mCameraPreviewVisible = false;
    private boolean mRemoteVideoViewVisible = false;

    public void setCallbackHandler(Handler handler) {
        mCallbackHandler = handler;
    }

    public void setCallVideoFragmentListener(OnCallVideoFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // All three argument keys are required, since getInt gives 0 for a key that is missing.
        View view = inflater.inflate(args.getInt("call_layout"), container, false);
        mRemoteVideoView = (RemoteVideoView) view.findViewById(args.getInt("gl_remote_video_view"));
        mCameraPreview = (CameraPreview) view.findViewById(args.getInt("camera_preview"));

        mRemoteVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a listener the touch is not consumed.
                return mListener != null && mListener.onGLRemoteVideoViewTouch(event);
            }
        });
        mCameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mListener != null && mListener.onCameraPreviewTouch(event);
            }
        });
        // setZOrderMediaOverlay(true), the SurfaceView call, layers the preview above other media
        // surfaces in the window, such as the remote video.
        mCameraPreview.setZOrderMediaOverlay(true);

        setCameraPreviewVisible(mCameraPreviewVisible);
        setRemoteVideoViewVisible(mRemoteVideoViewVisible);
        // Links a call that was set before the views existed, for example after the views were
        // recreated.
        attachViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCameraPreview != null) {
            mCameraPreview.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mCameraPreview != null) {
            mCameraPreview.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mCall != null) {
            // Unlike stopCall, the call itself is kept, so the next onCreateView attaches its new
            // views to the same call.
            mCall.setRemoteVideoView(null);
        }
        mRemoteVideoView = null;
        mCameraPreview = null;
        super.onDestroyView();
    }

    /**
     * Places a call to the users.
     *
     * @return The call, or null when it could not be placed.
     */
    public PhoneCall placeCall(ArrayList<User> users, PhoneCall.Type type, String userData, PhoneCallListener listener) {
        try {
            // The listener is wrapped before the call is placed, so even the first callbacks land
            // on the callback thread. userData goes as bytes in the platform default charset, or
            // as null.
            mCall = PhoneManager.getInstance().placeCall(users, type, onCallbackThread(listener),
                    userData == null ? null : userData.getBytes());
        } catch (PhoneException e) {
            Log.e(LOG_TAG, "Cannot place call: " + e.getMessage());
            // A failure also clears any earlier call, so attachViews does nothing and null is
            // returned.
            mCall = null;
        }
        attachViews();
        return mCall;
    }

    /**
     * Takes the incoming call the intent refers to.
     *
     * @return The call, or null when there is none to take.
     */
    public PhoneCall takeCall(Intent intent, PhoneCallListener listener) {
        mCall = PhoneManager.getInstance().takeCall(intent, onCallbackThread(listener));
        attachViews();
        return mCall;
    }

    /**
     * Takes over a call that was already running, e.g. while the call screen was in the
     * background.
     */
    public void resumeCall(PhoneCall call, PhoneCallListener listener) {
        mCall = call;
        // The call must be non-null; its listener is replaced by a wrapped one.
        mCall.setListener(onCallbackThread(listener));
        attachViews();
    }

    /**
     * The call is in progress: its media goes to this fragment's views.
     */
    public void startCall() {
        attachViews();
    }

    /**
     * The call has ended: the views let go of it.
     */
    public void stopCall() {
        if (mCall != null) {
            mCall.setRemoteVideoView(null);
        }
        if (mCameraPreview != null) {
            // The camera is closed and mCall is cleared, so a later startCall attaches nothing
            // until a call is set again.
            mCameraPreview.closeCurrentCamera();
        }
        mCall = null;
    }

    public void toggleCamera() {
        if (mCameraPreview != null) {
            mCameraPreview.toggleCamera();
        }
    }

    public void setCameraPreviewVisible(boolean visible) {
        mCameraPreviewVisible = visible;
        if (mCameraPreview != null) {
            // GONE rather than INVISIBLE, so a hidden view takes no layout space.
            mCameraPreview.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setRemoteVideoViewVisible(boolean visible) {
        mRemoteVideoViewVisible = visible;
        if (mRemoteVideoView != null) {
            mRemoteVideoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void attachViews() {
        // With no call there is nothing to attach to, and with no views (before onCreateView or
        // after onDestroyView) the call is left unchanged.
        if (mCall != null && mRemoteVideoView != null) {
            mCall.setRemoteVideoView(mRemoteVideoView);
            mCall.setCameraPreview(mCameraPreview);
        }
    }

    /**
     * A listener that runs every callback on the callback handler's thread. A callback made on
     * that thread already runs at once, so a listener's answer (e.g. the user data set in
     * onPreparingConferenceTransfer) reaches the caller.
     */
    private PhoneCallListener onCallbackThread(final PhoneCallListener listener) {
        final Handler handler = mCallbackHandler != null ? mCallbackHandler : new Handler(Looper.getMainLooper());
        return (PhoneCallListener) Proxy.newProxyInstance(PhoneCallListener.class.getClassLoader(),
                new Class<?>[] { PhoneCallListener.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                        // equals, hashCode and toString go straight to the wrapped listener on the
                        // calling thread, because their results are needed at once.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(listener, args);
                        }
                        // On the handler's own thread the callback runs inline and its return
                        // value reaches the caller. From any other thread the callback is posted,
                        // and the caller gets null without waiting.
                        if (Looper.myLooper() == handler.getLooper()) {
                            return call(method, args);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                call(method, args);
                            }
                        });
                        return null;
                    }

                    // Unwraps the reflection exception, so the listener's own RuntimeException
                    // surfaces unchanged; a checked exception or an Error is wrapped in
                    // IllegalStateException.
                    private Object call(Method method, Object[] args) {
                        try {
                            return method.invoke(listener, args);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        } catch (InvocationTargetException e) {
                            Throwable cause = e.getCause();
                            if (cause instanceof RuntimeException) {
                                throw (RuntimeException) cause;
                            }
                            throw new IllegalStateException(cause);
                        }
                    }
                });
    }
}
