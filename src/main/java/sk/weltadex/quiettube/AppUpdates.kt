/*
 * Keeps one verified app update on disk and takes it from manifest check to system installation.
 * check reads a manifest on a single background thread, downloads the APK to a part file, verifies
 * size, SHA-256 and package identity, then saves the manifest beside the APK so the constructor
 * can restore the ready release after a restart. install streams that APK into a PackageInstaller
 * session and commits it on the main thread only while the attached activity still has focus; the
 * system's answer comes back through installationResult. Each state change goes through publish,
 * which sets status and notifies the single attached observer on the main looper.
 */
package sk.weltadex.quiettube

import android.app.Activity
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

internal class AppUpdates(private val context: Context) {
    /**
     * Preference keys used below: automatic, manifestUrl, lastCheck (time of the last successful
     * check), autoAttempt and permissionOffer (versionCodes already acted on).
     */
    private val prefs = context.getSharedPreferences("shadowtube-updates", Context.MODE_PRIVATE)
    /**
     * Network, hashing and file work all run on this one thread, so check, install and the deletes
     * queued by setUrl run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Held weakly so a destroyed screen is not retained; install and confirm compare against it by
     * identity to act only for the currently attached owner.
     */
    @Volatile private var activity = WeakReference<Activity?>(null)
    /**
     * Volatile because these flags are written on the executor or main thread and read on others;
     * busy combines both.
     */
    @Volatile private var checking = false
    @Volatile private var installing = false
    var status = ""
        private set
    var ready: UpdateRelease? = null
        private set
    /**
     * Set when the system answers STATUS_PENDING_USER_ACTION and kept until an attached activity
     * can start it.
     */
    private var pendingConfirmation: Intent? = null
    private var observer: (() -> Unit)? = null
    /**
     * noBackupFilesDir keeps the downloaded APK out of backups; the directory is created once, at
     * construction.
     */
    private val directory = File(context.noBackupFilesDir, "updates").apply { mkdirs() }
    private val apk = File(directory, "ready.apk")
    /**
     * Holds the raw manifest text; this file together with the APK is what init treats as a ready
     * release.
     */
    private val metadata = File(directory, "ready.json")

    /**
     * Re-verifies the stored pair on every construction; an exception from parse or verify deletes
     * both files, so a mismatched pair is never offered.
     */
    init {
        try {
            if (metadata.exists() && apk.exists()) {
                val parsed = UpdateRelease.parse(metadata.readText())
                verify(apk, parsed)
                ready = parsed
                status = "Verzia ${parsed.versionName} je pripravená."
            }
        } catch (_: Exception) {
            apk.delete()
            metadata.delete()
        }
        if (ready == null) {
            status = if (manifestUrl.isBlank()) "Web aktualizácií zatiaľ nie je nastavený." else "Aktuálna verzia 0.3.2."
        }
    }

    /**
     * The setter reschedules the periodic job and republishes the current status so the observer
     * redraws.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("automatic", true)
        set(value) { prefs.edit().putBoolean("automatic", value).apply(); schedule(); publish(status) }
    /**
     * A stored value overrides the build default; orEmpty turns null into an empty string, which
     * the callers treat as not configured.
     */
    val manifestUrl: String get() = prefs.getString("manifestUrl", BuildConfig.UPDATE_MANIFEST_URL).orEmpty()
    val canInstall: Boolean get() = context.packageManager.canRequestPackageInstalls()
    val busy: Boolean get() = checking || installing
    /**
     * Example: with autoAttempt 12, a ready release with versionCode 12 yields false until install
     * abandons its session and removes the key; -1 means nothing attempted yet.
     */
    val canAutoInstall: Boolean get() = enabled && canInstall && !busy && ready?.let { it.versionCode != prefs.getLong("autoAttempt", -1L) } == true

    /**
     * Calls onChange at once so the new screen shows the current status; a later attach replaces
     * the previous observer.
     */
    fun attach(owner: Activity, onChange: () -> Unit) { activity = WeakReference(owner); observer = onChange; onChange() }
    /**
     * Clears only for the attached owner, so an old screen detaching after a new attach leaves the
     * new observer in place.
     */
    fun detach(owner: Activity) { if (activity.get() === owner) { activity.clear(); observer = null } }

    /**
     * Rejected while busy so a running check or install keeps its address. A non-empty value goes
     * through UpdateRelease.https only for validation; its exception reaches the caller before
     * anything is saved.
     */
    fun setUrl(value: String) {
        if (busy) throw IOException("Počkaj na dokončenie aktualizácie.")
        val clean = value.trim()
        if (clean.isNotEmpty()) UpdateRelease.https(clean)
        if (clean == manifestUrl) return
        // Removing lastCheck lets the next non-forced check run at once instead of waiting out
        // INTERVAL_MS.
        prefs.edit().putString("manifestUrl", clean).remove("lastCheck").apply()
        ready = null
        pendingConfirmation = null
        // Queued on the executor so the deletes run after work already submitted there rather than
        // racing with it.
        executor.execute { apk.delete(); metadata.delete() }
        status = if (clean.isEmpty()) "Web aktualizácií zatiaľ nie je nastavený." else "Adresa aktualizácií je uložená."
        schedule()
        publish(status)
    }

    /**
     * A job with the same JOB_ID replaces the previous one; when updates are off or no address is
     * set, any existing job is cancelled.
     */
    fun schedule() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (enabled && manifestUrl.isNotBlank()) {
            scheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL_MS)
                .setRequiresStorageNotLow(true)
                .build())
        } else scheduler.cancel(JOB_ID)
    }

    /**
     * Synchronized so two callers cannot both pass the checking test and start parallel downloads.
     * finished runs once: directly on the caller's thread for early returns, otherwise posted to
     * the main thread after the background work.
     */
    @Synchronized fun check(force: Boolean = false, finished: () -> Unit = {}) {
        if (checking || installing || (!force && !enabled) || manifestUrl.isBlank()) { finished(); return }
        val last = prefs.getLong("lastCheck", 0L)
        // Example: with lastCheck 1,000,000 and INTERVAL_MS 21,600,000, a non-forced check does
        // nothing until the clock reaches 22,600,000.
        if (!force && System.currentTimeMillis() - last < INTERVAL_MS) { finished(); return }
        checking = true
        val url = manifestUrl
        publish("Kontrolujem aktualizácie…")
        executor.execute {
            try {
                val manifest = readManifest(url)
                val release = UpdateRelease.parse(manifest)
                // The address may have been changed while the manifest was loading.
                if (url != manifestUrl) return@execute
                // A release not newer than the installed versionCode clears any stored files and
                // ready.
                if (release.versionCode <= installedVersion()) {
                    ready = null
                    apk.delete(); metadata.delete()
                    publish("Máš aktuálnu verziu 0.3.2.")
                } else if (release.minSdk > Build.VERSION.SDK_INT) {
                    publish("Nová verzia vyžaduje novší Android (${release.minSdk}).")
                } else {
                    // Downloads when the ready release differs or its APK is gone; ready is
                    // cleared first so install cannot pick up a release whose file is being
                    // replaced.
                    if (ready != release || !apk.exists()) {
                        ready = null
                        download(release)
                        verify(apk, release)
                        // Written to a part file and renamed, so ready.json appears only after the
                        // APK has passed verify.
                        val metaPart = File(directory, "ready.json.part")
                        metaPart.writeText(manifest)
                        if (!metaPart.renameTo(metadata)) throw IOException("Nepodarilo sa uložiť aktualizáciu.")
                    }
                    // The address may have changed during the download; the files just written
                    // belong to the old address and are removed.
                    if (url != manifestUrl) { apk.delete(); metadata.delete(); return@execute }
                    ready = release
                    publish("Verzia ${release.versionName} je pripravená na inštaláciu.")
                }
                // Reached only on success paths, so a failure leaves lastCheck unchanged and the
                // next run retries.
                prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                publish("Aktualizáciu sa nepodarilo pripraviť: ${e.message ?: "Skús znova."}")
            } finally {
                checking = false
                // Posted after checking is cleared so the observer sees busy fall back to false.
                main.post { observer?.invoke(); finished() }
            }
        }
    }

    // Follows at most six redirects manually; every target goes through UpdateRelease.https.
    private fun connection(value: String): HttpURLConnection {
        // Returns an open connection whose status is 200; the caller must disconnect it. Each of
        // the six iterations makes one request, so a chain needing a seventh request ends in the
        // too-many-redirects error.
        var url = UpdateRelease.https(value)
        repeat(6) {
            val connection = (URL(url.toString()).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "ShadowTube/0.3.2")
                // Identity encoding keeps the received bytes equal to the file itself, so the size
                // and hash checks in download measure the real APK.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Cache-Control", "no-cache")
            }
            val code = connection.responseCode
            if (code == 200) return connection
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (code !in listOf(301, 302, 303, 307, 308) || location.isNullOrBlank()) throw IOException("Server aktualizácií odpovedal HTTP $code.")
            // A relative Location is resolved against the current URL before validation.
            url = UpdateRelease.https(url.resolve(location).toString())
        }
        throw IOException("Príliš veľa presmerovaní aktualizácie.")
    }

    private fun readManifest(value: String): String {
        val connection = connection(value)
        return try {
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing: a manifest of exactly MAX_MANIFEST_BYTES is
                    // accepted, one byte more fails.
                    if (output.size() + read > UpdateRelease.MAX_MANIFEST_BYTES) throw IOException("Súbor aktualizácie je príliš veľký.")
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        } finally { connection.disconnect() }
    }

    private fun download(release: UpdateRelease) {
        // A leftover part file from an interrupted run is removed first.
        val part = File(directory, "download.part").apply { delete() }
        val connection = connection(release.apkUrl)
        try {
            // contentLengthLong is -1 when the server sends no length, which passes here; the
            // running total below still enforces the size.
            if (connection.contentLengthLong > UpdateRelease.MAX_APK_BYTES) throw IOException("APK je príliš veľká.")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var shown = -1
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        total += read
                        if (total > release.sizeBytes) throw IOException("Veľkosť APK nesúhlasí.")
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        // Publishes once per 5-point bucket. shown starts at -1 and -1 / 5 is 0,
                        // so 0–4 % stay silent; with sizeBytes 1,000,000 and total 260,000,
                        // percent 26 gives bucket 5 against 4 for shown 20, so it publishes.
                        val percent = (total * 100 / release.sizeBytes).toInt()
                        if (percent / 5 != shown / 5) {
                            shown = percent
                            publish("Sťahujem verziu ${release.versionName} · $percent %")
                        }
                    }
                    // Synced before the rename so the bytes are on disk by the time ready.apk
                    // exists.
                    output.fd.sync()
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The loop only rejected overrunning; the exact comparison here also catches a short
            // stream.
            if (total != release.sizeBytes || actual != release.sha256) throw IOException("Kontrolný súčet APK nesúhlasí.")
            if (!part.renameTo(apk)) throw IOException("Nepodarilo sa uložiť APK.")
        } finally { connection.disconnect(); part.delete() }
    }

    /**
     * Both flags are requested so signers can read either the legacy or the API 28+ signing field.
     */
    @Suppress("DEPRECATION")
    private val packageFlags: Int get() =
        PackageManager.GET_SIGNATURES or if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else 0
    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    private fun signers(info: PackageInfo): Set<String> {
        // Each signer certificate is hashed with UpdateRelease.digest; a null array gives an empty
        // set.
        val signatures = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        return signatures.orEmpty().map { UpdateRelease.digest(it.toByteArray()) }.toSet()
    }
    private fun installed(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, packageFlags)
    private fun installedVersion(): Long = code(installed())

    /**
     * Runs after download and again before every install, so a file changed on disk since download
     * is caught. Cheap checks come first: length, then full hash, then parsing the archive and
     * comparing it with the installed package through UpdateRelease.validateIdentity, whose
     * exception aborts the caller.
     */
    private fun verify(file: File, release: UpdateRelease) {
        if (file.length() != release.sizeBytes) throw IOException("Veľkosť APK nesúhlasí.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) throw IOException("Kontrolný súčet APK nesúhlasí.")
        // Missing applicationInfo is passed as minSdk 0.
        val downloaded = context.packageManager.getPackageArchiveInfo(file.path, packageFlags) ?: throw IOException("Neplatná APK.")
        val current = installed()
        UpdateRelease.validateIdentity(
            release,
            code(current),
            downloaded.packageName,
            code(downloaded),
            downloaded.applicationInfo?.minSdkVersion ?: 0,
            Build.VERSION.SDK_INT,
            signers(current),
            signers(downloaded),
        )
    }

    /**
     * Falls back to a status message with the manual settings path when the screen cannot be
     * started.
     */
    fun requestInstallPermission(owner: Activity) {
        try { owner.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))) }
        catch (_: Exception) { publish("Povoľ ShadowTube v Nastavenia → Aplikácie → Špeciálny prístup → Inštalovať neznáme aplikácie.") }
    }

    // Offers the permission prompt at most once per release.
    fun shouldOfferPermission(): Boolean {
        val release = ready ?: return false
        // The key is written only when the result is true, so calls made while busy or already
        // permitted do not use up the offer.
        return (enabled && !canInstall && !busy && prefs.getLong("permissionOffer", -1L) != release.versionCode)
            .also { if (it) prefs.edit().putLong("permissionOffer", release.versionCode).apply() }
    }

    fun autoInstall(owner: Activity) {
        if (!canAutoInstall) return
        // Recorded before install, which can still return early, so the release counts as
        // attempted anyway.
        prefs.edit().putLong("autoAttempt", ready!!.versionCode).apply()
        install(owner)
    }

    /**
     * Acts only for the attached, non-finishing owner; a pending confirmation is resumed instead
     * of opening a new session.
     */
    @Synchronized fun install(owner: Activity) {
        if (activity.get() !== owner || owner.isFinishing || busy) return
        val release = ready ?: return
        if (!canInstall) { requestInstallPermission(owner); return }
        pendingConfirmation?.let { confirm(owner); return }
        // Set on the caller's thread before the background work, so check is blocked from this
        // point.
        installing = true
        publish("Inštalujem verziu ${release.versionName}…")
        executor.execute {
            var sessionId = -1
            try {
                verify(apk, release)
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(context.packageName)
                    setSize(apk.length())
                    // API 31+ asks for no user action; the system may still answer
                    // STATUS_PENDING_USER_ACTION, handled in installationResult.
                    if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    if (Build.VERSION.SDK_INT >= 33) setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
                }
                // sessionId stays -1 until a session exists, so the outer catch abandons only a
                // real session.
                sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        apk.inputStream().use { it.copyTo(output) }
                        session.fsync(output)
                    }
                }
                // Commit only while the owner is still in the foreground; otherwise the session is dropped.
                main.post {
                    if (activity.get() !== owner || owner.isFinishing || !owner.hasWindowFocus()) {
                        installer.abandonSession(sessionId); installing = false
                        // Removing autoAttempt lets canAutoInstall become true again for this
                        // release on return.
                        prefs.edit().remove("autoAttempt").apply()
                        publish("Aktualizácia je pripravená; nainštaluje sa po návrate do menu.")
                        return@post
                    }
                    val intent = Intent(context, UpdateInstallReceiver::class.java).setAction("${context.packageName}.UPDATE_RESULT")
                    // Request code sessionId gives each session its own PendingIntent; on API 31+
                    // it must be mutable so the installer can add its status extras.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                    try {
                        installer.openSession(sessionId).use { session ->
                            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
                        }
                    } catch (e: Exception) {
                        // On success installing stays true until installationResult arrives.
                        installing = false; installer.abandonSession(sessionId); publish("Inštaláciu sa nepodarilo spustiť. Skús znova.")
                    }
                }
            } catch (e: Exception) {
                if (sessionId >= 0) try { context.packageManager.packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
                installing = false
                publish("Inštalácia sa nepodarila: ${e.message ?: "Skús znova."}")
            }
        }
    }

    fun installationResult(intent: Intent) {
        installing = false
        // A missing status extra defaults to STATUS_FAILURE and takes the else branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                ready = null
                pendingConfirmation = null
                apk.delete(); metadata.delete()
                publish("Aktualizácia je nainštalovaná. Otvor ShadowTube.")
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // With no screen attached, the intent waits here until install resumes it through
                // confirm.
                pendingConfirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                publish("Systém vyžaduje potvrdenie aktualizácie.")
                activity.get()?.let(::confirm)
            }
            else -> {
                pendingConfirmation = null
                publish("Systém aktualizáciu nenainštaloval. Môžeš ju skúsiť znova.")
            }
        }
    }

    /**
     * pendingConfirmation is cleared only after startActivity succeeds, so a failed launch keeps
     * it for the next install call.
     */
    private fun confirm(owner: Activity) {
        if (activity.get() !== owner || owner.isFinishing) return
        pendingConfirmation?.let {
            try { owner.startActivity(it); pendingConfirmation = null }
            catch (_: Exception) { publish("Potvrdenie sa nepodarilo otvoriť. Skús aktualizáciu znova.") }
        }
    }

    /**
     * status is written on the calling thread; the observer later reads whatever status is
     * current, so rapid calls may show only the latest message.
     */
    private fun publish(value: String) {
        status = value
        main.post { observer?.invoke() }
    }

    companion object {
        const val JOB_ID = 730031
        /**
         * 6 × 60 × 60 × 1,000 = 21,600,000 ms, six hours; used both as the job period and as the
         * throttle window in check.
         */
        const val INTERVAL_MS = 6L * 60L * 60L * 1_000L
    }
}
