package com.zalralix.telephony.uc.activity;

import static com.zalralix.telephony.uc.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.SignedIn;
import com.zalralix.telephony.uc.branding.ActivityTransitionManager;
import com.zalralix.telephony.uc.core.LoginManager;
import com.zalralix.telephony.uc.fragments.PhotoPickerDialogFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 19: My account — a picked profile picture is cropped square, then uploaded with the name. */
@RunWith(AppTestRunner.class)
public class MyAccountActivityTest {

    @Test
    public void pickedProfilePictureIsCroppedSquareAndUploaded() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SignedIn.as("GB", "07700 900400");
        Intent open = ActivityTransitionManager.getInstance().makeTransition(RuntimeEnvironment.getApplication(),
                "SCREEN_ACCOUNT", null, null);
        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, open).setup().get();

        // A 300x200 picture in the gallery.
        File picture = new File(account.getCacheDir(), "holiday.jpg");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);

        account.findViewById(R.id.imageview_profilephoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoPickerDialogFragment picker = (PhotoPickerDialogFragment) account.getSupportFragmentManager()
                .findFragmentByTag("select_prof_photo");
        GridView grid = find(picker.getDialog().getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(account).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen is asked for a square; its result is what the account keeps.
        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(account).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        ((TextView) account.findViewById(R.id.edittext_name)).setText("Paula Picture");
        shadowOf(account).clickMenuItem(R.id.action_save);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.isFinishing();
            }
        });
        String url = LoginManager.getInstance().getProfilePictureUrl(account);
        assertNotNull(url);
        assertEquals("Paula Picture", LoginManager.getInstance().getProfileName(account));
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?raw=true").openConnection();
        c.setRequestProperty("Cookie", "access_token=" + LoginManager.getInstance().getUcapiToken());
        InputStream in = c.getInputStream();
        BufferedImage uploaded = ImageIO.read(in);
        in.close();
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        assertTrue(uploaded.getWidth() > 0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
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
