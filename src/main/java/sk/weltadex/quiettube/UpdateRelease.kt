/*
 * Holds the fields of an update manifest and checks a release in stages, reporting every rejection
 * as an IOException. parse checks the manifest text's byte size, schema, package name and field
 * ranges, and runs the apkUrl through https. digest returns lowercase hex, the same form parse
 * requires of sha256. validateIdentity takes a release from parse and checks it against a
 * downloaded archive's package, version, minSdk and signer set, and against the installed app.
 */
package sk.weltadex.quiettube

import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

internal data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int,
    val notes: String
) {
    companion object {
        internal const val MAX_MANIFEST_BYTES = 64 * 1024
        internal const val MAX_APK_BYTES = 128L * 1024L * 1024L

        fun https(value: String): URI {
            val uri = try { URI(value) } catch (_: Exception) { throw IOException("Neplatná adresa aktualizácií.") }
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.rawUserInfo != null ||
                uri.rawFragment != null || uri.port !in listOf(-1, 443))
                throw IOException("Aktualizácie vyžadujú HTTPS adresu bez prihlasovacích údajov.")
            return uri
        }

        fun parse(text: String): UpdateRelease {
            // The limit counts UTF-8 bytes, not characters, so 40,000 two-byte characters (80,000
            // bytes) exceed the 64 KiB cap.
            if (text.toByteArray(Charsets.UTF_8).size > MAX_MANIFEST_BYTES)
                throw IOException("Súbor aktualizácie je príliš veľký.")
            return try {
                val json = JSONObject(text)
                if (json.getInt("schemaVersion") != 1 ||
                    json.getString("packageName") != BuildConfig.APPLICATION_ID)
                    throw IOException("Aktualizácia nepatrí tejto aplikácii.")
                val code = json.getLong("versionCode")
                val name = json.getString("versionName")
                val apk = json.getString("apkUrl")
                val sha = json.getString("sha256").lowercase()
                val size = json.getLong("sizeBytes")
                val minSdk = json.getInt("minSdk")
                // versionCode must fit in 1..Int.MAX_VALUE and size in 1 byte..128 MiB. The hash
                // is checked after lowercase(), so uppercase hex is accepted.
                if (code !in 1..Int.MAX_VALUE.toLong() || name.isBlank() || name.length > 64 ||
                    !sha.matches(Regex("[a-f0-9]{64}")) || size !in 1..MAX_APK_BYTES || minSdk !in 26..100)
                    throw IOException("Neplatné údaje aktualizácie.")
                // The result is discarded; the call exists only to throw on a bad apkUrl.
                https(apk)
                // A missing notes field becomes an empty string, and notes are cut to 2,000
                // characters.
                UpdateRelease(code, name, apk, sha, size, minSdk, json.optString("notes").take(2_000))
            } catch (e: IOException) { throw e } catch (_: Exception) {
                throw IOException("Server neposkytol platný súbor aktualizácie.")
            }
        }

        /**
         * Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and the whole string
         * is 64 characters.
         */
        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }

        @Suppress("LongParameterList")
        fun validateIdentity(
            release: UpdateRelease,
            installedCode: Long,
            packageName: String,
            archiveCode: Long,
            archiveMinSdk: Int,
            deviceSdk: Int,
            installedSigners: Set<String>,
            archiveSigners: Set<String>
        ) {
            // The archive's version must equal the manifest's versionCode and be strictly greater
            // than the installed one, so an equal version is rejected.
            if (packageName != BuildConfig.APPLICATION_ID || archiveCode != release.versionCode ||
                archiveCode <= installedCode) throw IOException("APK má nesprávnu aplikáciu alebo verziu.")
            // minSdk must match the manifest exactly, not merely be compatible, and must not
            // exceed the device SDK.
            if (archiveMinSdk != release.minSdk || archiveMinSdk > deviceSdk)
                throw IOException("Aktualizácia nepodporuje tento systém Android.")
            // An empty installed set is rejected so that two empty sets never count as a match.
            // Set equality also rejects a subset or superset of signers.
            if (installedSigners.isEmpty() || installedSigners != archiveSigners)
                throw IOException("Podpis APK sa nezhoduje s nainštalovanou aplikáciou.")
        }
    }
}
