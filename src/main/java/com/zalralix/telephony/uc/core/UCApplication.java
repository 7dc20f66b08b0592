/*
 * Bootstraps the app-wide services once per process and exposes them through static getters.
 * onCreate reads the branding and package version, then builds the stores, sync thread, cache,
 * logs and contact observer. It replaces a stored platform that can no longer be applied, then
 * hands one shared UCContext to the login controller, message sender, upload manager and the SIP
 * and Glow connections registered with ConnectionManager. A stored database or build version that
 * is older triggers a user-data reset and a sync. onStartup and onShutdown start and stop the
 * contact sync thread and run per-session jobs such as pending uploads.
 */
package com.zalralix.telephony.uc.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.telephony.tools.APKSignature;
import com.zalralix.telephony.tools.Analytics;
import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.tools.managers.application.MXApplication;
import com.zalralix.telephony.uc.branding.Branding;
import com.zalralix.telephony.uc.branding.Platform;
import com.zalralix.telephony.uc.cache.Cache;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.GlowConnection;
import com.zalralix.telephony.uc.connections.SipConnection;
import com.zalralix.telephony.uc.contacts.ContactObserverListener;
import com.zalralix.telephony.uc.contacts.PresenceManager;
import com.zalralix.telephony.uc.db.GlowMessageStore;
import com.zalralix.telephony.uc.db.UCContentProvider;
import com.zalralix.telephony.uc.db.UCStore;
import com.zalralix.telephony.uc.glow.im.GlowFactory;
import com.zalralix.telephony.uc.glow.im.GlowMessageHandler;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.glow.im.attachments.GlowUploadManager;
import com.zalralix.telephony.uc.glow.im.attachments.UCDownloadManager;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageUploadService;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.network.HttpUploadLifecycleRequest;
import com.zalralix.telephony.uc.network.HttpUploadService;
import com.zalralix.telephony.uc.network.NetworkConnectivityReceiver;
import com.zalralix.telephony.uc.sms.GlowSmsSenderListener;
import com.zalralix.telephony.uc.sms.SmsSender;
import com.zalralix.telephony.uc.sync.SyncManager;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.zalralix.telephony.uc.ucapi.contactsv2.UnrecognisedReceiver;
import com.zalralix.telephony.uc.util.LogUtilities;
import com.zalralix.telephony.uc.util.PhoneInfoUtilities;
import com.zalralix.telephony.uc.util.SoundsManager;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;

import java.io.File;

/**
 * Most state lives in static fields so other classes can reach the shared services through the
 * getters below; those getters return null until onCreate has run.
 */
public class UCApplication extends MXApplication {	  
	
	/** The log tag to output messages from this class as. */
	private static final String LOG_TAG = "UCClient";
	public static final boolean LOG_ALL_UCAPI_ACTIVITY = true;
	public static final boolean LOG_ALL_GLOW_NETWORK_ACTIVITY = false;
	/**
	 * Passed to Analytics.initialiseGoogleAnalytics as its enable flag.
	 */
	private static final boolean USE_GOOGLE_ANALYTICS = true;
	
	private static GoogleAnalytics sGoogleAnalytics;
	
	/**
	 * Filled from the package versionCode in onCreate; it stays 0 before that, or if the package
	 * lookup throws.
	 */
	public static int VERSION_BUILD;
	public static String VERSION_STRING;
	
	/** The application context */
	private static Context sContext;
	private static SyncManager sSyncManager;
	private static SmsSender sSmsSender;
	private static VersionUpdateChecker sVersionUpdateChecker;
	private static LoginStateController sLoginStateController;
	private static SoundsManager sSoundsManager;
	
	/**
	 * Set at the start of onCreate. initGoogleAnalytics reads it to choose the debug tracker, and
	 * the crash description starts with its name.
	 */
	public static APKSignature.SignatureType SIGNATURE = APKSignature.SignatureType.UNKNOWN;
	
	private ContactObserverListener observer;
	private static ContactSyncThread sSyncThread;

	private static UCStore sUcStore;

	private static GlowMessageStore sGlowMessageStore;

	private LogUtilities mLogReader;
	
	private static UCContext sUCContext;
	
	public static ContactSyncThread getContactSyncThread(){ return sSyncThread; }
	public static UCStore getUCStore() { return sUcStore; }
	public static GlowMessageStore getGlowStore() {return sGlowMessageStore; }
	public static SoundsManager getSoundsManager(){return sSoundsManager;}
	public static UCContext getUCContext() {return sUCContext;}
	
	/**
	 * Set to true early in onCreate, before the stores and services below exist.
	 */
	public static boolean started = false;
	
	/**
	 * Evaluated when the class loads, while VERSION_BUILD is still 0; onCreate rebuilds it once
	 * the real version code is known, giving the SDK level, version code and device model.
	 */
	public static String USER_AGENT = " Android ("+android.os.Build.VERSION.SDK_INT+") v="+VERSION_BUILD+",m="+ android.os.Build.MODEL;
	
	/** 
	 * Global initialisation.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Computed first because initGoogleAnalytics, called later in this method, reads
		// SIGNATURE.
		SIGNATURE = APKSignature.determineSignature(this.getApplicationContext());
		
		started = true;

		sContext = this.getApplicationContext();
		Context context = sContext;
		
		// Load up all the platform settings from the preferences
		Branding.loadBranding(getApplicationContext());
        // Branding must already be loaded here so that Branding.AUTHORITY holds the configured
        // content provider authority.
        UCContentProvider.CONTENT_PROVIDER.initAuthority(Branding.AUTHORITY);
		
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION_BUILD = pinfo.versionCode;
			VERSION_STRING = pinfo.versionName;
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Returns -1 when the manifest meta-data has no SoftphoneSDKVersion entry; the value
			// is only logged.
			int appSdkVersion = ai.metaData.getInt("SoftphoneSDKVersion", -1);	
			Log.i(LOG_TAG, "App version: " + VERSION_STRING + " (" + VERSION_BUILD + ") meta-data SDK ver : "+appSdkVersion);
			// Rebuilt here because the static initialiser ran before VERSION_BUILD held the
			// version code.
			USER_AGENT = " Android ("+android.os.Build.VERSION.SDK_INT+") v="+VERSION_BUILD+",m="+ android.os.Build.MODEL;
		}catch (PackageManager.NameNotFoundException e){}
		
		// Initialise the connection to Google Analytics
		initGoogleAnalytics();
		
		// Tell manager the context...
		UCDownloadManager.getInstance().setContext(sContext);
		
		// Both stores are created before UCContext, which receives these same instances.
		sUcStore = new UCStore(context);
		sGlowMessageStore = new GlowMessageStore(this.getApplicationContext());
		
		sSyncThread = new ContactSyncThread(context, true, Branding.USE_NOTIFICATION_BAR_SYNC_INDICATOR);
		
		String osVersion = "";

		try{
			// Joins the release, incremental build, manufacturer and model, so any change between
			// launches counts as an OS change.
			osVersion = android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.INCREMENTAL + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		}catch (NullPointerException e) {}
		
		String lastOsVersion = LoginManager.getInstance().getLastOsVersion(getApplicationContext());
		
		// On an OS change the get-content-broken flag is cleared, and the new fingerprint is saved
		// so this runs once per change.
		if(!lastOsVersion.equals(osVersion)){
			PhoneInfoUtilities.setGetContentBroken(false);
			LoginManager.getInstance().setLastOsVersion(getApplicationContext(), osVersion);
		}
		
		// Check whether or not they have a platform stored in the preferences
		// If not this sets in to the default
		try {
			// If this throws IndexOutOfBoundsException, the catch below falls back to a branded
			// platform.
			LoginManager.getInstance().setStoredPlatform(getApplicationContext());
		} catch (IndexOutOfBoundsException ex) {
			Log.e(LOG_TAG, "Unable to set stored platform: " + ex + " : Resetting to preferred default");
			Platform newPlatform = null;
			int newPlatformId = -1;
			// Chooses the platform flagged as default, or else the entry at index 0. For example,
			// keys 3, 5 and 7 with 5 as default give 5; with no default they give 3.
			for (int l=0; l<Branding.PLATFORMS.size(); l++) {
				int platformId = Branding.PLATFORMS.keyAt(l);
				Platform platform = Branding.PLATFORMS.get(platformId);
				
				if (newPlatform == null) {
					newPlatform = platform;
					newPlatformId = platformId;
				}
				if (platform.isDefault()) {
					newPlatform = platform;
					newPlatformId = platformId;
					break;
				}
			}
			
			// Reached only when Branding.PLATFORMS is empty, which is fatal.
			if (newPlatform == null || newPlatformId == -1)
				throw new RuntimeException("No platforms exist!");
			
			Log.i(LOG_TAG, "Replacing old platform with new platform ID " + newPlatformId + " (" + newPlatform.getPlatformName() + ")");
			LoginManager.getInstance().setPlatform(getApplicationContext(), newPlatformId);
			// Logging out after the switch drops the session tied to the replaced platform.
			LoginManager.getInstance().logout(getApplicationContext(), true);
		}
		
		// Setup for USMS sending
		sSmsSender = SmsSender.getInstance();
		sSmsSender.addListener(new GlowSmsSenderListener());
		
		// Initialise the image loader
		ImageLoader.setHandler(new Handler());
		
		// The cache and the log files both live under the app cache directory.
		Cache.getInstance().setCacheDirectory(this.getCacheDir());
		
		Log.setLogDirectory(this.getCacheDir());
		Log.init();
		
		// Initialise the upload lifecycle requests
		HttpUploadLifecycleRequest.init(context);

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		int heapInMb = activityManager.getMemoryClass();
		Log.i(LOG_TAG, "Available memory: " + heapInMb + "MB");
		
		// The cache limit comes from the per-app heap class in MB; for example, a device reporting
		// 64 passes 64.
		Cache.getInstance().setMemoryLimit(heapInMb);
		
		// Initialise the sound manager
		sSoundsManager = new SoundsManager(sContext);
		
		// Initialise the device log file reader
		mLogReader = LogUtilities.getInstance();
		// Device logs go in a logs subfolder of the cache directory. Rotation happens before
		// PhoneManager is given the log location.
		mLogReader.setLogDirectory(new File(this.getCacheDir().getAbsolutePath()+"/logs"));
		mLogReader.rotateLogs();
		PhoneManager.setLogLocation(mLogReader.getLogLocation());
		
		// Register the observer
        Log.i(LOG_TAG,"Registering contact observer");
        observer = new ContactObserverListener();
        // Passing true also reports changes to URIs below the contacts URI, so edits to any single
        // contact reach the observer.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        
        // Register the Unrecognised Receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(new UnrecognisedReceiver(), new IntentFilter("com.zalralix.telephony.uc.ucapi.contactsv2.UnrecognisedReceiver.ACTION"));
        
        // Load the custom font
        UIUtilities.loadTypeface(this);
        
		// Enable rage shake for beta users
		RageShake.getInstance().setEnabled(this, com.zalralix.telephony.uc.core.LoginManager.getInstance().isBetaUser());
		
		// Initialise the presence manager
		com.zalralix.telephony.uc.contacts.PresenceManager.getInstance().startup(sContext);
		
		// getContext() returns the sContext assigned at the top of onCreate.
		sVersionUpdateChecker = VersionUpdateChecker.getInstance(getContext());
		 
		// Create a new UCContext
		sUCContext = new UCContext(new Handler(), LoginManager.getInstance(), sGlowMessageStore, sUcStore, 
										 ConnectionManager.getInstance(), GlowMessageSender.getInstance(), sSoundsManager);
		
		// Create the login state controller
		sLoginStateController = LoginStateController.getInstance();
		// init needs sUCContext, so UCContext is built first. Every component wired from here on
		// shares this one instance.
		LoginStateController.getInstance().init(sContext, sUCContext);
		
		// Initialise the connection manager with the Application context
		ConnectionManager.getInstance().setContext(this.getApplicationContext());
		
		// One handler instance is given to both GlowMessageSender and the Glow connection.
		GlowMessageHandler glowMessageHandler = new GlowMessageHandler(sContext, sUCContext, new GlowFactory());
		GlowMessageSender.getInstance().init(sUCContext, sContext, glowMessageHandler);
		GlowUploadManager.getInstance().init(sContext, sUCContext);
		
		// Create the sip connection
		SipConnection sipConnection = new SipConnection(this.getApplicationContext(), sUCContext, PhoneManager.getInstance());
		ConnectionManager.getInstance().registerConnection(sipConnection);
		
		// Create the glow connection
		GlowConnection glowConnection = new GlowConnection(sContext);	
		glowConnection.setGlowConnectionHandler(glowMessageHandler);
		ConnectionManager.getInstance().registerConnection(glowConnection);
		
		// Add the SyncManager
		sSyncManager = SyncManager.getInstance();
		// Initialised after both connections are registered with ConnectionManager, which it
		// receives.
		sSyncManager.init(sContext, ConnectionManager.getInstance());
		
		// Check the database for a version change
		if(187 > LoginManager.getInstance().getDatabaseVersion(this)){
			// Runs when the stored database version is below 187. For example, a stored 180 resets
			// user data and starts sync listening, then 187 is saved so later launches skip this
			// block.
			Log.i(LOG_TAG, "Preparing for sync from -1 due to new database version.");
			
			// Tell the sync manager to listen out for when we've synced, then pass this to the sync thread.
			SyncManager.getInstance().startListeningForSyncEvents();
			UserActionUtilities.resetUserData();
			
			// Update the version number now we are here.
			LoginManager.getInstance().setDatabaseVersion(this, 187);
		}
		
		// Check the build version number for a change
		if(VERSION_BUILD > LoginManager.getInstance().getAppVersionRevision(this)){
			
			// A stored revision above 0 means an earlier build has run, so the beta flag is set
			// only on an upgrade. For example, a stored 0 with VERSION_BUILD 120 skips this, while
			// a stored 110 sets it.
			if(LoginManager.getInstance().getAppVersionRevision(this)>0){
				Log.d(LOG_TAG, "User is an assumed beta user.");
				LoginManager.getInstance().setBetaUser(true, true); // assume beta user for methods using the stored method (only if not the first time)
			}
			
			Log.i(LOG_TAG, "Preparing for sync from -1 due to new version.");
			
			// Tell the sync manager to listen out for when we've synced, then pass this to the sync thread.
			SyncManager.getInstance().startListeningForSyncEvents();
			UserActionUtilities.resetUserData();
			
			// Update the version number now we are here.
			LoginManager.getInstance().setAppVersionRevision(this, VERSION_BUILD);
		}
		
		// Credentials are loaded after any reset above has run.
		LoginManager.getInstance().loadSavedCredentials(sContext);
		
        Log.i(LOG_TAG, " === onCreate ===");
        Log.event(Log.EventTag.NAVIGATION, "appStartup");       
        
        // Tie into the connectivity change, and plan for the change, no matter
        // what.
        sContext.registerReceiver(new NetworkConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
	
	/** 
	 * Sets up the connection to Google Analytics
	 */
	private void initGoogleAnalytics() {
		// getIdentifier returns 0 when no string resource of that name exists; analytics is then
		// not initialised.
		int trackerResId = getResources().getIdentifier("ga_trackingId", "string", getPackageName());
		if (trackerResId == 0) {
			Log.e(LOG_TAG, "Unable to find tracker id for Google Analytics");
			return;
		}
		
		// Debug-signed builds use uc_debug_trackingId when that resource exists, and otherwise
		// keep the release ID.
		if (APKSignature.SignatureType.DEBUG == SIGNATURE) {
			Log.d(LOG_TAG,"Checking for debug tracking ID...");
			int debugTrackerResId = getResources().getIdentifier("uc_debug_trackingId", "string", getPackageName());
			if (debugTrackerResId == 0) {
				Log.e(LOG_TAG, "Unable to find debug tracker id for Google Analytics");
			} else {
				Log.i(LOG_TAG,"Using debug tracking ID.");
				trackerResId = debugTrackerResId;
			}
		}
		
		String trackerId = getString(trackerResId);
		Log.d(LOG_TAG, "Tracker ID: " + trackerId);
		// An empty tracker ID skips initialisation.
		if (!TextUtils.isEmpty(trackerId)) {
			Analytics.initialiseGoogleAnalytics(sContext, trackerId, USE_GOOGLE_ANALYTICS, new ExceptionParser() {
				@Override
				public String getDescription(String name, Throwable exception) {
					// Builds the crash description, for example "DEBUG:120 2.1 Thread: main,
					// Activity:ui.Home, Exception: " followed by the stack trace. The Activity
					// part is left out when no activity is current, and the text is also logged.
					StringBuilder b = new StringBuilder();
					b.append(SIGNATURE.name()).append(":").append(VERSION_BUILD);
					b.append(" ").append(VERSION_STRING).append(" Thread: ");
					b.append(name);
					
					Activity a = ApplicationManager.getInstance().getCurrentActivity();
					if (a!=null) {
						b.append(", Activity:");
						b.append(a.getLocalClassName());
					}
					
					b.append(", Exception: ");
					b.append(Analytics.getStackTrace(exception));
					Log.e("FATAL EXCEPTION", b.toString());
					return b.toString();
				}
			});
		}
	}

	public static Context getContext(){
		return sContext;
	}

	/** 
	 * Used in various places to request the contact sync service be started
	 */
	public static void startContactSync() {
		// Does nothing when no login credentials are stored.
		if (com.zalralix.telephony.uc.core.LoginManager.getInstance().hasLoginCredentials()) {
			if (getContactSyncThread().isAlive()) {
				// A live thread that is already processing a task is not notified, so this request
				// is dropped rather than queued.
				if (!getContactSyncThread().isProcessingTask()) {
					Log.i(LOG_TAG, "Requesting sync thread do a normal sync");
					getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
				}
			} else {
				Log.i(LOG_TAG, "Starting sync thread.");
				// The SYNC reason is given before start().
				getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
				getContactSyncThread().start();
			}
		}
	}
	
	/** 
	 * Handles the onStartup of UCApplication.
	 */
	@Override
	public void onStartup(Context context) {
		Log.i(LOG_TAG, " === onStartup ===");
		Log.event(Log.EventTag.NAVIGATION, "startup");		
		
		// Start the contact sync
		startContactSync();
		
		// The roaming prompt is shown only for brands with callback enabled, and only while the
		// device is roaming.
		if(Branding.ENABLE_CALLBACK){
			// Check roaming
			if(PhoneInfoUtilities.isRoaming(getContext())){
				UserActionUtilities.displayRoamingPrompt( ApplicationManager.getInstance().getCurrentActivity());
			}
		}

		PhoneInfoUtilities.checkCanReceivePushNotifications();

		// Send up any pending images
		Intent imageUploadIntent = ImageUploadService.createIntentForService(getContext(), LoginManager.getInstance().getUcapiToken());
		// Pending images are uploaded with the current UCAPI token from LoginManager.
		getContext().startService(imageUploadIntent);
		
		// Try and upload any queued requests.
        HttpUploadService.checkForRequests(getContext());
        
        // Remove any notifications that were previously pending
        UIUtilities.clearGeneralNotification(getContext());
	}
	
	@Override
	public void onShutdown(Context context) {
		Log.i(LOG_TAG, " === onShutdown ===");
		Log.event(Log.EventTag.NAVIGATION, "shutdown");		
		
		// Stops the contact sync thread that startContactSync started.
		getContactSyncThread().killThread();
	}
}
