/*
 * Serializable holder for one count, unReceiveGiftBag, which is set and read through a plain
 * getter and setter.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;

public class VipInfo implements Serializable {
    public int unReceiveGiftBag;

    public int getUnReceiveGiftBag() {
        return unReceiveGiftBag;
    }

    public void setUnReceiveGiftBag(int unReceiveGiftBag) {
        this.unReceiveGiftBag = unReceiveGiftBag;
    }
}
