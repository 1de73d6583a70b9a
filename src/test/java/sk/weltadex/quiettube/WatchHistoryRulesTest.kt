/*
 * Feeds WatchHistoryAccumulator scripted samples of position and clock time and checks when a
 * WatchHistoryBatch comes back and which segments it holds, then checks WatchHistoryBatch.validate
 * on its own. Every sample keeps the duration at 100 and playing true, so only position, clock,
 * rate and the flush and ended flags vary. JUnit makes a new instance for each test, so each test
 * starts with a fresh accumulator.
 */
package sk.weltadex.quiettube

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** When watch history is sent, and what a batch must hold. */
class WatchHistoryRulesTest {
    private val accumulator = WatchHistoryAccumulator()

    /**
     * Returns null while nothing is due, otherwise the batch to send.
     */
    private fun at(position: Double, clock: Double, rate: Double = 1.0, flush: Boolean = false, ended: Boolean = false) =
        accumulator.sample(position, 100.0, true, rate, clock, flush, ended)

    @Test
    fun firstBatchAfterThreeSecondsThenEveryFifteen() {
        (0..2).forEach { assertNull(at(it.toDouble(), it.toDouble())) }
        // Samples at 0, 1 and 2 return nothing. At 3 s of clock the first batch covers 0 to 3, and
        // the next one comes 15 clock seconds later, at 18, covering 3 to 18.
        assertEquals(listOf(WatchedSegment(0.0, 3.0)), at(3.0, 3.0)!!.segments)
        (4..17).forEach { assertNull(at(it.toDouble(), it.toDouble())) }
        assertEquals(listOf(WatchedSegment(3.0, 18.0)), at(18.0, 18.0)!!.segments)
    }

    @Test
    fun rateCountsClockTimeAndAJumpOrDiscontinuityStartsANewSegment() {
        assertNull(at(0.0, 0.0, rate = 2.0))
        assertNull(at(2.0, 1.0, rate = 2.0))
        assertNull(at(4.0, 2.0, rate = 2.0))
        // At rate 2, position moves two seconds per clock second. The batch still comes at 3 clock
        // seconds and covers position 0 to 6.
        assertEquals(listOf(WatchedSegment(0.0, 6.0)), at(6.0, 3.0, rate = 2.0)!!.segments)
        accumulator.discontinuity()
        assertNull(at(50.0, 4.0))
        assertNull(at(51.0, 5.0))
        assertNull(at(70.0, 6.0))
        assertNull(at(71.0, 7.0))
        // After the discontinuity, 50 starts a segment. The jump from 51 to 70 closes 50–51 and
        // opens 70–72, and flush sends both at clock 8, only 5 s after the last batch.
        assertEquals(listOf(WatchedSegment(50.0, 51.0), WatchedSegment(70.0, 72.0)), at(72.0, 8.0, flush = true)!!.segments)
    }

    @Test
    fun twentySegmentsForceABatchAndEndedHoldsOnlyNearTheEnd() {
        (0..3).forEach { at(it.toDouble(), it.toDouble()) }
        // The four samples above already took the first batch at 3 s, so the loop starts from an
        // empty one.
        var batch: WatchHistoryBatch? = null
        for (index in 1..20) {
            accumulator.discontinuity()
            // Each round starts a 0.3-long segment after a discontinuity, and the clock moves 0.6
            // per round.
            assertNull(at(index * 4.0, 3 + index * 0.6))
            batch = at(index * 4.0 + 0.3, 3.3 + index * 0.6)
            if (index < 20) assertNull(batch)
        }
        // By round 20 the clock is 3.3 + 12 = 15.3, only 12.3 s after the last batch, so the
        // twentieth segment forces this batch, not the time.
        assertEquals(20, batch!!.segments.size)
        // At position 81.3 of 100 the ended flag is not carried.
        assertFalse(at(81.3, 16.3, flush = true, ended = true)!!.ended)
        accumulator.discontinuity()
        at(98.0, 17.0)
        // At 99 of 100 the ended flag holds.
        assertTrue(at(99.0, 18.0, flush = true, ended = true)!!.ended)
    }

    @Test
    fun batchValidationRejectsEveryFault() {
        // A valid batch: one segment from 0 to 5, position 5, duration 10.
        val good = WatchHistoryBatch(listOf(WatchedSegment(0.0, 5.0)), 5.0, 10.0, false)
        good.validate()
        // Each copy breaks one rule: a zero or infinite duration, a position beyond the duration
        // or NaN, no segments or more than 20, an empty segment, a negative start, or an end past
        // the duration.
        listOf(
            good.copy(duration = 0.0), good.copy(duration = Double.POSITIVE_INFINITY), good.copy(position = 11.0),
            good.copy(position = Double.NaN), good.copy(segments = emptyList()), good.copy(segments = List(21) { WatchedSegment(0.0, 1.0) }),
            good.copy(segments = listOf(WatchedSegment(5.0, 5.0))), good.copy(segments = listOf(WatchedSegment(-1.0, 2.0))),
            good.copy(segments = listOf(WatchedSegment(2.0, 11.0))),
        ).forEach { batch ->
            try {
                batch.validate()
                fail("$batch")
            } catch (error: IOException) {
                assertEquals("YouTube neposkytol platné údaje pre históriu.", error.message)
            }
        }
    }
}
