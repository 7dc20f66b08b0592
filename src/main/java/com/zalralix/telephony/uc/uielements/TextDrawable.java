/*
 * Draws one string centred in the drawable's bounds with a single anti-aliased paint, which holds
 * the colour, alignment, alpha and colour filter. A size of zero or more is set once in the
 * constructor. A negative size is worked out again on every draw from the current bounds, so the
 * text follows later bound changes.
 */
package com.zalralix.telephony.uc.uielements;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a line of text centred in its bounds. A negative text size fits the text to the bounds.
 */
public class TextDrawable extends Drawable {

    private final String mText;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTextSize;

    public TextDrawable(String text, int color, float textSize) {
        mText = text;
        mTextSize = textSize;
        mPaint.setColor(color);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // A negative size leaves the paint at its default text size until draw has a non-zero
        // width to fit.
        if (textSize >= 0) {
            mPaint.setTextSize(textSize);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mTextSize < 0 && bounds.width() > 0) {
            // Measure at a reference size, then scale so the text fills 90% of the width without
            // being taller than half the height.
            mPaint.setTextSize(100f);
            float width = mPaint.measureText(mText);
            // Measured width scales linearly with size. With bounds of 200x100 and a width of 400
            // at size 100, size is 100*200*0.9/400 = 45, under the cap of 50. Empty text measures
            // 0, so it starts from the full height, which the cap then halves.
            float size = width > 0 ? 100f * bounds.width() * 0.9f / width : bounds.height();
            mPaint.setTextSize(Math.min(size, bounds.height() / 2f));
        }
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average lowers the
        // baseline by half the glyph box. With ascent -40 and descent 10, the baseline sits 15
        // below the centre.
        float y = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(mText, bounds.exactCenterX(), y, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
