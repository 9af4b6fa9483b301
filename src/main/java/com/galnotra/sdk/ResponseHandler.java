/*
 * Defines the callbacks for a request's start, its successful result and its failure parameters.
 */
package com.galnotra.sdk;

import java.util.Map;

public abstract class ResponseHandler {

    public abstract void onStart();

    public abstract void onSuccess(Object obj);

    public abstract void onFailure(Map<String, String> params);


}
