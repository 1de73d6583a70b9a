/*
 * Holds a channel's id and title, with an optional thumbnail string.
 */
package sk.weltadex.quiettube

data class Channel(
    val id: String,
    val title: String,
    val thumbnail: String = ""
)
