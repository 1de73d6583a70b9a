/*
 * Plain record for one video, with text fields defaulting to empty.
 */
package sk.weltadex.quiettube

data class Video(
    val id: String,
    val title: String,
    val channel: String = "",
    val thumbnail: String = "",
    val duration: String = "",
    val views: String = "",
    val age: String = "",
    val channelId: String = ""
)
