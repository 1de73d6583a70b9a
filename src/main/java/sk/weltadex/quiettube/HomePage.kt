/*
 * Pairs a list of Shelf values with an optional continuation string.
 */
package sk.weltadex.quiettube

internal data class HomePage(
    val shelves: List<Shelf>,
    val continuation: String? = null
)
