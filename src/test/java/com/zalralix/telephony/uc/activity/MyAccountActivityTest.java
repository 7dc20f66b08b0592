package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.DeviceContacts;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.StandIn;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.core.UCApplication;
import com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment;
import com.zalralix.telephony.uc.ucapi.contactsv2.ContactSync;
import com.zalralix.telephony.uc.ucapi.login.v2.LoginV2;
import com.zalralix.telephony.uc.util.StringUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 19: My account — profile picture (cropped square) and name, devices, deleting the account. */
@RunWith(AppTestRunner.class)
public class MyAccountActivityTest {

    @Test
    public void pickedProfilePictureIsCroppedSquareAndUploaded() throws Exception {
        SignedIn.as("GB", "07700 900400");
        // makeTransition builds the intent for the "SCREEN_ACCOUNT" screen; the same intent is
        // reused later to open the screen a second time.
        Intent open = ActivityTransitionManager.getInstance().makeTransition(RuntimeEnvironment.getApplication(),
                "SCREEN_ACCOUNT", null, null);
        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, open).setup().get();

        // A 300x200 picture in the phone's gallery app.
        ResolveInfo galleryApp = new ResolveInfo();
        // The package manager is given an activity for the pick intent, so the picker has a
        // gallery entry for the grid click at position 0 to choose.
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "org.example.gallery";
        galleryApp.activityInfo.name = "org.example.gallery.Pick";
        shadowOf(account.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryApp);
        File picture = new File(account.getCacheDir(), "holiday.jpg");
        // A real 300x200 JPEG is written to the cache so the crop step gets input that is not
        // square; a square upload then shows the cropping took effect.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);

        account.findViewById(R.id.imageview_profilephoto).performClick();
        // Idling lets the dialog fragment be added so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        PhotoPickerDialogFragment picker = (PhotoPickerDialogFragment) account.getSupportFragmentManager()
                .findFragmentByTag("select_prof_photo");
        GridView grid = find(picker.getDialog().getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery result carries the file URI as its data; in response, the account screen
        // starts the crop screen for a result.
        shadowOf(account).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen is asked for a square; its result is what the account keeps.
        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop activity is actually run on the request, and its own result code and intent are
        // fed back, so what the account keeps is what cropping produced.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(account).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Without a name nothing is sent; the screen stays and can save once a name is typed.
        shadowOf(account).clickMenuItem(R.id.action_save);
        // showedToast checks every toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast(account.getString(R.string.user_login_toast_activate_nameinvalid)));
        assertFalse(account.isFinishing());
        ((TextView) account.findViewById(R.id.edittext_name)).setText("Paula Picture");
        shadowOf(account).clickMenuItem(R.id.action_save);
        // With a photo still uploading, the screen only finishes later, hence the wait before the
        // stored URL and name are read.
        assertTrue(ShadowToast.showedToast("Your photos are being uploaded. Your changes are saved when they finish."));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.isFinishing();
            }
        });
        String url = LoginManager.getInstance().getProfilePictureUrl(account);
        assertNotNull(url);
        assertEquals("Paula Picture", LoginManager.getInstance().getProfileName(account));
        // The picture is fetched with "?raw=true" and the access token as a cookie; a width equal
        // to the height and above zero confirms a square crop of the 300x200 input.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?raw=true").openConnection();
        c.setRequestProperty("Cookie", "access_token=" + LoginManager.getInstance().getUcapiToken());
        InputStream in = c.getInputStream();
        BufferedImage uploaded = ImageIO.read(in);
        in.close();
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        assertTrue(uploaded.getWidth() > 0);

        // A new e-mail address is handed to the login screen, which confirms it by its code.
        final MyAccountActivity again = Robolectric.buildActivity(MyAccountActivity.class, open).setup().get();
        ((TextView) again.findViewById(R.id.edittext_email)).setText("paula400@example.org");
        shadowOf(again).clickMenuItem(R.id.action_save);
        // Changing the e-mail finishes the screen at once and leaves the editing flag and the
        // entered address for the login screen to confirm.
        assertTrue(again.isFinishing());
        assertTrue(LoginManager.getInstance().isEditingLoginCredentials(again));
        assertEquals("paula400@example.org", LoginV2.getDefaultLoginStorage(again).getEnteredEmail());
    }

    @Test
    public void devicesAreRenamedAndLoggedOutThenTheAccountIsDeleted() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        // The user's other phone, then this one, both signed in with the same number.
        final String otherToken = new JSONObject(StandIn.signUp("GB", "07700 900401")).getString("access_token");
        // The same number then signs in from this device under this device's id: the first post
        // starts the sign-in, and the second sends the SMS code as msisdnToken and returns the
        // reply that is stored.
        String form = "countryCode=GB&phoneNumber=07700900401&apiUser=uc-local&clientLoginSecret=acct401&deviceId="
                + StringUtilities.getDeviceUniqueIdentifier(ctx);
        StandIn.post("/login2", form);
        JSONObject reply = new JSONObject(StandIn.post("/login2", form + "&msisdnToken=" + StandIn.smsCode("447700900401")));
        assertTrue(LoginManager.getInstance().updateFromServer(ctx, reply, true));
        LoginManager.getInstance().setCountryCode(ctx, "GB");
        // Country and login completion are set by hand, so the app treats this device as fully
        // signed in.
        LoginManager.getInstance().setLoginPhaseComplete(ctx, true);
        DeviceContacts.install();
        DeviceContacts.add("Bea", "Book", "07700 900449", null);
        UCApplication.startContactSync();
        // A non-negative upload version is taken as the contact sync having run before the account
        // screen is opened.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContactSync.getUploadVersion(ctx) >= 0;
            }
        });

        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class,
                ActivityTransitionManager.getInstance().makeTransition(ctx, "SCREEN_ACCOUNT", null, null)).setup().get();
        // Two rows are expected: this phone and the other one.
        waitFor(rows(account, 2));

        // Rename this phone.
        row(account, account.getString(R.string.my_device)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For this phone's own row, the dialog hides the delete-contacts button.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_deletecontacts).getVisibility());
        ((TextView) dialog.findViewById(R.id.edittext_devicename)).setText("Work phone");
        dialog.findViewById(R.id.button_savename).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // row matches by substring, so the renamed row only has to contain "Work phone".
                return row(account, "Work phone") != null;
            }
        });

        // Log the other phone out, keeping its contacts: its sign-in no longer works.
        row(account, "Unknown").performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_logoutdevice).performClick();
        yes();
        yes();
        waitFor(rows(account, 1));
        // Checks the token saved from the other phone's sign-up, not this device's.
        assertTrue(refused(otherToken));

        // Delete the account: the server forgets it and the app is signed out.
        String token = LoginManager.getInstance().getUcapiToken();
        account.findViewById(R.id.button_delete_account).performClick();
        yes();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.isFinishing();
            }
        });
        assertFalse(LoginManager.getInstance().hasLoginCredentials());
        assertTrue(refused(token));
    }

    /** Taps the positive button of the dialog on top (its click is delivered through the main looper). */
    private static void yes() {
        // Idling the main looper runs the work the click posts before the caller checks the
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device list; a finished removal lays the screen out anew. */
    private static Callable<Boolean> rows(final Activity account, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the exact number of children in layout_devices; used with waitFor
                // because the list changes only after the server replies.
                return ((ViewGroup) account.findViewById(R.id.layout_devices)).getChildCount() == n;
            }
        };
    }

    private static View row(Activity account, String part) {
        // Every child is cast to TextView, so each device row must be one; returns the first row
        // whose text contains part, or null.
        ViewGroup devices = (ViewGroup) account.findViewById(R.id.layout_devices);
        for (int i = 0; i < devices.getChildCount(); i++) {
            if (((TextView) devices.getChildAt(i)).getText().toString().contains(part)) {
                return devices.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the server refuses this sign-in (its errors come as JSON). */
    private static boolean refused(String token) {
        // Looks for the substring "\"code\":403" in the reply body instead of parsing the JSON.
        return StandIn.post("/userInfo", "access_token=" + token).contains("\"code\":403");
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
