/*
 * Shows a dialog with three dots and lights them one at a time in a loop. The loop is a
 * main-looper Handler that reposts message 0 every 400 ms. onStart begins it and onStop cancels
 * it. Each tick reads and advances phase to pick the lit dot, so phase is shared only between the
 * handler and the dots it recolours.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;

import com.galnotra.sdk.base.BaseActivity;

public class AliPayLoadingDialog extends BaseDialog {

    public ImageView dot1, dot2, dot3;
    /**
     * Only animHandler reads and advances it, on the main thread. After a tick it holds the dot
     * the next tick will light. A value outside 1 to 3 leaves the dots unchanged while ticks keep
     * running.
     */
    public int phase = 1; // 当前高亮的圆点 1~3

    public AliPayLoadingDialog(Context context) {
        this(context, false);
    }

    public AliPayLoadingDialog(Context context, boolean cancelable) {
        super(context, R.style.Lilith_SDK_Common_Dialog);
        setDialogCancelable(cancelable);
    }

    private void configureWindow() {
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();

        BaseActivity activity = (BaseActivity) getOwnerContext();
        int gravity = Gravity.CENTER;
        window.setGravity(gravity);
    }

    private void bindDots() {
        dot1 = findViewById(R.id.iv_dot1);
        dot2 = findViewById(R.id.iv_dot2);
        dot3 = findViewById(R.id.iv_dot3);
    }

    @Override
    public void onCreate(Context themedContext) {
        setDefaultStyle(true);
        super.onCreate(themedContext);
        // configureWindow and bindDots must come after setContentView, because findViewById only
        // finds the dots once the layout is inflated.
        setContentView(R.layout.lilith_sdk_dialog_ali_pay_loading);
        configureWindow();
        bindDots();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first tick comes 400 ms after the dialog starts; every later tick is scheduled by
        // the handler itself.
        animHandler.sendEmptyMessageDelayed(0, 400);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending message 0 ends the self-reposting loop; without it ticks would keep
        // running after the dialog stops.
        animHandler.removeMessages(0);
    }

    public Handler animHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (phase == 1) {
                dot1.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle);
                dot2.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle_gray);
                dot3.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle_gray);
                phase = 2;
            } else if (phase == 2) {
                dot1.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle_gray);
                dot2.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle);
                dot3.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle_gray);
                phase = 3;
            } else if (phase == 3) {
                dot1.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle_gray);
                dot2.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle_gray);
                dot3.setBackgroundResource(R.drawable.lilith_sdk_ali_pay_circle);
                phase = 1;
            }
            // Reposting last keeps a fixed 400 ms step, so one full 1→2→3 round takes 1.2 s.
            this.sendEmptyMessageDelayed(0, 400);
        }
    };
}
