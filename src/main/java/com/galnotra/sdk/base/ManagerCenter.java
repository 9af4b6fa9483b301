package com.galnotra.sdk.base;

import com.galnotra.sdk.AbstractJsInvoker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The managers LoginHandler calls after each login: those with work to do after a login
 * ("doAfterLogin") and those that redeliver unfinished purchases ("reConsumePurchased").
 */
public class ManagerCenter {

    public final List<AbstractJsInvoker> afterLoginInvokers = new CopyOnWriteArrayList<>();
    public final List<AbstractJsInvoker> purchaseInvokers = new CopyOnWriteArrayList<>();

    public List<AbstractJsInvoker> getAfterLoginInvokers() {
        return afterLoginInvokers;
    }

    public List<AbstractJsInvoker> getPurchaseInvokers() {
        return purchaseInvokers;
    }
}
