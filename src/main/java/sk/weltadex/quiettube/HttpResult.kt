/*
 * Pairs an HTTP status code with the response body read as text.
 */
package sk.weltadex.quiettube

data class HttpResult(val code: Int, val body: String)
