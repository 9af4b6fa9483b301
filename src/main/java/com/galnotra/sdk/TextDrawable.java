/*
 * Draws one line of text as a Drawable, with intrinsic size taken from the text's measured width
 * and font height. Paint, metrics and size are computed once in the constructor, so later changes
 * to the text or textSize fields are not remeasured; alpha and color filter are applied to the
 * paint on each draw.
 */
package com.galnotra.sdk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
    public ColorFilter colorFilter;
    public Paint.FontMetrics fontMetrics;
    public Paint paint;
    public int alpha;
    public String text;
    public float textHeight;
    public int textColor;
    public float textSize;
    public float textWidth;

    public TextDrawable(String text, float textSize, int textColor) {
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.alpha = 255;

        this.paint = new Paint();
        this.paint.setTextSize(this.textSize);
        this.paint.setColor(this.textColor);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextAlign(Paint.Align.LEFT);

        this.fontMetrics = this.paint.getFontMetrics();

        this.textWidth = this.paint.measureText(this.text);
        // top is negative, so this is the full line height; for top -20 and bottom 5 it is 25.
        this.textHeight = this.fontMetrics.bottom - this.fontMetrics.top;
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas != null) {
            int saveCount = canvas.save();
            // Shifts down by -top so the line's top lands at y 0, putting the baseline at 20 for
            // top -20; bounds are not read, so text sits at the canvas origin.
            canvas.translate(0.0F, -this.fontMetrics.top);
            this.paint.setAlpha(this.alpha);
            this.paint.setColorFilter(this.colorFilter);
            canvas.drawText(this.text, 0.0F, 0.0F, this.paint);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public int getAlpha() {
        return this.alpha;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(this.textHeight);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(this.textWidth);
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        this.invalidateSelf();
    }
}
