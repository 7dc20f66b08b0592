package com.zalralix.telephony.uc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalralix.telephony.uc.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: `mvn -q test -Dtest=StartApp`. Starts the stand-in server, lets Robolectric
 * create UCApplication from the manifest, opens the launcher activity as the home screen would,
 * follows where the app sends a new user, prints what that screen shows and writes
 * target/startapp.png (the build folder).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; if the package has no launcher activity, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // By now the runner has launched the server, so StandIn.start only reads the port here.
        System.out.println("UC API and Glow stand-in on port " + StandIn.start() + "; launcher: " + launcherClass.getSimpleName());

        Activity shown = first;
        // Only one hop is followed: a screen that forwards again is not chased further.
        Intent next = shadowOf(first).getNextStartedActivity();
        if (next != null) {
            // setup takes the activity through create, start and resume and makes it visible, so
            // its views exist before they are printed.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());

        // Measured and laid out by hand at a fixed phone size, so the picture does not depend on
        // the display Robolectric emulates.
        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build folder (target/) holds the test classes, among them the stand-in server's.
        File shot = new File(new File(ClassLoader.getSystemClassLoader().getResource("standin/StandInServer.class").toURI())
                .getParentFile().getParentFile().getParentFile(), "startapp.png");
        // The three getParentFile calls climb from the class file past the standin and classes
        // folders to the build folder, so the file is target/startapp.png; an existing file is
        // overwritten.
        FileOutputStream out = new FileOutputStream(shot);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + shot);
        // Asserted last, so the printout and the picture exist even when the screen is the wrong
        // one.
        assertEquals(LoginActivity.class, shown.getClass());
    }

    /** Prints the visible texts, fields and buttons, in screen order. */
    private static void print(View v) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Order matters: EditText and Button are both TextViews, so they are tested before the
        // plain TextView case; empty text views print nothing.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof EditText) {
            System.out.println("  [" + ((EditText) v).getHint() + "] " + ((EditText) v).getText());
        } else if (v instanceof Button) {
            System.out.println("  (" + ((Button) v).getText() + ")");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
    }
}
