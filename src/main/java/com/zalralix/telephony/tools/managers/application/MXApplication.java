/*
 * Base Application that wires up app-wide startup and shutdown. onCreate first gives
 * ApplicationManager the application context, which registers its receiver. It then creates a
 * StartupServiceReceiver that calls the subclass's onStartup and onShutdown.
 */
package com.zalralix.telephony.tools.managers.application;

import android.app.Application;
import android.content.Context;

public abstract class MXApplication extends Application implements StartupServiceReceiver.OnStartupListener
{
    private static StartupServiceReceiver sStartupServiceReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        ApplicationManager.getInstance().setContext(getApplicationContext());
        sStartupServiceReceiver = new StartupServiceReceiver(getApplicationContext(), this);
    }

    @Override
    public abstract void onStartup(Context context);

    @Override
    public abstract void onShutdown(Context context);
}
