package sk.weltadex.quiettube

/**
 * What the reports of one playback need: the stats URLs that the player response gave this
 * account, the client playback nonce, and the account generation it was made in.
 */
internal data class YouTubeWatchSession(
    val videoId: String,
    val generation: Long,
    val playbackUrl: String,
    val watchtimeUrl: String,
    val nonce: String,
)
