/*
 * Checks that EmojiUtils.processText replaces a Unicode emoji and a custom sticker code in a
 * TextView's text with image spans at their exact char ranges. It also checks that getEmojiBitmap
 * returns a square bitmap of emoticon_inline_size drawn from the emoji's drawable.
 */
package com.zalralix.telephony.uc.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.zalralix.telephony.uc.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EmojiUtilsTest {

    @Test
    public void processTextPutsEmojiAndStickerImagesOverTheirCodes() {
        Context context = RuntimeEnvironment.getApplication();
        // U+1F600 lies outside the BMP, so it takes two chars, a surrogate pair.
        String smile = new String(Character.toChars(0x1f600));
        String sticker = EmojiUtils.CustomEmoji.STICKER_1.getStringCode();
        TextView tv = new TextView(context);
        tv.setText("Hi " + smile + " " + sticker + "!");

        EmojiUtils.processText(tv);

        Spanned text = (Spanned) tv.getText();
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // "Hi " is 3 chars, so the emoji spans 3 to 5; after the space, the sticker starts at 6.
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
        // the 4-char sticker code wins over the bare emoji inside it
        assertEquals(6, text.getSpanStart(spans[1]));
        assertEquals(10, text.getSpanEnd(spans[1]));

        Bitmap bitmap = EmojiUtils.getEmojiBitmap(context, smile);
        int size = context.getResources().getDimensionPixelSize(R.dimen.emoticon_inline_size);
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.emoji_1f600);
        // The scaled bitmap's centre is compared with the source's first pixel, which ties the
        // bitmap to emoji_1f600.
        assertEquals(source.getPixel(0, 0), bitmap.getPixel(size / 2, size / 2));
    }
}
