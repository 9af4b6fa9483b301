/*
 * Contract for checkable items that also take a progress value and a check-change listener.
 */
package com.galnotra.sdk;

import android.widget.CompoundButton;

public interface CheckableItem {
    void setChecked(boolean checked);
    boolean isChecked();
    void setProgress(float progress);
    void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedListener);
}
