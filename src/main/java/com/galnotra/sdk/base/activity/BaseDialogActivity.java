package com.galnotra.sdk.base.activity;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.galnotra.sdk.base.BaseActivity;

/**
 * An SDK screen shown as a dialog over the game. Subclasses answer the hooks (how it closes,
 * which system bars it keeps) and use the helpers for orientation, loading and error messages.
 */
public class BaseDialogActivity extends BaseActivity {

    public ProgressDialog loadingDialog;

    public boolean isCancelableOnTouchOutside() {
        return false;
    }

    public boolean isCancelableOnBackPress() {
        return true;
    }

    public boolean isNeedNavigationBar() {
        return false;
    }

    public boolean isNeedStatusBar() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    public boolean isKeepScreenOn() {
        return false;
    }

    /**
     * What back does on this screen; it closes it unless a subclass says otherwise.
     */
    public void handleBack() {
        finish();
    }

    public void onDialogBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(isCancelableOnTouchOutside());
        Window window = getWindow();
        if (isFullScreen() || !isNeedStatusBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!isNeedNavigationBar()) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        if (isKeepScreenOn()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onBackPressed() {
        if (isCancelableOnBackPress()) {
            onDialogBackPressed();
        }
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Sizes the dialog for the layout picked for this orientation (Configuration.ORIENTATION_*):
     * half the screen's width in landscape, nine tenths in portrait.
     */
    public void setScreenOrientation(int orientation) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float share = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.5f : 0.9f;
        getWindow().setLayout((int) (metrics.widthPixels * share), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void showLoading(String message) {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showErrorToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Listens to the SDK's command answers while this screen shows.
     */
    public void registerListener(com.galnotra.sdk.ThreadedUpdater listener, int type) {
        com.galnotra.sdk.base.SDKRuntime.getInstance().addObserver(listener, type);
    }

    public void unregisterListener(com.galnotra.sdk.ThreadedUpdater listener) {
        com.galnotra.sdk.base.SDKRuntime.getInstance().deleteObserver(listener);
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
