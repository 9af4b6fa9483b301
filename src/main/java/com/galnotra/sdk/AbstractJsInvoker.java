/*
 * Abstract base for JS invokers, whose default invoke ignores its arguments and returns null.
 */
package com.galnotra.sdk;

public
abstract class AbstractJsInvoker implements LifecycleListener{

    public Object invoke(String method,Object... args){
        return null;
    }
}
