/*
 * Pending seek position plus whether playback resumes afterwards; each step clamps to
 * 0..duration−1, so 9,500 + 1,000 on a 10,000 ms video gives 9,999.
 */
package sk.weltadex.quiettube

internal data class SeekSelection(
    val positionMs: Long,
    val resumeAfter: Boolean,
) {
    fun step(offsetMs: Long, durationMs: Long): SeekSelection =
        copy(positionMs = (positionMs + offsetMs).coerceIn(0, (durationMs - 1).coerceAtLeast(0)))

    companion object {
        fun begin(positionMs: Long, durationMs: Long, playing: Boolean): SeekSelection =
            SeekSelection(positionMs, playing).step(0, durationMs)
    }
}
