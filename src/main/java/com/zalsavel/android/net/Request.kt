/*
 * An immutable HTTP request built through a mutable builder: the URL is required, the method
 * defaults to GET, headers accumulate, and at build time the body's content type fills in a
 * missing Content-Type header.
 */
package com.zalsavel.android.net

class Request private constructor(
    val url: HttpUrl,
    val method: HttpMethod,
    val headers: Map<String, List<String>>,
    val body: RequestBody?
) {

    @RequestDsl
    class Builder {
        private var url: HttpUrl? = null
        private var method: HttpMethod = HttpMethod.GET
        private val headers = Headers()
        private var body: RequestBody? = null

        fun setUrl(url: HttpUrl) = apply { this.url = url }

        fun setMethod(method: HttpMethod) = apply { this.method = method }

        fun setBody(body: RequestBody) = apply { this.body = body }

        internal fun header(block: Header.Builder.() -> Unit) = apply { headers.header(block) }

        /**
         * Each body helper goes through setBody, so the last body set wins.
         */
        internal fun formUrlEncodedBody(block: FormUrlEncodedBody.Builder.() -> Unit) =
            setBody(FormUrlEncodedBody.Builder().apply(block).build())

        fun multiPartFormDataBody(block: MultiPartBody.Builder.FormData.() -> Unit) =
            setBody(MultiPartBody.Builder.FormData().apply(block).build())

        /**
         * Throws IllegalArgumentException when no URL was set. A body's content type becomes the
         * Content-Type header unless one was given.
         */
        fun build(): Request {
            // This happens before the URL check and writes into the builder's own headers, so a
            // later build on the same builder already finds the header.
            body?.let { body ->
                if (!headers.containsKey(Header.NAME_CONTENT_TYPE)) {
                    headers.header {
                        name = Header.NAME_CONTENT_TYPE
                        value = body.contentType.displayName
                    }
                }
            }
            return Request(requireNotNull(url) { "url must be set" }, method, headers, body)
        }
    }
}
