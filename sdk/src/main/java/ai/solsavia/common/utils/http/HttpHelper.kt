/*
 * Helpers for one HttpURLConnection exchange: applyHeaders sets request headers, readResponse
 * gathers the status and an optional body into an HttpResponse, and disconnect releases the
 * connection quietly. Headers must be applied before the response is read, since HttpURLConnection
 * rejects request properties once it is connected.
 */
package ai.solsavia.common.utils.http

import ai.solsavia.common.utils.IOUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

internal class HttpHelper private constructor() {

    companion object {
        @JvmStatic
        fun applyHeaders(connection: HttpURLConnection, headers: Map<String, String>?) {
            headers?.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
        }

        /**
         * Reads status, message and, when readBody is set, the body (the error stream for 4xx/5xx).
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readResponse(connection: HttpURLConnection, readBody: Boolean): HttpResponse {
            // Reading responseCode sends the request if it has not gone out yet, and it throws
            // IOException when the exchange fails.
            val code = connection.responseCode
            val msg = connection.responseMessage
            if (!readBody) {
                return HttpResponse(code, null, msg)
            }
            // For status 400 and above the body is on errorStream, and inputStream would throw.
            // For example, 404 reads errorStream while 200 or 302 reads inputStream. errorStream
            // may be null when there is no error body.
            val input: InputStream? = if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.errorStream
            } else {
                connection.inputStream
            }
            var body: ByteArray? = null
            try {
                if (input != null) {
                    val output = ByteArrayOutputStream()
                    IOUtils.copy(input, output)
                    body = output.toByteArray()
                    // An empty body is turned into null, so callers have a single case meaning "no
                    // body".
                    if (body.isEmpty()) body = null
                }
            } finally {
                // Closing in finally releases the stream even when copying throws; that
                // IOException still reaches the caller.
                IOUtils.close(input)
            }
            return HttpResponse(code, body, msg)
        }

        @JvmStatic
        fun disconnect(connection: HttpURLConnection?) {
            // Failures here are swallowed, so cleanup that runs after a failed read cannot replace
            // the earlier result or exception.
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                // 断开失败时忽略
            }
        }
    }
}
