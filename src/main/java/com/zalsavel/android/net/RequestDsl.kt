/*
 * Top-level builders for requests and clients, and the shared thread pool behind asynchronous
 * calls.
 */
package com.zalsavel.android.net

import java.util.concurrent.Executor
import java.util.concurrent.Executors

@DslMarker
annotation class RequestDsl

/**
 * Builds a [Request]: `request { setUrl(url); setMethod(HttpMethod.POST); setBody(body) }`.
 */
fun request(block: Request.Builder.() -> Unit): Request = Request.Builder().apply(block).build()

/**
 * Builds an [HttpClient]: `httpClient { readTimeout(5_000) }`.
 */
fun httpClient(block: HttpClient.Builder.() -> Unit): HttpClient = HttpClient.builder().apply(block).build()

/**
 * The threads that run the asynchronous requests of every client.
 */
internal val httpClientExecutor: Lazy<Executor> = lazy { Executors.newCachedThreadPool() }
