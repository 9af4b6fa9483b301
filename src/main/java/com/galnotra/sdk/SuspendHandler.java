package com.galnotra.sdk;

import kotlin.coroutines.Continuation;

/**
 * A handler for handling a request.
 *
 * @param <Req> Request type.
 * @param <Resp> Response type.
 * @param <Ctx> Context type.
 */
public interface SuspendHandler<Req, Resp, Ctx> {

    /**
     * Use to handle a request.
     * @param request Request.
     * @param chain Interception chain.
     * @return Response.
     */
    Object handle(Req request, InterceptorChain<Req, Resp, Ctx> chain, Continuation<? super Resp> $completion);
}
