/*
 * Turns playback samples into watch-history batches and uploads them on one background thread.
 * sample runs under the object lock, gets a finished batch from the accumulator and queues a task
 * that opens the session lazily and reports the batch. Any failure, changed account generation or
 * full queue sets failed, which stops all later sending; close then drains or drops pending tasks.
 */
package sk.weltadex.quiettube

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class WatchHistorySync(
    private val account: YouTubeAccount,
    private val videoId: String,
    private val onStatus: (String) -> Unit = {},
) {
    // Generation captured at construction; any later mismatch stops sending.
    private val epoch = account.accountGeneration
    private val accumulator = WatchHistoryAccumulator()
    // One worker keeps uploads in order; with 20 already waiting, the next execute is rejected and
    // sets failed.
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(20),
    )

    // Read and written only inside queued tasks, so only the single worker thread touches session
    // and created.
    private var session: YouTubeWatchSession? = null
    private var created = false

    @Volatile private var closed = false
    @Volatile private var failed = false

    @Synchronized
    fun discontinuity() = accumulator.discontinuity()

    @Synchronized
    fun sample(
        position: Double,
        duration: Double,
        playing: Boolean,
        rate: Double,
        clock: Double,
        flush: Boolean = false,
        ended: Boolean = false,
    ) {
        if (closed || failed || !account.signedIn || !account.canSyncHistory ||
            account.accountGeneration != epoch
        ) return
        val batch = accumulator.sample(
            position, duration, playing, rate, clock, flush, ended,
        ) ?: return
        try {
            executor.execute {
                // Rechecked because the account may change while the task waits in the queue.
                if (failed || account.accountGeneration != epoch) return@execute
                try {
                    val current = session ?: account.beginWatchSession(videoId)
                        .also { session = it }
                    if (current.generation != epoch || account.accountGeneration != epoch) {
                        throw CancellationException()
                    }
                    account.reportWatch(
                        current,
                        batch,
                        createSession = !created,
                    )
                    // Set only after a successful report, so only the first accepted report goes
                    // out with createSession true.
                    created = true
                    onStatus("YouTube prijal údaje sledovania")
                } catch (error: CancellationException) {
                    failed = true
                } catch (error: InterruptedException) {
                    failed = true
                    Thread.currentThread().interrupt()
                } catch (error: Exception) {
                    failed = true
                    onStatus(
                        error.message ?: "YouTube nepotvrdil odoslanie sledovania. " +
                            "Prehrávanie pokračuje.",
                    )
                }
            }
        } catch (error: RejectedExecutionException) {
            failed = true
            onStatus("Odosielanie sledovania je dočasne nedostupné. Prehrávanie pokračuje.")
        }
    }

    @Synchronized
    fun close(cancelPending: Boolean = false) {
        closed = true
        if (cancelPending) {
            failed = true
            // Interrupts the running upload and discards queued ones, while shutdown lets queued
            // uploads finish.
            executor.shutdownNow()
        } else {
            executor.shutdown()
        }
    }
}
