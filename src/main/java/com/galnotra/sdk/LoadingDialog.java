/*
 * Shows a centered, wrap-content loading dialog with a text label and an image. The image's
 * drawable, when it is Animatable, is started in onShow and stopped in onDismiss, so it only
 * animates while the dialog is visible. The setters return the dialog so calls can be chained.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends BaseDialog {
    public ImageView loadingView;
    public TextView textView;

    public LoadingDialog(Context context) {
        this(context, false);
    }

    public LoadingDialog(Context context, boolean cancelable) {
        super(context, R.style.Lilith_SDK_Common_Dialog);
        init(cancelable);
    }

    /**
     * textView is assigned only in initDialog, so the text setters need that method to have run
     * first.
     */
    public LoadingDialog setTextVisibility(int visibility) {
        this.textView.setVisibility(visibility);
        return this;
    }

    public LoadingDialog setMessage(CharSequence charSequence) {
        this.textView.setText(charSequence);
        return this;
    }

    public LoadingDialog setMessage(int resId) {
        this.textView.setText(resId);
        return this;
    }

    @Override
    public void initDialog(Context context) {
        // The option is set ahead of the base class's own initialization.
        setDialogOption(true);
        super.initDialog(context);
        setContentView(R.layout.lilith_sdk_dialog_loading);
        this.textView = (TextView) findViewById(R.id.text);
        this.loadingView = (ImageView) findViewById(R.id.loading);
        // getWindow can return null, so sizing and centering are skipped in that case.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        setCancelable(true);
        // Back can cancel the dialog, but a tap outside it does not.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Stops a running animation so it does not keep going after the dialog is gone. The
        // isRunning check avoids a stop call on an idle drawable.
        Drawable drawable = this.loadingView.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable animatable = (Animatable) drawable;
            if (animatable.isRunning())
                animatable.stop();

        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);
        // Only Animatable drawables can be started here. Any other drawable is shown as a still
        // image.
        Drawable drawable = this.loadingView.getDrawable();
        if (drawable instanceof Animatable) {
            Animatable animatable = (Animatable) drawable;
            if (!animatable.isRunning())
                animatable.start();

        }
    }
}
