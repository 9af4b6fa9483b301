/*
 * Runs suspend handlers in list order: each proceed call hands the request to the handler at
 * index, passing a new chain one step further along, with the same context.
 */
package com.galnotra.sdk

internal class InterceptorChain<Req, Resp, Ctx>(
        val context: Ctx,
        private val interceptors: List<SuspendHandler<Req, Resp, Ctx>>, private val index: Int = 0) {

    suspend fun proceed(req: Req): Resp {
        if (index >= interceptors.size) {
            throw IndexOutOfBoundsException("interceptorIdx >= interceptors.size")
        }
        val interceptor = interceptors[index]
        return interceptor.handle(req, InterceptorChain(context, interceptors, index + 1))
    }
}
