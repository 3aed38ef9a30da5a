package com.fenvevo.receipts.core.generated.api.infrastructure

/**
 *
 * @property statusCode Status code.
 * @property headers Response headers.
 */
@Suppress("unused")
abstract class ApiInfrastructureResponse<T>(val responseType: ResponseType) {
    abstract val statusCode: kotlin.Int

    /**
     * Maps each header name to all of its values, because a header may repeat.
     */
    abstract val headers: Map<String, List<String>>
}
