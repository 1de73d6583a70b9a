/*
 * Carries one batch of watched segments plus position and duration; validate throws IOException
 * unless all values are finite and consistent.
 */
package sk.weltadex.quiettube

import java.io.IOException

internal data class WatchHistoryBatch(
    val segments: List<WatchedSegment>,
    val position: Double,
    val duration: Double,
    val ended: Boolean,
) {
    @Throws(IOException::class)
    internal fun validate() {
        // Accepts 1 to 20 segments with 0 <= start < end <= duration, so with duration 100 a
        // segment 90..101 fails.
        val valid = duration.isFinite() &&
            duration > 0 &&
            position.isFinite() &&
            position in 0.0..duration &&
            segments.isNotEmpty() &&
            segments.size <= 20 &&
            segments.all { segment ->
                segment.start.isFinite() &&
                    segment.end.isFinite() &&
                    segment.start >= 0 &&
                    segment.end > segment.start &&
                    segment.end <= duration
            }
        if (!valid) throw IOException("YouTube neposkytol platné údaje pre históriu.")
    }
}
