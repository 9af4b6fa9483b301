/*
 * Callback with completion, verification result, error message and cancel events, as set on a
 * PaymentChannel.
 */
package com.galnotra.sdk;

public interface ResultCallback2 {

  void onComplete();

  void onResult(boolean isVerifySucc);

  void onError(String errMsg);

  void onCancel();
}
