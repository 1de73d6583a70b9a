/*
 * Pairs a video with its description text.
 */
package sk.weltadex.quiettube

data class VideoDetails(val video: Video, val description: String)
