/*
 * Runs the update check as a job. Returning true keeps it running until the callback calls
 * jobFinished, and a stopped job asks to be retried.
 */
package sk.weltadex.quiettube

import android.app.job.JobParameters
import android.app.job.JobService

internal class UpdateJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        (application as QuietTubeApp).updates.check { jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
