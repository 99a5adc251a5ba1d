package ai.solsavia.common.utils.http

/**
 * A finished HTTP exchange: status code, body bytes (null when not read or empty) and the status
 * message.
 */
class HttpResponse(val code: Int, val response: ByteArray?, val msg: String?)
