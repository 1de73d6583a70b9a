/*
 * A titled row of videos and channels, flagged as shorts, with an optional token for loading more.
 */
package sk.weltadex.quiettube

internal data class Shelf(
    val id: String,
    val title: String,
    val videos: List<Video>,
    val shorts: Boolean = false,
    val continuation: String? = null,
    val channels: List<Channel> = emptyList(),
)
