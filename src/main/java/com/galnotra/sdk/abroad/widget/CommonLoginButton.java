package com.galnotra.sdk.abroad.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

/**
 * A login strategy's own button: its service's logo as background, its title centred.
 */
public class CommonLoginButton extends Button {

    public CommonLoginButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setAllCaps(false);
    }
}
