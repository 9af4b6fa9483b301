/*
 * Contract for a named payment channel: verify takes a Kotlin Continuation of Boolean and returns
 * Object, alongside readiness, reset and ResultCallback2 hooks.
 */
package com.galnotra.sdk;

import android.content.Context;

import kotlin.coroutines.Continuation;

public interface PaymentChannel {
     String getChannelName();

     Object verify(Context context, String data, Continuation<? super Boolean> continuation);

     void reset();

     void setCallback(ResultCallback2 callback);

     boolean isReady();
}
