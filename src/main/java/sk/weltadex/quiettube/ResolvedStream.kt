/*
 * Holds a stream URL, a title and a header map that defaults to empty.
 */
package sk.weltadex.quiettube

internal data class ResolvedStream(
    val url: String,
    val title: String,
    val headers: Map<String, String> = emptyMap(),
)
