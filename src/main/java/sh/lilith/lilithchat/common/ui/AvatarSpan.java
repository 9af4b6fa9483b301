/*
 * The constructor makes the placeholder level 0 of a LevelListDrawable and starts a Glide bitmap
 * load. When the bitmap arrives it is added as level 1 and selected. Setting the TextView's text
 * again makes the view lay out its spans again, which calls getDrawable; that method sizes
 * whichever level is current to the square set last.
 */
package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.style.DynamicDrawableSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * An icon in a line of text, loaded from a URL: the placeholder shows until the picture arrives,
 * then the TextView is laid out again with it. The icon is a square of the size set (the text
 * size when unset).
 */
public class AvatarSpan extends DynamicDrawableSpan {
    private final TextView view;
    private final Context context;
    private Drawable drawable;
    private int size;

    public AvatarSpan(TextView view, Context context, int placeholderRes, int verticalAlignment, String url) {
        super(verticalAlignment);
        this.view = view;
        this.context = context;
        final LevelListDrawable levels = new LevelListDrawable();
        // The placeholder covers only level 0, and a new LevelListDrawable starts at level 0, so
        // the placeholder shows first.
        levels.addLevel(0, 0, context.getResources().getDrawable(placeholderRes, context.getTheme()));
        this.drawable = levels;
        // The text size is in pixels and is truncated, so a size of 42.7 gives a 42-pixel square.
        this.size = (int) view.getTextSize();
        if (url != null && !url.isEmpty()) {
            Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // The bitmap goes in at level 1 only, so the two levels never overlap and
                    // setLevel(1) picks the bitmap alone.
                    levels.addLevel(1, 1, new BitmapDrawable(AvatarSpan.this.context.getResources(), resource));
                    levels.setLevel(1);
                    // Setting the same text again is what makes the TextView redraw with the new
                    // level; without it the placeholder would stay until some other relayout.
                    AvatarSpan.this.view.setText(AvatarSpan.this.view.getText());
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
    }

    /**
     * The new size takes effect only at the next getDrawable call, that is, at the next layout of
     * the text.
     */
    public void setImageSize(int size) {
        this.size = size;
    }

    public void setSize(int size) {
        setImageSize(size);
    }

    @Override
    public Drawable getDrawable() {
        // Bounds are set on every call, so both the placeholder and the bitmap are drawn as a size
        // by size square whatever the bitmap's shape.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }
}
