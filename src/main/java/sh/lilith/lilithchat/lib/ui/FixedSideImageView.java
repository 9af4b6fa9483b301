package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A chat image: its longer side has a fixed length (the view's max width/height, 120dp when
 * unset) and the other side follows the picture's aspect ratio. With the mask applied the picture
 * is clipped to rounded corners like a message bubble (GIFs are shown unmasked).
 */
public class FixedSideImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private boolean shouldApplyMask = true;

    public FixedSideImageView(Context context) {
        super(context);
    }

    public FixedSideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldApplyMask(boolean apply) {
        if (shouldApplyMask != apply) {
            shouldApplyMask = apply;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        int side = getMaxWidth() > 0 && getMaxWidth() < Integer.MAX_VALUE
                ? getMaxWidth() : (int) (120 * getResources().getDisplayMetrics().density);
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            setMeasuredDimension(side, side);
            return;
        }
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        if (w >= h) {
            setMeasuredDimension(side, Math.max(1, side * h / w));
        } else {
            setMeasuredDimension(Math.max(1, side * w / h), side);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shouldApplyMask) {
            super.onDraw(canvas);
            return;
        }
        float r = 8 * getResources().getDisplayMetrics().density;
        clip.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        clip.addRoundRect(bounds, r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
