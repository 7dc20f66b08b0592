/*
 * Gives code outside the android.preference package access to a PreferenceManager whose
 * constructor and lifecycle methods are not public, reaching them through reflection. The
 * constructor builds the wrapped manager from a hidden (Activity, int) constructor and fails
 * outright if it cannot. Every other method looks up a declared field or method by name on each
 * call, makes it accessible and applies it to that manager. Any failure after construction is
 * caught and logged as a warning, and the method returns false or null instead of throwing.
 */
package com.zalralix.telephony.uc.compat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

import com.zalralix.telephony.uc.logging.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PreferenceManagerCompat {

    public static final String LOG_TAG = "UCPreferenceManagerCompat";
    
    private PreferenceManager mManager;
    
    /**
     * Any reflection failure is thrown to the caller, because the wrapper is unusable without a
     * manager; firstRequestCode is passed straight to the hidden constructor.
     */
    public PreferenceManagerCompat(Activity parent, int firstRequestCode) throws Exception {
        Constructor<PreferenceManager> ctor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
        ctor.setAccessible(true);
        mManager = ctor.newInstance(parent, firstRequestCode);
    }
    
    /**
     * Returns the wrapped manager for calls that are public on PreferenceManager itself.
     */
    public PreferenceManager getManager() {
        return mManager;
    }
    
    /**
     * The listener type that PreferenceManager expects is not accessible here. A dynamic proxy
     * implementing that field's own type is therefore stored in the field, and it forwards to the
     * given listener; passing null clears the field instead.
     */
    public void setOnPreferenceTreeClickListener(final OnPreferenceTreeClickListener listener) {
        try {
            Field mOnPreferenceTreeClickListener =
                    PreferenceManager.class.getDeclaredField("mOnPreferenceTreeClickListener");
            mOnPreferenceTreeClickListener.setAccessible(true);
            if (listener != null) {
                // Make a Proxy for the listener
                Object proxy = Proxy.newProxyInstance(
                        mOnPreferenceTreeClickListener.getType().getClassLoader(),
                        new Class[] { mOnPreferenceTreeClickListener.getType() },
                        new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                // Only onPreferenceTreeClick is forwarded, with its two arguments
                                // cast to the screen and the clicked preference; any other method
                                // called on the proxy returns null.
                                if (method.getName().equals("onPreferenceTreeClick")) {
                                    return listener.onPreferenceTreeClick(
                                            (PreferenceScreen) args[0],
                                            (Preference) args[1]);
                                }
                                return null;
                            }
                        });
                mOnPreferenceTreeClickListener.set(mManager, proxy);
            }
            else {
                mOnPreferenceTreeClickListener.set(mManager, null);
            }
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't set PreferenceManager.mOnPreferenceTreeClickListener by reflection", e);
        }
    }
    
    /**
     * Forwards the owning activity's stop to the manager; if the lookup or the invocation fails,
     * the failure is only logged.
     */
    public void dispatchActivityStop() {
        try {
            Method dispatchActivityStop = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            dispatchActivityStop.setAccessible(true);
            dispatchActivityStop.invoke(mManager);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't call PreferenceManager.dispatchActivityStop by reflection", e);
        }
    }
    
    public void dispatchActivityDestroy() {
        try {
            Method dispatchActivityDestroy = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            dispatchActivityDestroy.setAccessible(true);
            dispatchActivityDestroy.invoke(mManager);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't call PreferenceManager.dispatchActivityDestroy by reflection", e);
        }
    }

    /**
     * Pass the owner's activity-result arguments here unchanged. getDeclaredMethod matches on
     * exact parameter types, so the listed types must equal the hidden method's signature.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Method dispatchActivityResult = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult",
                    new Class<?>[] { int.class, int.class, Intent.class });
            dispatchActivityResult.setAccessible(true);
            dispatchActivityResult.invoke(mManager, requestCode, resultCode, data);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't call PreferenceManager.dispatchActivityResult by reflection", e);
        }
    }
    
    /**
     * Returns the hidden method's own boolean result, or false when the reflective call fails, so
     * a false result alone does not tell a failure apart from that method reporting false.
     */
    public boolean setPreferences(PreferenceScreen preferenceScreen) {
        boolean result = false;
        try {
            Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences",
                    new Class<?>[] { PreferenceScreen.class });
            setPreferences.setAccessible(true);
            result = ((Boolean) setPreferences.invoke(mManager,preferenceScreen)).booleanValue();
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't call PreferenceManager.setPreferences by reflection", e);
        }
        return result;
    }

    /**
     * Returns null both when the manager has no screen and when the reflective call fails.
     */
    public PreferenceScreen getPreferenceScreen() {
        PreferenceScreen result = null;
        try {
            Method getPreferenceScreen = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            getPreferenceScreen.setAccessible(true);
            result = (PreferenceScreen) getPreferenceScreen.invoke(mManager);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't call PreferenceManager.dispatchActivityStop by reflection", e);
        }
        return result;
    }
    
    /**
     * Returns null on failure; rootPreferences is passed through unchanged.
     */
    public PreferenceScreen inflateFromIntent(Intent queryIntent, PreferenceScreen rootPreferences) {
        PreferenceScreen result = null;
        try {
            Method inflateFromIntent = PreferenceManager.class.getDeclaredMethod("inflateFromIntent",
                    new Class<?>[] { Intent.class, PreferenceScreen.class });
            inflateFromIntent.setAccessible(true);
            result = (PreferenceScreen) inflateFromIntent.invoke(mManager, queryIntent, rootPreferences);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't call PreferenceManager.inflateFromIntent by reflection", e);
        }
        return result;
    }
    
    /**
     * The FragmentActivity is passed where the hidden method takes a Context; the lookup uses
     * Context.class, so the method is found whatever subclass the argument is.
     */
    public PreferenceScreen inflateFromResource(FragmentActivity context,
            int resId, PreferenceScreen rootPreferences) {
        PreferenceScreen result = null;
        try {
            Method inflateFromResource = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    new Class<?>[] { Context.class, int.class, PreferenceScreen.class });
            inflateFromResource.setAccessible(true);
            result = (PreferenceScreen) inflateFromResource.invoke(mManager, context, resId, rootPreferences);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Couldn't call PreferenceManager.inflateFromResource by reflection", e);
        }
        return result;
    }
    
    /**
     * The callback the proxy delegates to; its return value becomes the result of the manager's
     * own listener call.
     */
    interface OnPreferenceTreeClickListener {

        boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference);
    }

}
