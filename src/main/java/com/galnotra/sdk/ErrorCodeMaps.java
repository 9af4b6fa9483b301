/*
 * Two shared insertion-ordered maps from integer codes to names and messages, both starting empty.
 */
package com.galnotra.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ErrorCodeMaps {
  public static final Map<Integer, String> namesByCode = new LinkedHashMap<Integer, String>();
  public static final Map<Integer, String> messagesByCode = new LinkedHashMap<Integer, String>();
}
