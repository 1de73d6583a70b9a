/*
 * Checks UpdateRelease's pure rules without Android: parse for the JSON manifest, https for the
 * update address, and validateIdentity for comparing the APK with the installed app. Every
 * rejection is tied to its exact message through fails, so changing a message breaks these tests.
 */
package sk.weltadex.quiettube

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** The rules that an update's manifest, address and APK must meet. */
class UpdateReleaseRulesTest {
    /**
     * Passes only if block throws an IOException whose message equals message. fail(message)
     * raises an AssertionError, which escapes the catch.
     */
    private fun fails(message: String, block: () -> Unit) {
        try {
            block()
            fail(message)
        } catch (error: IOException) {
            assertEquals(message, error.message)
        }
    }

    /**
     * A baseline that parses. The sha256 is "AB" repeated 32 times, 64 uppercase hex digits.
     */
    private val manifest = JSONObject().put("schemaVersion", 1).put("packageName", "sk.weltadex.quiettube").put("versionCode", 6)
        .put("versionName", "0.3.3").put("apkUrl", "https://updates.example/a.apk").put("sha256", "AB".repeat(32))
        .put("sizeBytes", 10).put("minSdk", 26)

    /**
     * Copies the manifest through text so the shared object is never changed, then sets one key.
     */
    private fun with(key: String, value: Any) = JSONObject(manifest.toString()).put(key, value).toString()

    @Test
    fun parseReadsAValidManifestAndRejectsEveryFault() {
        val release = UpdateRelease.parse(manifest.toString())
        // The hash comes back lowercased, and the missing notes become "" in the last field.
        assertEquals(UpdateRelease(6, "0.3.3", "https://updates.example/a.apk", "ab".repeat(32), 10, 26, ""), release)
        fails("Aktualizácia nepatrí tejto aplikácii.") { UpdateRelease.parse(with("packageName", "other.app")) }
        // Schema version 2 gets the same message as a foreign package.
        fails("Aktualizácia nepatrí tejto aplikácii.") { UpdateRelease.parse(with("schemaVersion", 2)) }
        // One bad value at a time: version code zero, version code 3_000_000_000 (above Int's
        // 2_147_483_647), a non-hex hash, size zero, min SDK 25, and a blank version name.
        listOf("versionCode" to 0, "versionCode" to 3_000_000_000L, "sha256" to "xyz", "sizeBytes" to 0, "minSdk" to 25, "versionName" to " ")
            .forEach { (key, value) -> fails("Neplatné údaje aktualizácie.") { UpdateRelease.parse(with(key, value)) } }
        fails("Aktualizácie vyžadujú HTTPS adresu bez prihlasovacích údajov.") { UpdateRelease.parse(with("apkUrl", "http://updates.example/a.apk")) }
        fails("Server neposkytol platný súbor aktualizácie.") { UpdateRelease.parse("{") }
        // Notes of 33_000 two-byte characters push the manifest over the size limit before any
        // field is checked.
        fails("Súbor aktualizácie je príliš veľký.") { UpdateRelease.parse(with("notes", "č".repeat(33_000))) }
    }

    @Test
    fun httpsAllowsOnlyPlainHttpsAddresses() {
        // An explicit port 443 is allowed.
        UpdateRelease.https("https://updates.example:443/latest.json")
        // Rejected: http, user info, a fragment, a port other than 443, and an empty host.
        listOf("http://updates.example/x", "https://u:p@updates.example/x", "https://updates.example/x#f", "https://updates.example:8443/x", "https:///x")
            .forEach { fails("Aktualizácie vyžadujú HTTPS adresu bez prihlasovacích údajov.") { UpdateRelease.https(it) } }
        // A space makes the address unparseable, which has its own message apart from the HTTPS
        // rules.
        fails("Neplatná adresa aktualizácií.") { UpdateRelease.https("https://a b") }
    }

    @Test
    fun identityNeedsThisAppANewerMatchingVersionASupportedSdkAndTheSameSigners() {
        val release = UpdateRelease.parse(manifest.toString())
        // The defaults pass: same package, installed 5 is older than the archive's 6, which equals
        // the release's version code, min SDK 26 fits a device on 35, and the signers match.
        fun check(name: String = "sk.weltadex.quiettube", installed: Long = 5, archive: Long = 6, minSdk: Int = 26, device: Int = 35,
                  signers: Set<String> = setOf("s"), archiveSigners: Set<String> = setOf("s")) =
            UpdateRelease.validateIdentity(release, installed, name, archive, minSdk, device, signers, archiveSigners)
        check()
        // An archive of 7 differs from the release's 6, and an installed 6 is not older than the
        // update.
        listOf({ check(name = "other") }, { check(archive = 7) }, { check(installed = 6) })
            .forEach { fails("APK má nesprávnu aplikáciu alebo verziu.", it) }
        // A min SDK of 28 differs from the manifest's 26, and a device on 25 is below 26.
        listOf({ check(minSdk = 28) }, { check(device = 25, minSdk = 26) }).forEach { fails("Aktualizácia nepodporuje tento systém Android.", it) }
        // Empty signer sets are refused even though they are equal.
        listOf({ check(archiveSigners = setOf("t")) }, { check(signers = emptySet(), archiveSigners = emptySet()) })
            .forEach { fails("Podpis APK sa nezhoduje s nainštalovanou aplikáciou.", it) }
    }
}
