package com.galnotra.sdk.special.uiless.jni;

import com.galnotra.sdk.base.jni.JniBridge;

/**
 * The JniBridge of the UILess flavour.
 */
public class UILessJniBridge extends JniBridge {
}
