/*
 * Final class with no members; it declares nothing to use.
 */
package com.galnotra.sdk;

public final class ConstantsHolder {
}
