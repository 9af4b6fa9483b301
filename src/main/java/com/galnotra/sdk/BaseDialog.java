package com.galnotra.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

/**
 * The SDK's dialogs: a dialog on the owner's context with the SDK's default style (no title, a
 * transparent window behind the layout). A subclass builds its views either at once through
 * init/initDialog or when the dialog is created through onCreate(Context); it hears its own show
 * and dismiss through onShow/onDismiss.
 */
public class BaseDialog extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    public final Context ownerContext;
    public boolean defaultStyle;
    public boolean styled;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.ownerContext = context;
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    public Context getOwnerContext() {
        return ownerContext;
    }

    public void setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void setDefaultStyle(boolean defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public void setDialogOption(boolean defaultStyle) {
        setDefaultStyle(defaultStyle);
    }

    /**
     * Builds the dialog now, so its views can be set right after construction.
     */
    public void init(boolean cancelable) {
        setDialogCancelable(cancelable);
        initDialog(getContext());
    }

    public void initDialog(Context context) {
        applyStyle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate(getContext());
    }

    public void onCreate(Context themedContext) {
        applyStyle();
    }

    /**
     * Must run before the content view is set.
     */
    private void applyStyle() {
        if (!defaultStyle || styled) {
            return;
        }
        styled = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }
}
