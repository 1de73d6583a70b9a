package sk.weltadex.quiettube

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** What the tests do as the user would on another device, against the running stand-in. */
internal object StandIn {
    val app: QuietTubeApp get() = RuntimeEnvironment.getApplication() as QuietTubeApp

    /** Approves the pairing code at /activate for a new account of the stand-in's. */
    fun approve(userCode: String) {
        val body = "user_code=${Http.encode(userCode)}&account=${System.nanoTime()}"
        val result = Http.request("https://www.youtube.com/activate", "POST", body, mapOf("Content-Type" to "application/x-www-form-urlencoded"))
        assertEquals(200, result.code)
    }

    fun signIn() {
        val code = app.account.requestCode()
        approve(code.userCode)
        assertTrue(app.account.poll(code))
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
