/*
 * Builds the keypad screen and checks each of the ten keys, found by the resource names button0 to
 * button9, for its digit label (a FontedTextView) and its letters. It then presses 7 with a touch
 * down and up and reads the typed text from keypad_text.
 */
package com.zalralix.telephony.uc.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalralix.telephony.uc.AppTestRunner;
import com.zalralix.telephony.uc.R;
import com.zalralix.telephony.uc.activity.KeypadActivity;
import com.zalralix.telephony.uc.uielements.FontedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 16: the keypad shows its keys, in its font, and a pressed key types its digit. */
@RunWith(AppTestRunner.class)
public class KeypadFragmentTest {

    @Test
    public void keysShowDigitsAndLettersAndTypeWhenPressed() {
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        // Indexed by digit: key 0 shows "+", key 1 shows no letters, and keys 2 to 9 show their
        // letter groups.
        String[] letters = {"+", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        for (int i = 0; i < 10; i++) {
            View key = keypad.findViewById(keypad.getResources().getIdentifier("button" + i, "id", keypad.getPackageName()));
            TextView label = (TextView) key.findViewById(R.id.button_label_text);
            assertTrue(label instanceof FontedTextView);
            assertEquals(String.valueOf(i), label.getText().toString());
            assertEquals(letters[i], ((TextView) key.findViewById(R.id.button_alphabet_text)).getText().toString());
        }

        View seven = keypad.findViewById(R.id.button7);
        // A full press: ACTION_DOWN at time 0 and ACTION_UP at 10 ms, both at (1, 1) inside the
        // key.
        seven.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        seven.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("7", ((TextView) keypad.findViewById(R.id.keypad_text)).getText().toString());
    }
}
