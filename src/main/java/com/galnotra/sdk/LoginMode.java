/*
 * Two modes, login or bind; allModes returns a new array per call.
 */
package com.galnotra.sdk;

public enum LoginMode {
   LOGIN,
   BIND;

   public static final LoginMode[] allModes() {
      return new LoginMode[]{LOGIN, BIND};
   }
}
