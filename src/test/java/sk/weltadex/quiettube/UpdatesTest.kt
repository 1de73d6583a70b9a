/*
 * Runs the scheduled update job end to end under Robolectric. The shadow PackageManager is given
 * the installed app's and the downloaded APK's data, the job service is started with JobParameters
 * built by reflection, and the test waits until app.updates is no longer busy. Install then goes
 * through the shadow PackageInstaller, and the test acts as the installer by sending a success
 * status to the committed session's receiver. Each step's result is read from app.updates.status.
 */
package sk.weltadex.quiettube

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import sk.weltadex.quiettube.StandIn.app

/** The update job against the stand-in's update site: check, download, verify and install. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * A SigningInfo with a single signature made from the given text.
     */
    private fun signing(signature: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }

    /** Seeds what Android would report of the downloaded APK and the installed app, then runs the job. */
    private fun runJob(archiveSignature: String) {
        val packages = shadowOf(app.packageManager)
        // The installed app is signed with a1b2, so only runJob("a1b2") gives matching signers.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signing("a1b2")
        // Registered at the path where the downloaded APK is checked, with version 6 and min SDK
        // 26 to meet the identity check.
        packages.setPackageArchiveInfo(File(app.noBackupFilesDir, "updates/ready.apk").path, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 6
            applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }
            signingInfo = signing(archiveSignature)
        })
        // The job must already be scheduled under AppUpdates.JOB_ID before the test starts it.
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.id == AppUpdates.JOB_ID })
        // JobParameters has no public constructor, so the one with the most parameters is called
        // with 0, false or null for each of them.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = constructor.newInstance(*constructor.parameterTypes.map { type ->
            when (type) { Int::class.java -> 0; Boolean::class.java -> false; else -> null }
        }.toTypedArray()) as JobParameters
        // onStartJob returns true, meaning the work goes on after it returns. The test then waits
        // for busy to clear and idles the looper so that posted status changes run.
        assertTrue(Robolectric.setupService(UpdateJobService::class.java).onStartJob(params))
        StandIn.waitFor("the check") { !app.updates.busy }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun jobDownloadsTheUpdateAndInstallCompletesIt() {
        runJob("a1b2")
        assertEquals("Verzia 0.3.3 je pripravená na inštaláciu.", app.updates.status)
        // The shadow's install-permission flag is set before install is called.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // attach and install are given a set-up activity that has window focus.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        app.updates.attach(activity) {}
        app.updates.install(activity)
        // Waits for AppUpdates' own executor to finish writing the session, then runs the commit
        // that it hands to the main thread.
        ReflectionHelpers.getField<ExecutorService>(app.updates, "executor").submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one install session was created.
        val session = app.packageManager.packageInstaller.allSessions.single()
        // The shadow keeps the real Session objects in a private map by id, and the receiver
        // passed at commit is read from that session's shadow.
        val written = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(shadowOf(app.packageManager.packageInstaller), "sessions")
            .getValue(session.sessionId)
        val committed = ReflectionHelpers.getField<IntentSender>(Shadow.extract(written), "statusReceiver")
        // The installer's result, as Android sends it to the committed session's receiver.
        committed.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Aktualizácia je nainštalovaná. Otvor ShadowTube.", app.updates.status)
    }

    @Test
    fun aDifferentSignatureStopsTheUpdate() {
        runJob("ffff")
        // A signer mismatch stops preparation and puts this message into status.
        assertEquals("Aktualizáciu sa nepodarilo pripraviť: Podpis APK sa nezhoduje s nainštalovanou aplikáciou.", app.updates.status)
        try {
            // setUrl applies the HTTPS address rule with the same message as UpdateRelease.https.
            app.updates.setUrl("http://updates.example/x.json")
            fail()
        } catch (error: IOException) {
            assertEquals("Aktualizácie vyžadujú HTTPS adresu bez prihlasovacích údajov.", error.message)
        }
    }
}
