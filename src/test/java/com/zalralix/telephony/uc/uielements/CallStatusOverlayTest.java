/*
 * Checks CallStatusOverlay. Built from an attribute set, it starts hidden, with the android:text
 * value as its status and the call_status_bar colour as its background. Once told of a background
 * call, it becomes visible and shows the elapsed time.
 */
package com.zalralix.telephony.uc.uielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.zalralix.telephony.uc.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallStatusOverlayTest {

    @Test
    public void backgroundCallShowsElapsedTimeInTheBar() {
        Context context = RuntimeEnvironment.getApplication();
        CallStatusOverlay overlay = new CallStatusOverlay(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Call").build());
        TextView status = (TextView) overlay.findViewById(R.id.status_text);
        assertEquals("Call", status.getText().toString());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(context.getResources().getColor(R.color.call_status_bar),
                ((ColorDrawable) overlay.getBackground()).getColor());

        // The call started 65000 ms ago, which is 1:05 in minutes:seconds; the pattern also
        // accepts 1:06 in case a second passes before the text is set.
        overlay.onBackgroundCallRunningSince(System.currentTimeMillis() - 65000);
        // Runs whatever the overlay posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(overlay.isVisible());
        assertTrue(status.getText().toString(), status.getText().toString().matches("Touch to return to call 1:0[56]"));
    }
}
