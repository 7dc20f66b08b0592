package com.zalralix.telephony.uc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.telephony.tools.managers.application.ApplicationManager;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.base.ActivityCommonUtils;
import com.zalralix.telephony.uc.activity.base.UCActionBarActivity;
import com.zalralix.telephony.uc.connections.ConnectionManager;
import com.zalralix.telephony.uc.connections.SipConnection;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.RageShake;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment;
import com.zalralix.telephony.uc.glow.im.GlowMessageSender;
import com.zalralix.telephony.uc.images.ImageLoader;
import com.zalralix.telephony.uc.images.ImageLoaderCallback;
import com.zalralix.telephony.uc.logging.Log;
import com.zalralix.telephony.uc.service.AuthService;
import com.zalralix.telephony.uc.services.facebook.FbLoginDialog;
import com.zalralix.telephony.uc.services.facebook.ViewlessLoginFragment;
import com.zalralix.telephony.uc.ucapi.BasicUCApiRequest;
import com.zalralix.telephony.uc.ucapi.DeviceInfoRequest;
import com.zalralix.telephony.uc.ucapi.UCApiException;
import com.zalralix.telephony.uc.ucapi.UCApiRequest;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSync;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSyncThread;
import com.zalralix.telephony.uc.ucapi.contactsv2.ProfileRequest;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2Storage;
import com.zalralix.telephony.uc.uielements.SpinnerOverlay;
import com.zalralix.telephony.uc.util.EasyTrackerUtils;
import com.zalralix.telephony.uc.util.NetworkUtilities;
import com.zalralix.telephony.uc.util.ResourceUtilities;
import com.zalralix.telephony.uc.util.StringUtilities;
import com.zalralix.telephony.uc.util.UIUtilities;
import com.zalralix.telephony.uc.util.UserActionUtilities;
import com.soundcloud.android.crop.Crop;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the photo picker, device-delete and Facebook login listener interfaces, so each of
 * those flows reports back into this activity's fields rather than returning values.
 */
public class MyAccountActivity extends UCActionBarActivity implements PhotoPickerDialogFragment.PhotoSelectionListener, DeviceInfoRequest.OnDeleteDeviceListener, ViewlessLoginFragment.FacebookLoginListener {

    private static final String LOG_TAG = "MyAccountActivity";

    /**
     * Request codes shared by the gallery and camera launches; onActivityResult uses them to
     * decide whether a result becomes the cover or the profile picture.
     */
    private static final int REQUEST_CODE_PICK_BACKGROUND_IMAGE = 0;
    private static final int REQUEST_CODE_PICK_PROFILE_IMAGE = 1;

    /**
     * The picker tags also identify which picture a picker is for: onGalleryItemSelected and
     * onCameraItemSelected compare the tag against FRAGMENT_TAG_SELECT_PROFILE_PHOTO, and any
     * other tag is treated as the cover.
     */
    private static final String FRAGMENT_TAG_SELECT_COVER_PHOTO = "select_cov_photo";
    private static final String FRAGMENT_TAG_SELECT_PROFILE_PHOTO = "select_prof_photo";
    /**
     * Tag under which the viewless login fragment is registered, so that onUCCreate can find the
     * restored instance after a recreation instead of adding a second one.
     */
    private static final String TAG_FB_LOGIN_FRAGMENT = "TAG_FB_LOGIN_FRAGMENT";

    private static final int MAX_PROFILE_IMAGE_SIZE = 720;
    /**
     * loadPictures applies this bound to the single loader it uses for both the profile and the
     * cover download.
     */
    private static final int MAX_BACKGROUND_IMAGE_SIZE = 1024;

    private ViewGroup mDevicesLayout;
    private CheckBox mFacebookCheckBox;
    private EditText mEmailView;
    private EditText mNameView;
    private ImageView mProfileBackgroundView;
    private ImageView mProfilePhotoView;
    private EditText mMsisdnView;
    private SpinnerOverlay mLoadingMessage;
    private SpinnerOverlay mConnectingMessage;

    /**
     * Request shared by logoutDevice and removeDeviceContacts; each new operation replaces it, and
     * the resend runnable and the resend button both act on whichever request is stored here at
     * that moment.
     */
    private DeviceInfoRequest mLogoutDeleteDeviceRequest;
    /**
     * Random 16-character secret generated per device operation and sent with every resend of that
     * operation; onDeleted sets it back to null once a non-logout result arrives.
     */
    private String mLogoutDeleteDeviceClientSecret;
    /**
     * Repeats the last device operation with the current field values; onOobValidationRequired
     * schedules it after 4000 ms and the resend button runs it directly.
     */
    private Runnable mLogoutDeleteDeviceResendRunnable;
    private Handler mHandler;
    /**
     * Device id for the pending operation, read by the resend runnable when it runs rather than
     * when it was created.
     */
    private String mDeviceIdToDelete;
    /**
     * Holds the most recently shown device dialog; the confirm handlers dismiss this field, so
     * they always close the latest dialog opened.
     */
    private AlertDialog mDeviceInfoDialog;
    /**
     * Non-null only while a login dialog is open; createFacebookDialog refuses to open another
     * while it is set, and both dialog callbacks clear it.
     */
    private FbLoginDialog mCurrentFbLoginDialog;
    /**
     * Set from the SIP connection state in onUCResume and by mSipReceiver broadcasts afterwards;
     * logoutDevice uses it to choose between a server request and a local logout.
     */
    private boolean mConnectedToServer;
    /**
     * Local picks waiting for upload, set in onActivityResult and cleared only after a successful
     * upload, so a failed upload leaves them in place for the next save.
     */
    private Uri mSelectedCoverLocalUri;
    private Uri mSelectedProfileLocalUri;
    /**
     * True while a photo upload is in flight; the save action refuses to proceed while it is set.
     */
    private boolean mUploadingPhotos = false;
    /**
     * Output location created for the camera intent; onActivityResult falls back to it when the
     * result arrives without an intent.
     */
    private Uri mCameraUri;
    /**
     * Each flag marks one in-flight load; the spinner is shown while any of these flags or
     * mUploadingPhotos is true.
     */
    private boolean mLoadingProfilePicture = false;
    private boolean mLoadingCoverPicture = false;
    private boolean mLoadingDeviceInfo = false;
    private boolean mLoadingAccountInfo = false;
    /**
     * Stays false until updateViewRefs has looked up the overlays; before that
     * onLoadingStateChange ignores flag changes, because loadPictures runs before mLoadingMessage
     * is assigned.
     */
    private boolean mLoadingCreated = false;
    /**
     * Records whether the spinner is currently shown, so hide() is only called after a matching
     * show().
     */
    private boolean mLoadingDisplayed = false;
    /**
     * Set only when this device is being logged out on the server; onDeleted then performs a local
     * logout instead of refreshing the screen.
     */
    private boolean mLoggingOut = false;
    /**
     * False while a Facebook unlink or token validation is pending; checkbox clicks during that
     * time are reverted and answered with a toast.
     */
    private boolean mFacebookButtonEnabled = true;
    private ViewlessLoginFragment mFacebookLoginFragment;

    /**
     * Order matters here: the login fragment must exist before updateViewRefs wires the checkbox
     * that calls it, and mHandler must exist before any load callback posts through it.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onUCCreate(Bundle savedInstanceState) {

        // Below Honeycomb, hide the window title
        if (Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.myaccount_edit);

        // After a recreation the fragment manager restores the fragment under its tag, so a new
        // one is added only when none is found, which keeps a single login listener.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FB_LOGIN_FRAGMENT)==null) {
            mFacebookLoginFragment = new ViewlessLoginFragment();
            getSupportFragmentManager().beginTransaction().add(mFacebookLoginFragment, TAG_FB_LOGIN_FRAGMENT).commit();
        } else {
            mFacebookLoginFragment = (ViewlessLoginFragment) getSupportFragmentManager().findFragmentByTag(TAG_FB_LOGIN_FRAGMENT);
        }

        // Handler bound to the thread running onUCCreate; account-info and upload callbacks post
        // their view updates through it.
        this.mHandler = new Handler();

        updateViewRefs();

        // The name field is also wired inside updateViewRefs; these calls run afterwards and
        // replace those listeners with equivalent ones.
        setupTextFieldLayout(findViewById(R.id.layout_name_field));
        setupTextFieldLayout(findViewById(R.id.layout_phone_field));
        setupTextFieldLayout(findViewById(R.id.layout_email_field));
    }

    private void setupTextFieldLayout(View textFieldLayout) {
        // Tapping the field layout focuses its text field, whose focus state sets the layout background
        ArrayList<View> focusables = textFieldLayout.getFocusables(View.FOCUS_DOWN);
        // Uses the first focusable view in the layout as its text field, so each layout must
        // contain at least one focusable, or get(0) throws IndexOutOfBoundsException.
        final View edittext = focusables.get(0);

        textFieldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edittext.requestFocus();
            }
        });

        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int backgroundResource = hasFocus ? R.drawable.textfield_background_focused : R.drawable.textfield_background_default;
                textFieldLayout.setBackgroundResource(backgroundResource);
            }
        });
    }

    private void setFacebookButtonEnabled(boolean faceboookButton) {
        mFacebookButtonEnabled = faceboookButton;
    }

    /**
     * Updates references to interactive views. Reapplies listeners.
     */
    private void updateViewRefs() {

        // The name field is wired here as well because onDeleted calls updateViewRefs again after
        // a fresh setContentView, and the setup in onUCCreate is not repeated then; the phone and
        // e-mail layouts are not rewired on that path.
        View nameFieldLayout = findViewById(R.id.layout_name_field);

        ArrayList<View> focusables = nameFieldLayout.getFocusables(View.FOCUS_DOWN);
        final View edittext = focusables.get(0);

        // Tapping the name field layout focuses its text field
        nameFieldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edittext.requestFocus();
            }
        });

        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int backgroundResource = hasFocus ? R.drawable.textfield_background_focused : R.drawable.textfield_background_default;
                nameFieldLayout.setBackgroundResource(backgroundResource);
            }
        });

        mDevicesLayout = (ViewGroup) findViewById(R.id.layout_devices);

        mProfileBackgroundView = (ImageView) findViewById(R.id.imageview_profilebackground);
        mMsisdnView = (EditText) findViewById(R.id.edittext_number);
        // Null stored values leave the layout's own text in place instead of writing an empty
        // string.
        String msisdn = LoginManager.getInstance().getMsisdn(this);
        if (msisdn != null) {
            mMsisdnView.setText(msisdn);
        }

        mEmailView = (EditText) findViewById(R.id.edittext_email);
        String email = LoginManager.getInstance().getEmail(this);
        if (email != null) {
            mEmailView.setText(email);
        }

        mNameView = (EditText) findViewById(R.id.edittext_name);
        String name = LoginManager.getInstance().getProfileName(this);
        if (name != null) {
            mNameView.setText(name);
            // The action bar title follows the stored profile name, so it changes only when a name
            // is stored.
            getSupportActionBar().setTitle(name);
        }

        mFacebookCheckBox = (CheckBox) findViewById(R.id.checkbox_facebook);
        if (mFacebookCheckBox != null) {
            mFacebookCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already reflects the toggle caused by this click, so true means
                    // the user just ticked the box.
                    boolean checked = mFacebookCheckBox.isChecked();
                    if (mFacebookButtonEnabled) {
                        boolean hasFb = UCApplication.getUCStore().hasFacebookContact();
                        Log.d(LOG_TAG,"C:"+checked+" AUTH:"+ AuthService.isFacebookLoggedIn()+" FB:"+hasFb);
                        // Ticking with no Facebook session and no Facebook contact starts a login
                        // through the fragment, whose result arrives in onLoginStateChange;
                        // ticking while already linked does nothing.
                        if (checked && !AuthService.isFacebookLoggedIn() && !hasFb) {
                            mFacebookLoginFragment.onClickLogin();
                            
                        } else if (!checked && (AuthService.isFacebookLoggedIn() || hasFb)) {
                            // Unticking while linked puts the tick back and disables further
                            // clicks until the server and the contact sync confirm the unlink, and
                            // logoutFromFacebook then clears the tick; unticking while not linked
                            // does nothing.
                            mFacebookCheckBox.setChecked(true);
                            setFacebookButtonEnabled(false);
                            logoutFromFacebook();
                        }
                    } else {
                        // While the checkbox handling is disabled, the click's toggle is undone so
                        // the box keeps showing the pending state.
                        mFacebookCheckBox.setChecked(!checked);
                        UIUtilities.showToast(MyAccountActivity.this, Toast.LENGTH_SHORT, R.string.account_syncing_try_again);
                    }
                }
            });
        }

        Button delAcc = (Button) findViewById(R.id.button_delete_account);
        if (delAcc!=null) {
            delAcc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirmation before deleting the account; Yes calls logout(true), which
                    // waits for the server before logging out locally.
                    AlertDialog alert = UIUtilities.createAlert(MyAccountActivity.this, getString(R.string.delete_account), getString(R.string.delete_account_warning), getString(R.string.yes), null, getString(R.string.no),
                            new UIUtilities.OnAlertClickListener() {
                                @Override
                                public void onPositiveButtonClick(DialogInterface dialog) {
                                    logout(true);
                                }

                                @Override
                                public void onNegativeButtonClick(DialogInterface dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                    RageShake.getInstance().registerDialog(alert);
                    alert.show();
                }
            });
        }

        mProfileBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removes any picker still registered under this tag before showing a new one, so
                // at most one cover picker is attached at a time.
                Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SELECT_COVER_PHOTO);
                if (f != null) {
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                }

                PhotoPickerDialogFragment photoPickerFragment = new PhotoPickerDialogFragment();
                photoPickerFragment.show(getSupportFragmentManager(),FRAGMENT_TAG_SELECT_COVER_PHOTO);
            }
        });

        mProfilePhotoView = (ImageView) findViewById(R.id.imageview_profilephoto);
        mProfilePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same replacement step as the cover picker, keyed by the profile tag.
                Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SELECT_PROFILE_PHOTO);
                if (f != null) {
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                }

                PhotoPickerDialogFragment photoPickerFragment = new PhotoPickerDialogFragment();
                photoPickerFragment.show(getSupportFragmentManager(),FRAGMENT_TAG_SELECT_PROFILE_PHOTO);
            }

        });

        // loadPictures writes into both image views, so it must run after both have been looked
        // up.
        loadPictures();

        final TextView statusView = (TextView) findViewById(R.id.textview_status);
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: when the view shows the default status text the dialog opens empty,
                // otherwise it opens with the current text; OK writes the new status only into
                // this view.
                String defaultStatusMessage = getText(R.string.account_default_status).toString();
                String currentStatusMessage = statusView.getText().toString();
                // If the status is the default, then we don't put it in the dialog.
                if (currentStatusMessage.equals(defaultStatusMessage)) {
                    currentStatusMessage = "";
                }
                showTextFieldDialog(R.string.account_status_message, currentStatusMessage, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new TextFieldDialogCallback() {
                    @Override
                    public void onOKButtonClick(String value) {
                        statusView.setText(value);
                    }
                });
            }
        });

        mConnectingMessage = (SpinnerOverlay)findViewById(R.id.connecting_overlay);
        mLoadingMessage = (SpinnerOverlay)findViewById(R.id.loading_overlay);

        // Both requests set their loading flags before mLoadingCreated is true, so the
        // onLoadingStateChange call below is the one that first shows the spinner for them.
        getDeviceInfo();
        getAccountInfo();

        mLoadingCreated = true;
        onLoadingStateChange();
    }

    /**
     * Asks the server to drop Facebook credentials; on success it clears local Facebook state and
     * cookies, logs out the fragment, and waits for a contact sync to finish before updating the
     * checkbox. A server refusal and a request error both re-enable the checkbox handling straight
     * away; on success that happens only after the sync ends.
     */
    private void logoutFromFacebook() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtilities.showToast(MyAccountActivity.this, Toast.LENGTH_LONG, getString(R.string.connecting_to_facebook));
            }
        });

        Bundle params = new Bundle();
        params.putString("access_token", LoginManager.getInstance().getUcapiToken());

        UCApiRequest request = new UCApiRequest(UCApiRequest.ApiRequestType.FACEBOOK_LOGOUT, MyAccountActivity.this, params,
                new UCApiRequest.RequestListener() {

                    @Override
                    public void onComplete(JSONObject response) {
                        try {
                            // Success needs a "success" key whose value is true; a missing key or
                            // false goes to the error toast branch.
                            if (response.has("success") && response.getBoolean("success")) {
                                AuthService.setFacebookLoggedIn(false);
                                NetworkUtilities.clearCookies(MyAccountActivity.this);
                                Log.i(LOG_TAG, "SUCCESS: Removed facebook credentials.");
                                mFacebookLoginFragment.onClickLogout();
                                Log.i(LOG_TAG, "Notifying sync thread to sync fb logout.");

                                // Reacts only to SYNCED or FAILED_SYNC and ignores intermediate
                                // states; it removes itself on the first such state, so it acts
                                // once per unlink.
                                ContactSyncThread.SyncStateChangeListener listener = new ContactSyncThread.SyncStateChangeListener() {
                                    
                                    @Override
                                    public void onStateChange(ContactSyncThread.SyncState newState, ContactSyncThread.InterruptedReason interruptedReason) {
                                        if (newState == ContactSyncThread.SyncState.SYNCED || newState == ContactSyncThread.SyncState.FAILED_SYNC) {
                                            runOnUiThread(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    // The outcome is judged by whether a Facebook
                                                    // contact remains, not by the sync state: a
                                                    // FAILED_SYNC with the contacts gone still reports
                                                    // the change as saved.
                                                    if (!UCApplication.getUCStore().hasFacebookContact()) {
                                                        UIUtilities.showToast(MyAccountActivity.this, Toast.LENGTH_LONG, getString(R.string.changes_saved));
                                                        mFacebookCheckBox.setChecked(false);
                                                    } else {
                                                        UIUtilities.showToast(MyAccountActivity.this, Toast.LENGTH_LONG, getString(R.string.error_unexpected)+" "+getString(R.string.error_try_again));
                                                    }
                                                    setFacebookButtonEnabled(true);
                                                }
                                            });
                                            UCApplication.getContactSyncThread().removeCallbackForSyncStateChange(this);
                                        }
                                    }
                                };

                                // The listener is registered before the sync is requested so that
                                // the terminal state cannot happen before anyone is listening.
                                UCApplication.getContactSyncThread().addCallbackForSyncStateChange(listener, false);
                                UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MyAccountActivity.this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
                                        setFacebookButtonEnabled(true);
                                    }
                                });
                            }
                        } catch (JSONException json) {
                            Log.e(LOG_TAG, "" + json);
                        }
                    }

                    @Override
                    public void onUCApiException(UCApiException e) {
                        Log.e(LOG_TAG, "Unable to remove FB credentials from server: "+e);
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                // After a failed request the tick is restored only if Facebook is
                                // still linked locally.
                                if (AuthService.isFacebookLoggedIn() || UCApplication.getUCStore().hasFacebookContact()) {
                                    mFacebookCheckBox.setChecked(true);
                                }
                                Toast.makeText(MyAccountActivity.this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
                                setFacebookButtonEnabled(true);
                            }
                        });
                    }
        });
        request.start();
    }

    /**
     * Opens at most one login dialog at a time. Completion marks Facebook as logged in, syncs
     * cookies and requests a contact sync unless one is already running; an error clears the tick.
     * Both paths clear mCurrentFbLoginDialog so a later call can open a new dialog.
     */
    private void createFacebookDialog() {

        if (mCurrentFbLoginDialog == null) {
            // CookieSyncManager.getInstance, used in onComplete, requires createInstance to have
            // been called first.
            CookieSyncManager.createInstance(this);

            String[] permissions = new String[] { "offline_access", "friends_status", "user_status" };
            mCurrentFbLoginDialog = new FbLoginDialog(MyAccountActivity.this, permissions, new FbLoginDialog.FacebookLoginDialogListener() {
                @Override
                public void onComplete() {
                    Log.event(Log.EventTag.BACKGROUND, "account,facebook,loggedIn");
                    CookieSyncManager.getInstance().sync();
                    AuthService.setFacebookLoggedIn(true);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFacebookCheckBox.setChecked(true);
                        }
                    });

                    mCurrentFbLoginDialog = null;

                    // A contact sync that is already running is not interrupted with another
                    // request.
                    if (!UCApplication.getContactSyncThread().isProcessingTask()) {
                        Log.i(LOG_TAG, "Notifying sync thread to sync fb login.");
                        UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    mCurrentFbLoginDialog = null;
                    Log.e(LOG_TAG, "Failed FB login. "+message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFacebookCheckBox.setChecked(false);
                        }
                    });
                }
            });
            // On any dismissal, cancels included, the checkbox is reset to the actual link state,
            // whatever the dialog's outcome.
            mCurrentFbLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    CheckBox fbPref = (CheckBox) findViewById(R.id.checkbox_facebook);
                    if (fbPref != null) {
                        if (AuthService.isFacebookLoggedIn() || UCApplication.getUCStore().hasFacebookContact()) {
                            fbPref.setChecked(true);
                        } else {
                            fbPref.setChecked(false);
                        }
                    }
                }
            });

            RageShake.getInstance().registerDialog(mCurrentFbLoginDialog);
            mCurrentFbLoginDialog.show();
        } else {
            Log.e(LOG_TAG, "Cannot create Facebook dialog as it already exists.");
        }
    }

    /**
     * The SIP receiver is registered only between resume and pause, so connection changes while
     * paused are picked up by the state check in onUCResume.
     */
    @Override
    public void onUCPause() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSipReceiver);
    }

    @SuppressWarnings("unused")
    @Override
    public void onUCResume() {
        // The checkbox is recomputed from the stored link state on every resume: it is first
        // cleared, then ticked if a session or a Facebook contact exists.
        CheckBox fbPref = (CheckBox) findViewById(R.id.checkbox_facebook);
        if (fbPref != null) {
            fbPref.setChecked(false);
            if (AuthService.isFacebookLoggedIn() || UCApplication.getUCStore().hasFacebookContact()) {
                fbPref.setChecked(true);
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalralix.telephony.uc.connections.SipConnection.SIP_CONNECTED");
        intentFilter.addAction("com.zalralix.telephony.uc.connections.SipConnection.SIP_DISCONNECTED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSipReceiver, intentFilter);

        // Takes a snapshot of the connection state because broadcasts sent while paused were
        // missed; the cast expects the "SIP" connection to be a non-null SipConnection.
        SipConnection conn = (SipConnection)ConnectionManager.getInstance().getConnection("SIP");
        mConnectedToServer = (conn.getConnectionState()==ConnectionManager.ConnectionState.CONNECTED);
    }

    private BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact CONNECTED action sets the flag; the DISCONNECTED action, or any other
            // action, clears it.
            mConnectedToServer = "com.zalralix.telephony.uc.connections.SipConnection.SIP_CONNECTED".equals(intent.getAction());
        }
    };

    /**
     * Builds a new loader on each call and reads both URLs from LoginManager, so calling it again
     * after storing new URLs reloads the pictures. Each loading flag is cleared in its callback
     * whether or not a bitmap arrived.
     */
    private void loadPictures() {
        
        ImageLoader loader = new ImageLoader(this);
        
        loader.setMaxSize(MAX_BACKGROUND_IMAGE_SIZE, true);

        String profileUrl = LoginManager.getInstance().getProfilePictureUrl(this);
        if (profileUrl!=null) {
            mLoadingProfilePicture = true;
            onLoadingStateChange();
            loader.requestAsync(Uri.parse(profileUrl), null, new ImageLoaderCallback.BitmapCallback() {
                
                @Override
                public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                    mLoadingProfilePicture = false;
                    onLoadingStateChange();
                    // A null bitmap leaves the current image in place.
                    if (bitmap!=null) {
                        mProfilePhotoView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        String coverUrl = LoginManager.getInstance().getCoverPictureUrl(this);
        if (coverUrl == null) {
            // With no stored cover URL, one of four bundled covers is chosen at random: nextInt(4)
            // yields 0 to 3, for example 2 selects cover3. res starts as cover1 so it is assigned
            // before the switch, and each visit can show a different cover.
            Random r = new Random();
            int i = r.nextInt(4);
            int res = R.drawable.cover1;
            switch(i) {
                case 0: res = R.drawable.cover1; break;
                case 1: res = R.drawable.cover2; break;
                case 2: res = R.drawable.cover3; break;
                case 3: res = R.drawable.cover4; break;
            }
            mProfileBackgroundView.setImageResource(res);
        } else {
            // cover1 is shown as a placeholder until the remote cover arrives.
            mProfileBackgroundView.setImageResource(R.drawable.cover1);
            mLoadingCoverPicture = true;
            onLoadingStateChange();
            loader.requestAsync(Uri.parse(coverUrl), null, new ImageLoaderCallback.BitmapCallback(){

                @Override
                public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                    mLoadingCoverPicture = false;
                    onLoadingStateChange();
                    if (bitmap!=null) {
                        mProfileBackgroundView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Callback for showTextFieldDialog, called only when OK is pressed and given the edited text.
     */
    private interface TextFieldDialogCallback {
        public void onOKButtonClick(String value);
    }

    /**
     * Shows a single-field dialog titled by titleRes and pre-filled with initialValue; Cancel
     * discards the text and OK passes it to popupCallback.
     */
    private void showTextFieldDialog(int titleRes, CharSequence initialValue, int inputType, final TextFieldDialogCallback popupCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(titleRes);

        final EditText valueEditText = new EditText(this);
        valueEditText.setInputType(inputType);
        valueEditText.setText(initialValue);
        builder.setView(valueEditText);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                popupCallback.onOKButtonClick(valueEditText.getText().toString());
            }
        });

        AlertDialog d = builder.create();
        RageShake.getInstance().registerDialog(d);
        d.show();
    }

    /**
     * A null deviceInfo comes from the fallback entry that getDeviceInfo adds on failure; it is
     * replaced by a synthetic entry for this device, marked as logged in, so the dialog still
     * offers logout.
     */
    private void showDeviceInfoDialog(DeviceInfoRequest.DeviceInfo deviceInfo) {

        if (deviceInfo == null) {
            deviceInfo = new DeviceInfoRequest.DeviceInfo();
            deviceInfo.name = getString(R.string.my_device);
            deviceInfo.isLoggedIn = true;
            deviceInfo.isThisDevice = true;
        }

        // A final copy is needed because the listeners below capture it, while the parameter
        // itself may have been reassigned.
        final DeviceInfoRequest.DeviceInfo finalDeviceInfo = deviceInfo;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(DeviceInfoRequest.DeviceInfo.description(deviceInfo.deviceModel, deviceInfo.name));

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.device_info_dialog, null);
        builder.setView(dialogView);

        mDeviceInfoDialog = builder.create();

        final EditText newNameEditText = (EditText) dialogView.findViewById(R.id.edittext_devicename);
        View saveNameButton = dialogView.findViewById(R.id.button_savename);
        View logoutDeviceButton = dialogView.findViewById(R.id.button_logoutdevice);
        View deleteContactsButton = dialogView.findViewById(R.id.button_deletecontacts);

        newNameEditText.setText(deviceInfo.name);
        // Exactly one action is visible: logged-in devices offer logout, and logged-out devices
        // offer contact removal.
        logoutDeviceButton.setVisibility(deviceInfo.isLoggedIn ? View.VISIBLE : View.GONE);
        deleteContactsButton.setVisibility(deviceInfo.isLoggedIn ? View.GONE : View.VISIBLE);

        saveNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.event(Log.EventTag.USER, "onClick,account,saveNewDeviceName");
                String token = LoginManager.getInstance().getUcapiToken();
                int dlVer = ContactSync.getDownloadVersion(MyAccountActivity.this);
                // Each rename builds a new request with the current token and contact download
                // version.
                DeviceInfoRequest dir = new DeviceInfoRequest(finalDeviceInfo.deviceId, token, dlVer);
                dir.renameDevice(finalDeviceInfo.deviceId, newNameEditText.getText().toString(),  new DeviceInfoRequest.OnDeviceRenameListener() {
                    @Override
                    public void onRenameSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtilities.showToast(MyAccountActivity.this, Toast.LENGTH_LONG, getString(R.string.changes_saved));
                                mDeviceInfoDialog.dismiss();
                                // Updates the list view to reflect the new device name.
                                getDeviceInfo();
                            }
                        });
                    }

                    @Override
                    public void onRenameFailure(UCApiException exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtilities.showToast(MyAccountActivity.this, Toast.LENGTH_LONG, getString(R.string.error_server));
                            }
                        });
                    }
                });
            }
        });

        logoutDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.event(Log.EventTag.USER, "onClick,account,logoutDevice");
                // Logging out this device while offline first shows a warning; its OK leads to the
                // same confirmation, and logoutDevice then logs out locally if the device is still
                // offline.
                if (finalDeviceInfo.isThisDevice && !mConnectedToServer) {
                    showNoConnectionWarningDialog(finalDeviceInfo);
                } else {
                    showConfirmRemoveDeviceDialog(finalDeviceInfo);
                }
            }
        });

        deleteContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirmation the device dialog closes straight away, before the server
                // answers; the result arrives later through onDeleted.
                showConfirmDialog(R.string.account_remove_device_contacts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDeviceContacts(finalDeviceInfo);
                        mDeviceInfoDialog.dismiss();
                    }
                });
            }
        });

        RageShake.getInstance().registerDialog(mDeviceInfoDialog);
        mDeviceInfoDialog.show();
    }

    /**
     * The logout chain runs confirmation, then showRemoveInformationDialog, then logoutDevice.
     */
    private void showConfirmRemoveDeviceDialog(final DeviceInfoRequest.DeviceInfo deviceInfo) {
        showConfirmDialog(R.string.account_remove_account_from_device, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRemoveInformationDialog(deviceInfo);
            }
        });
    }

    private void showNoConnectionWarningDialog(final DeviceInfoRequest.DeviceInfo deviceInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.account_no_connection_title);
        builder.setMessage(R.string.account_no_connection_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showConfirmRemoveDeviceDialog(deviceInfo);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog d = builder.create();
        RageShake.getInstance().registerDialog(d);
        d.show();
    }

    /**
     * The caller's listener is attached to Yes; No only dismisses.
     */
    private void showConfirmDialog(int title, final DialogInterface.OnClickListener onConfirmClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(R.string.account_are_you_sure);
        builder.setPositiveButton(R.string.yes, onConfirmClickListener);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog d = builder.create();
        RageShake.getInstance().registerDialog(d);
        d.show();
    }

    /**
     * Yes keeps the associated information (deleteContacts false) and No removes it (true); both
     * close the device dialog straight away.
     */
    private void showRemoveInformationDialog(final DeviceInfoRequest.DeviceInfo deviceInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.account_keep_associated_info);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logoutDevice(deviceInfo, false);
                mDeviceInfoDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logoutDevice(deviceInfo, true);
                mDeviceInfoDialog.dismiss();
            }
        });

        AlertDialog d = builder.create();
        RageShake.getInstance().registerDialog(d);
        d.show();
    }

    /**
     * Inflates the entry with mDevicesLayout as parent for its layout params without attaching it,
     * then adds it explicitly. A click casts data to DeviceInfo, so data must be a DeviceInfo or
     * null; null gets the fallback entry in showDeviceInfoDialog.
     */
    private void addDevice(String devId, String deviceName, final boolean thisDevice, final int contacts, final Object data) {
        TextView deviceTextView = (TextView) LayoutInflater.from(this).inflate(R.layout.myaccount_textview_styled, mDevicesLayout, false);
        deviceTextView.setText(deviceName);
        if (data!=null) {
            deviceTextView.setTag(data);
        }
        deviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceInfoDialog((DeviceInfoRequest.DeviceInfo)data);
            }
        });
        mDevicesLayout.addView(deviceTextView);
    }

    /**
     * @param deleteContacts Passed on to the request that removes the device's logins,
     *                       to also remove the device's contacts.
     */
    private void logoutDevice(final DeviceInfoRequest.DeviceInfo deviceInfo, final boolean deleteContacts) {

        // Online, the request, secret and device id are stored in fields so that the resend
        // runnable and onOobValidationRequired can repeat the call; for this device, mLoggingOut
        // makes onDeleted finish with a local logout.
        if (mConnectedToServer) {
            String token = LoginManager.getInstance().getUcapiToken();
            int dlVer = ContactSync.getDownloadVersion(MyAccountActivity.this);

            mLogoutDeleteDeviceRequest = new DeviceInfoRequest(deviceInfo.deviceId, token, dlVer);
            mLogoutDeleteDeviceClientSecret = StringUtilities.generateRandomString(16);
            mDeviceIdToDelete = deviceInfo.deviceId;

            if (deviceInfo.isThisDevice) {
                // isThisDevice is always true inside this branch, so token sending is suppressed
                // from the first send onward.
                mLogoutDeleteDeviceRequest.setSuppressTokenSending(deviceInfo.isThisDevice);
                mLoggingOut = true;
            }

            // The runnable reads the request, device id and secret from the fields when it runs,
            // so a later device operation replaces what a pending resend sends.
            mLogoutDeleteDeviceResendRunnable = new Runnable() {
                public void run() {
                    mLogoutDeleteDeviceRequest.removeDeviceLogins(mDeviceIdToDelete, deleteContacts, mLogoutDeleteDeviceClientSecret, MyAccountActivity.this);
                    mLogoutDeleteDeviceRequest.setSuppressTokenSending(true);
                }
            };

            // Once the first send has gone out, suppression is set, so every later resend runs
            // with it on unless the resend button clears it first.
            mLogoutDeleteDeviceRequest.removeDeviceLogins(mDeviceIdToDelete, deleteContacts, mLogoutDeleteDeviceClientSecret, MyAccountActivity.this);
            mLogoutDeleteDeviceRequest.setSuppressTokenSending(true);

        } else {
            // We can't log the device out if we aren't connected to the server, so we have to do it locally instead.
            if (deviceInfo.isThisDevice) {
                // For another device while offline, nothing is sent and no message is shown.
                logout(false);
            }
        }
    }

    /**
     * Follows the same pattern as logoutDevice but has no connection check and does not set
     * mLoggingOut, so onDeleted always refreshes the screen afterwards; suppression is only turned
     * on after the first send.
     */
    private void removeDeviceContacts(final DeviceInfoRequest.DeviceInfo deviceInfo) {
        String token = LoginManager.getInstance().getUcapiToken();
        int dlVer = ContactSync.getDownloadVersion(MyAccountActivity.this);

        mLogoutDeleteDeviceRequest = new DeviceInfoRequest(deviceInfo.deviceId, token, dlVer);
        mDeviceIdToDelete = deviceInfo.deviceId;
        mLogoutDeleteDeviceClientSecret = StringUtilities.generateRandomString(16);

        mLogoutDeleteDeviceResendRunnable = new Runnable() {
            public void run() {
                mLogoutDeleteDeviceRequest.removeDeviceContacts(mDeviceIdToDelete, mLogoutDeleteDeviceClientSecret, MyAccountActivity.this);
                mLogoutDeleteDeviceRequest.setSuppressTokenSending(true);
            }
        };
        
        mLogoutDeleteDeviceRequest.removeDeviceContacts(mDeviceIdToDelete, mLogoutDeleteDeviceClientSecret, MyAccountActivity.this);
        mLogoutDeleteDeviceRequest.setSuppressTokenSending(true);
    }

    /**
     * Clears the list right away so stale entries vanish while loading, then requests all devices
     * as this device's unique identifier. Success rebuilds the list on the UI thread; failure
     * shows a toast and adds a single fallback entry for this device. Both report the elapsed
     * time, for example 250,000,000 ns / 1000 / 1000 = 250 ms.
     */
    private void getDeviceInfo() {
        mDevicesLayout.removeAllViews();
        String token = LoginManager.getInstance().getUcapiToken();
        int dlVer = ContactSync.getDownloadVersion(MyAccountActivity.this);
        String devId = StringUtilities.getDeviceUniqueIdentifier(this);
        DeviceInfoRequest infoReq = new DeviceInfoRequest(devId, token, dlVer);
        mLoadingDeviceInfo = true;
        onLoadingStateChange();
        final long now = System.nanoTime();
        infoReq.getDeviceInfo(new DeviceInfoRequest.OnDeviceInfoDownloadListener() {
            @Override
            public void onDeviceInfoDownloaded(final List<DeviceInfoRequest.DeviceInfo> info) {
                // The callback may run off the UI thread; that is fine for the flag, because
                // onLoadingStateChange moves its view work onto the UI thread.
                mLoadingDeviceInfo = false;
                onLoadingStateChange();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared again because another refresh may have added entries since this
                        // request started.
                        mDevicesLayout.removeAllViews();
                        for(DeviceInfoRequest.DeviceInfo i : info) {
                            String name = DeviceInfoRequest.DeviceInfo.description(i.deviceModel, i.name);
                            if (i.isThisDevice) {
                                // Example: a description "X" for this device becomes "X (" plus
                                // the my_device string plus ")".
                                name += (" (" + getString(R.string.my_device) + ")");
                            }
                            addDevice(i.deviceId, name, i.isThisDevice, i.contactCount, i);
                        }
                    }
                });
                long timeTakenMs = (System.nanoTime() - now) / 1000 / 1000;
                EasyTrackerUtils.sendTiming(UCApplication.getContext(), "Account", "Get device info", "Success", timeTakenMs);
            }

            @Override
            public void onDeviceInfoDownloadFailed(final UCApiException exception) {
                mLoadingDeviceInfo = false;
                onLoadingStateChange();
                // The toast and fallback entry go through the foreground activity; if there is
                // none, neither is shown, although the loading flag is still cleared.
                Activity a = ApplicationManager.getInstance().getCurrentActivity();
                if (a!=null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtilities.showToast(a, Toast.LENGTH_LONG, getString(R.string.account_error_device_info)+": "+exception.getErrorMessage());
                            addDevice(null, getString(R.string.my_device), true, 0, null);
                        }
                    });
                }
                long timeTakenMs = (System.nanoTime() - now) / 1000 / 1000;
                EasyTrackerUtils.sendTiming(UCApplication.getContext(), "Account", "Get device info", "Fail", timeTakenMs);
            }
        });
    }

    /**
     * Needs both the SIP username and the API token; if either is missing, the flag is cleared at
     * once and a toast is shown. Otherwise each server value is compared with its stored one,
     * differences are stored, a name change updates the name field, and any picture change reruns
     * loadPictures.
     */
    private void getAccountInfo() {
        mLoadingAccountInfo = true;
        onLoadingStateChange();
        final long now = System.nanoTime();
        final String userId = LoginManager.getInstance().getSipUsername();
        final String accessToken = LoginManager.getInstance().getUcapiToken();
        if (userId!=null && accessToken!=null) {
            ProfileRequest req = new ProfileRequest(getApplicationContext(), userId, accessToken);
            req.getAccountInfo(new ProfileRequest.ProfileRequestListener() {
                @Override
                public void onResponse(JSONObject response, final String coverUrl, final String profileUrl, String name) {
                    mLoadingAccountInfo = false;
                    onLoadingStateChange();
                    boolean imageChanges = false;
                    String storedcover = LoginManager.getInstance().getCoverPictureUrl(getApplicationContext());
                    String storedpic = LoginManager.getInstance().getProfilePictureUrl(getApplicationContext());
                    String storedname = LoginManager.getInstance().getProfileName(getApplicationContext());
                    // Null stored values count as empty strings. Example: stored cover null and
                    // server cover "" compare equal, so nothing changes. A null server URL never
                    // equals the stored string, so it is stored and counted as an image change.
                    if (storedcover==null) { storedcover = ""; }
                    if (storedpic==null) { storedpic = ""; }
                    if (storedname==null) { storedname = ""; }
                    if (name==null) { name = ""; }
                    if (!storedcover.equals(coverUrl)) {
                        Log.d(LOG_TAG, "Updating cover url to " + coverUrl);
                        imageChanges = true;
                        LoginManager.getInstance().setCoverPictureUrl(getApplicationContext(), coverUrl);
                    }
                    if (!storedpic.equals(profileUrl)) {
                        Log.d(LOG_TAG, "Updating profile url to " + profileUrl);
                        imageChanges = true;
                        LoginManager.getInstance().setProfilePictureUrl(getApplicationContext(), profileUrl);
                    }
                    if (!storedname.equals(name)) {
                        Log.d(LOG_TAG, "Updating name to " + name);
                        LoginManager.getInstance().setProfileName(getApplicationContext(), name);
                        final String fName = name;
                        // The name field is updated through mHandler because this callback may run
                        // off the UI thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mNameView.setText(fName);
                            }
                        });
                    }
                    if (imageChanges) {
                        // loadPictures reads the URLs stored just above, so it must run after both
                        // setters.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() { loadPictures(); }
                        });
                    }
                    long timeTakenMs = (System.nanoTime() - now) / 1000 / 1000;
                    EasyTrackerUtils.sendTiming(UCApplication.getContext(), "Account", "Get account info", "Success", timeTakenMs);
                }

                @Override
                public void onException(final UCApiException exception) {
                    mLoadingAccountInfo = false;
                    onLoadingStateChange();
                    Activity a = ApplicationManager.getInstance().getCurrentActivity();
                    if (a!=null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtilities.showToast(a, Toast.LENGTH_LONG, 
                                        getString(R.string.account_error_account_info)+": "+exception.getErrorMessage());
                            }
                        });
                    }
                    long timeTakenMs = (System.nanoTime() - now) / 1000 / 1000;
                    EasyTrackerUtils.sendTiming(UCApplication.getContext(), "Account", "Get account info", "Fail", timeTakenMs);
                }
            });
        } else {
            mLoadingAccountInfo = false;
            onLoadingStateChange();
            Toast.makeText(MyAccountActivity.this, getString(R.string.request_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return True if the server needs to re-verify the user's email or MSISDN.
     */
    private boolean needsLoginAuth() {
        // Example: a stored " 555 " and a typed "555" count as unchanged; no stored number and an
        // empty field count as unchanged; no stored number and a typed "1" count as changed.
        String currentMsisdn = LoginManager.getInstance().getMsisdn(MyAccountActivity.this);
        String currentEmail = LoginManager.getInstance().getEmail(MyAccountActivity.this);
        String newMsisdn = mMsisdnView.getText().toString().trim();
        String newEmail = mEmailView.getText().toString().trim();
        // Both sides are trimmed before comparing. No stored number or e-mail counts as an empty
        // one.
        boolean msisdnChanged = !newMsisdn.equals(currentMsisdn==null?"":currentMsisdn.trim());
        return msisdnChanged || !newEmail.equals(currentEmail!=null?currentEmail.trim():"");
    }

    /**
     * Sends both local picks (either may be null) and the name in one call. On success it clears
     * the picks, stores the returned name and any non-null URLs, then re-runs
     * onOptionsItemSelected with the same save item: with no picks left and the name now stored,
     * that run finishes the activity unless the credentials changed.
     */
    private void uploadPhotos(final MenuItem selectedItem) {

        if (mSelectedCoverLocalUri != null) {
            Log.i(LOG_TAG, "Upload " + mSelectedCoverLocalUri);
        }

        if (mSelectedProfileLocalUri != null) {
            Log.i(LOG_TAG, "Upload " + mSelectedProfileLocalUri);
        }

        if (mSelectedCoverLocalUri != null || mSelectedProfileLocalUri != null) {
            // Only pending photos set the uploading flag, so a name-only update shows no spinner
            // and does not block another save.
            setUploadingPhotos(true);
        }

        String newName = mNameView.getText().toString();

        // getText().toString() is never null, so in practice this only rejects an empty name,
        // which shows a toast and sends nothing.
        if (newName!=null && newName.length()!=0) {
            GlowMessageSender.getInstance().sendUserInfoProfile(mSelectedCoverLocalUri, mSelectedProfileLocalUri, newName, new ProfileRequest.ProfileRequestListener() {
                @Override
                public void onResponse(JSONObject response, String coverUrl, String profileUrl, String name) {
                    setUploadingPhotos(false);
                    Log.e(LOG_TAG,"onResponse: "+response+" COVER:"+coverUrl+ " PROFILE:"+profileUrl+" NAME:"+name);
                    // Clear the uris so that they aren't uploaded again
                    mSelectedCoverLocalUri = null;
                    mSelectedProfileLocalUri = null;
                    // The name stored is the one the server returned, and the re-run save compares
                    // the field against it.
                    LoginManager.getInstance().setProfileName(getApplicationContext(), name);
                    if (profileUrl!=null) {
                        LoginManager.getInstance().setProfilePictureUrl(getApplicationContext(), profileUrl);
                    }
                    if (coverUrl != null) {
                        LoginManager.getInstance().setCoverPictureUrl(getApplicationContext(), coverUrl);
                    }

                    // Posted so the save runs again on the handler's thread after this callback
                    // returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onOptionsItemSelected(selectedItem);
                        }
                    });

                }

                @Override
                public void onException(final UCApiException exception) {
                    // The picks are kept on failure, so the next save tries the same photos again.
                    setUploadingPhotos(false);
                    Log.e(LOG_TAG, "Failed to send: " + exception);
                    Activity a = ApplicationManager.getInstance().getCurrentActivity();
                    if (a!=null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtilities.showToast(a, Toast.LENGTH_LONG, getString(R.string.account_error_photo_upload)+": "+exception.getErrorMessage());
                            }
                        });
                    }
                }
            });
        } else {
            // Undoes the uploading flag set above when photos were pending, so the empty-name
            // rejection does not leave saving blocked.
            setUploadingPhotos(false);
            UIUtilities.showToast(this,Toast.LENGTH_LONG, getString(R.string.user_login_toast_activate_nameinvalid));
        }
    }

    private void setUploadingPhotos(boolean uploading) {
        mUploadingPhotos = uploading;
        onLoadingStateChange();
    }

    /**
     * Deleting the account waits for the server. The local logout and finish happen only when
     * DELETE_ACCOUNT reports success; otherwise the user stays on this screen with a toast. A
     * plain logout happens locally and at once. Without stored credentials, neither happens.
     */
    private void logout(boolean deletingAccount) {

        // Without stored credentials, only a warning is logged and the screen stays open.
        if (!LoginManager.getInstance().hasLoginCredentials()) {
            Log.w(LOG_TAG, "onLogout: Selected logout but no valid login exists.");
        } else {
            
            if (deletingAccount) {
                Bundle b = new Bundle();
                b.putString("access_token", LoginManager.getInstance().getUcapiToken());
                UCApiRequest req = new UCApiRequest(UCApiRequest.ApiRequestType.DELETE_ACCOUNT, this, b, new UCApiRequest.RequestListener() {
                    @Override
                    public void onComplete(JSONObject resp) {
                        Log.d(LOG_TAG, "logout (delAcc="+deletingAccount+") response: " + resp);
                        // A reply without a true "success" is a refusal, shown as a failure.
                        if (!resp.optBoolean("success", false)) {
                            // A refusal goes through the same handler as a request error, so the
                            // user sees request_error and the return skips the local logout.
                            onUCApiException(new UCApiException(-2, "Account not deleted: " + resp));
                            return;
                        }
                        EasyTrackerUtils.sendEvent(getApplicationContext(), "Account", "logout", LoginManager.getInstance().getSipUsername(), null);
                    // The local logout is told the account was deleted, and then the screen
                    // closes.
                    LoginManager.getInstance().logout(UCApplication.getContext(), true);
                    finish();
                    }

                    @Override
                    public void onUCApiException(UCApiException e) {
                        Log.e(LOG_TAG, "Cannot logout (delAcc="+deletingAccount+") because "+e);
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.request_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                req.start();
            } else {
            EasyTrackerUtils.sendEvent(getApplicationContext(), "Account", "logout", LoginManager.getInstance().getSipUsername(), null);
            // deletingAccount is always false in this branch.
            LoginManager.getInstance().logout(UCApplication.getContext(),deletingAccount);
            finish();
        }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the title and hides the home icon; the menu supplies the save and cancel actions.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_cancel_menu, menu);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cancel shows a toast and behaves like Back. Save is refused during uploads; a changed
        // number or e-mail hands off to the login flow; changed photos or name start an upload
        // that re-runs this method; otherwise the screen just finishes.
        boolean result = true;

        if (item.getItemId() == R.id.action_cancel) {
            UIUtilities.showToast(this, Toast.LENGTH_LONG, getString(R.string.changes_discarded));
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save) {
            // Saving has to wait until photo uploads have finished.
            if (mUploadingPhotos) {
                UIUtilities.showToast(this, Toast.LENGTH_LONG, R.string.account_uploading_photos);
            } else {
                if (needsLoginAuth()) {
                    // Stores the trimmed entries and the stored country code for the login flow,
                    // marks the credentials as being edited, then closes the screen.
                    LoginV2Storage storage = LoginV2.getDefaultLoginStorage(getApplicationContext());
                    storage.setEnteredCountryCode(LoginManager.getInstance().getCountryCode(this));
                    storage.setEnteredEmail(mEmailView.getText().toString().trim());
                    storage.setEnteredMsisdn(mMsisdnView.getText().toString().trim());
                    LoginManager.getInstance().setEditingLoginCredentials(this, true);
                    finish();
                } else if ((mSelectedProfileLocalUri!=null) || (mSelectedCoverLocalUri!=null) 
                        || (!mNameView.getText().toString().equals(LoginManager.getInstance().getProfileName(this)))) {
                    // The cover, profile photo, or name has changed.  Update them on the server if possible
                    uploadPhotos(item);
                    // Shows a warning if photo uploads are taking place
                    if (mSelectedProfileLocalUri!=null || mSelectedCoverLocalUri!=null) {
                        UIUtilities.showToast(this, Toast.LENGTH_LONG, R.string.account_update_warnings);
                    }
                    // Returns without finishing; the upload callback calls this method again once
                    // it succeeds.
                    return result;
                }
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG,"onActivityResult "+requestCode+" "+resultCode);
        // Non-OK results are ignored. A result without an intent is taken to be a camera capture
        // and uses mCameraUri.
        if (resultCode == RESULT_OK) {
            Uri dataSource = null;
            if (data != null) {
                dataSource = ResourceUtilities.getUriFromOnActivityResult(data, this);
            } else {
                dataSource = mCameraUri;
            }
            // A null source is only logged, and neither pick changes.
            if (dataSource == null) {
                Log.e(LOG_TAG, "Null data source: "+data);
            } else if (requestCode == REQUEST_CODE_PICK_BACKGROUND_IMAGE) {
                // The cover only gets a thumbnail preview here; the upload happens when the user
                // saves.
                mSelectedCoverLocalUri = dataSource;
                ImageLoader.createThumbnailLoader(this).requestAsync(mSelectedCoverLocalUri, null, new ImageLoaderCallback.BitmapCallback() {
                    @Override
                    public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                        if(mProfileBackgroundView!=null) {
                            mProfileBackgroundView.setImageBitmap(bitmap);
                        }
                    }
                });
            } else if (requestCode == REQUEST_CODE_PICK_PROFILE_IMAGE && UserActionUtilities.startCropActivity(this, null, dataSource, 1, 1) != null) {
                // The square crop of the picked picture comes back as Crop.REQUEST_CROP.
            } else if (requestCode == REQUEST_CODE_PICK_PROFILE_IMAGE || requestCode == Crop.REQUEST_CROP) {
                // Reached for crop results, and for profile picks whose crop could not be started,
                // in which case the uncropped picture is used.
                mSelectedProfileLocalUri = dataSource;
                ImageLoader.createThumbnailLoader(this).requestAsync(mSelectedProfileLocalUri, null, new ImageLoaderCallback.BitmapCallback() {
                    @Override
                    public void onLoaded(Uri uri, Bitmap bitmap, Object data) {
                        if(mProfilePhotoView!=null) {
                            mProfilePhotoView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPhotoPickerItemSelected(String tag, Uri uri, int index) {
        // Only gallery and camera selections are handled here
    }

    @Override
    public void onGalleryItemSelected(String tag) {
        // Any tag other than the profile tag selects the cover request code.
        boolean isProfile = FRAGMENT_TAG_SELECT_PROFILE_PHOTO.equals(tag);
        // The request code decides in onActivityResult whether the picked image becomes the
        // profile or the cover picture.
        ActivityCommonUtils.pickImageAsIntent(UCApplication.getContext(), isProfile ? REQUEST_CODE_PICK_PROFILE_IMAGE : REQUEST_CODE_PICK_BACKGROUND_IMAGE);
    }

    @Override 
    public void onCameraItemSelected(String tag) {
        boolean isProfile = FRAGMENT_TAG_SELECT_PROFILE_PHOTO.equals(tag);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output location is stored before launching, because onActivityResult falls back to
        // it when the camera returns no intent.
        mCameraUri = ResourceUtilities.createTakePictureIntent(intent, this);
        ApplicationManager.getInstance().triggerIntentForResult(intent, isProfile ? REQUEST_CODE_PICK_PROFILE_IMAGE : REQUEST_CODE_PICK_BACKGROUND_IMAGE);
    }

    /**
     * May be called from any thread. The flags are read inside the posted runnable, so the spinner
     * reflects their values when it runs, not when it was requested. Example: device info finished
     * while account info is pending, so the spinner stays up with the loading text.
     */
    private void onLoadingStateChange() {

        if (mLoadingCreated) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingProfilePicture || mLoadingCoverPicture || mLoadingDeviceInfo || mLoadingAccountInfo || mUploadingPhotos) {
                        String reason = (mLoadingProfilePicture ? "mLoadingProfilePicture " : "") +
                                        (mLoadingCoverPicture ? "mLoadingCoverPicture " : "") +
                                        (mLoadingDeviceInfo ? "mLoadingDeviceInfo " : "") +
                                        (mLoadingAccountInfo ? "mLoadingAccountInfo " : "") +
                                        (mUploadingPhotos ? "mUploadingPhotos " : "");
                        Log.d(LOG_TAG, "onLoadingStateChange: Showing [up]loading spinner because: "+reason);
                        // Upload text takes priority when loading and uploading overlap.
                        if (mUploadingPhotos) {
                            mLoadingMessage.show(getString(R.string.uploading_my_account_edit));
                        } else {
                            mLoadingMessage.show(getString(R.string.loading_my_account_edit));
                        }
                        mLoadingDisplayed = true;
                    } else {
                        if (mLoadingDisplayed) {
                            Log.d(LOG_TAG, "onLoadingStateChange: Hiding loading spinner");
                            mLoadingMessage.hide();
                            mLoadingDisplayed = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * While logging out this device, any result, success or not, ends in a local logout. Otherwise
     * the edit layout is restored and rewired, the secret is cleared, failures are shown, and the
     * device list is refreshed.
     */
    @Override
    public void onDeleted(final boolean success, boolean wasLogin, final String msg) {

        if (mLoggingOut) {
            logout(false);
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Restores the edit layout, which onOobValidationRequired may have replaced
                    // with the waiting screen; updateViewRefs then re-reads stored values into the
                    // fields and starts the picture, device and account loads again.
                    setContentView(R.layout.myaccount_edit);
                    updateViewRefs();
                }
            });

            Activity a = ApplicationManager.getInstance().getCurrentActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLogoutDeleteDeviceClientSecret = null;
                        if (!success) {
                            UIUtilities.showToast(a, Toast.LENGTH_LONG, getString(R.string.error_server) + msg);
                        }
                        getDeviceInfo();
                    }
                });
            }
        }
    }

    @Override
    public void onOobValidationRequired() {

        // The keyboard is hidden before the content switches to the waiting screen.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Removing first keeps only one pending resend after repeated validation requests; the
        // runnable does not repost itself, so it fires once after 4000 ms.
        mHandler.removeCallbacks(mLogoutDeleteDeviceResendRunnable);
        mHandler.postDelayed(mLogoutDeleteDeviceResendRunnable, 4000);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the waiting screen with the stored e-mail; the change-email action is
                // hidden and the resend button repeats the device operation.
                setContentView(R.layout.login_email_sent_waiting);

                TextView emailView = (TextView) findViewById(R.id.textview_email);
                if (emailView != null) {
                    String email = LoginManager.getInstance().getEmail(getApplicationContext());
                    emailView.setText(email);
                }

                // Changing the email isn't offered from this screen.
                TextView changeEmailButton = (TextView) findViewById(R.id.textview_changeemail);
                changeEmailButton.setVisibility(View.GONE);

                Button resendEmail = (Button) findViewById(R.id.button_resendemail);
                resendEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtilities.showToast(MyAccountActivity.this, Toast.LENGTH_SHORT, getString(R.string.email_resend));
                        // Token sending is turned back on for this manual resend; the runnable
                        // turns it off again after sending.
                        mLogoutDeleteDeviceRequest.setSuppressTokenSending(false);
                        mLogoutDeleteDeviceResendRunnable.run();
                    }
                });
            }
        });
    }

    @Override
    public void onLoginStateChange(boolean loggedIn, String accessToken, String pictureUrl) {
        // Since !loggedIn is false whenever loggedIn is true, this reduces to loggedIn and no
        // Facebook session yet; logouts, and logins while already linked, do nothing.
        if (loggedIn && (!AuthService.isFacebookLoggedIn() || !loggedIn)) {
            
            runOnUiThread(new Runnable() {
                public void run() {
                    setFacebookButtonEnabled(false);
                    Toast.makeText(getApplicationContext(), getString(R.string.sync_in_progress), Toast.LENGTH_LONG).show();        
                }
            });
            
            // Posts the app token together with the Facebook token to the validate endpoint under
            // the stored API base.
            String url = LoginManager.getInstance().getUcapiEndpoint() + "/login/fb/validate";
            BasicUCApiRequest request = new BasicUCApiRequest(url, BasicUCApiRequest.UCApiRequestType.POST,
                    new BasicUCApiRequest.BasicUCApiRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Success needs a non-null response with "success" true; anything
                                // else unticks the box and logs out the fragment, so the Facebook
                                // session matches the server.
                                if (response != null && response.has("success") &&
                                        response.optBoolean("success", false)) {
                                    // loggedIn is true on this path, so the session is marked as
                                    // logged in before the tick is shown and a sync is requested.
                                    AuthService.setFacebookLoggedIn(loggedIn);
                                    runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                            mFacebookCheckBox.setChecked(true);
                                            setFacebookButtonEnabled(true);
                                            if (!UCApplication.getContactSyncThread().isProcessingTask()) {
                                                Log.i(LOG_TAG, "Notifying sync thread to sync fb login [fb sdk].");
                                                UCApplication.getContactSyncThread().notifyFor(ContactSyncThread.InterruptedReason.SYNC);
                                            }
                                    }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mFacebookCheckBox.setChecked(false);
                                            setFacebookButtonEnabled(true);
                                            mFacebookLoginFragment.onClickLogout();
                                        }
                                    });
                                }
                    }

                    @Override
                            public void onException(UCApiException exception) {
                                Log.e(LOG_TAG, "Failed to poke ucapi with fb token: "+exception);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFacebookCheckBox.setChecked(false);
                                        setFacebookButtonEnabled(true);
                                        mFacebookLoginFragment.onClickLogout();
                                    }
                                });
                            }
                        });
                         
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("access_token", LoginManager.getInstance().getUcapiToken()));
            postData.add(new BasicNameValuePair("fbToken", accessToken));
            request.setPairs(postData);

            request.runAsync();
        }
    }

}
