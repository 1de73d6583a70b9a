/*
 * Turns periodic playback samples into batches of watched position ranges. Each sample is compared
 * with the previous one. A step counts only if playback was playing and the position advanced
 * about as far as elapsed clock time times rate predicts. Touching steps merge into one segment,
 * and pending segments are emitted as a WatchHistoryBatch and cleared once due.
 */
package sk.weltadex.quiettube

import kotlin.math.abs

internal class WatchHistoryAccumulator {
    private data class Sample(
        val position: Double,
        val clock: Double,
        val rate: Double,
        val playing: Boolean
    )
    private val segments = ArrayList<WatchedSegment>()
    private var previous: Sample? = null
    private var watched = 0.0
    private var lastSentClock: Double? = null
    private var hasReported = false

    /**
     * The next sample only sets a baseline, so a jump is never counted.
     */
    fun discontinuity() { previous = null }

    fun sample(
        position: Double,
        duration: Double,
        playing: Boolean,
        rate: Double,
        clock: Double,
        flush: Boolean = false,
        ended: Boolean = false
    ): WatchHistoryBatch? {
        // A rejected sample leaves all state untouched; the clock must strictly increase.
        if (!position.isFinite() || !duration.isFinite() || duration <= 0 ||
            position < 0 || !clock.isFinite() || !rate.isFinite() || previous?.let { clock <= it.clock } == true) return null
        val safePosition = minOf(position, duration)
        previous?.let { last ->
            val elapsed = clock - last.clock
            // Example: 2 s at rate 1.5 expects 3; tolerance is max(0.6, 1.05), so advances of
            // 1.95..4.05 count.
            val expected = elapsed * last.rate
            val advanced = safePosition - last.position
            // Count the step only if playback advanced roughly as the playback rate predicts.
            if (last.playing && (playing || flush) && elapsed > 0 && elapsed <= 3 &&
                last.rate > 0 && advanced > 0 && abs(advanced - expected) <= maxOf(0.6, expected * 0.35)) {
                val start = last.position
                val segment = segments.lastOrNull()
                // A step that starts within 0.1 of the last segment's end extends that segment.
                if (segment != null && abs(segment.end - start) < 0.1)
                    segments[segments.lastIndex] = WatchedSegment(segment.start, safePosition)
                else segments += WatchedSegment(start, safePosition)
                // Converts media seconds to real seconds: 3 s at rate 1.5 adds 2.
                watched += advanced / last.rate
            }
        }
        // The baseline moves even when the step was not counted.
        previous = Sample(safePosition, clock, rate, playing)
        // Before the first batch, a batch is due at 3 watched seconds; after it, 15 clock seconds
        // after the last batch.
        val due = if (hasReported) clock - (lastSentClock ?: clock) >= 15.0 else watched >= 3.0
        val close = !playing && hasReported
        // No batch is produced before 1 watched second, even when flushing. Twenty pending
        // segments force a batch.
        if (segments.isEmpty() || (!due && !flush && !close && segments.size < 20) || (!hasReported && watched < 1.0)) return null
        // ended is reported only when within 1.5 s of the end. The batch gets a copy, then the
        // pending segments are cleared.
        return WatchHistoryBatch(segments.toList(), safePosition, duration, ended && duration - safePosition <= 1.5).also {
            segments.clear(); lastSentClock = clock; hasReported = true
        }
    }
}
