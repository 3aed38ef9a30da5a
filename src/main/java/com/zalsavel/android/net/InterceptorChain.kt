/*
 * Runs interceptors in list order, with one chain object per step.
 */
package com.zalsavel.android.net

internal class InterceptorChain(
    private val interceptors: List<Interceptor>,
    private val index: Int = 0,
    override val request: Request
) : Interceptor.Chain {

    override fun proceed(request: Request): Response<String> {
        check(index < interceptors.size) { "No interceptor left to answer ${request.url}" }
        // Passes the possibly rewritten request on; proceeding past the last interceptor throws
        // IllegalStateException.
        return interceptors[index].intercept(InterceptorChain(interceptors, index + 1, request))
    }
}
