/*
 * Acts as the user would, both on another device (approving a pairing code with an HTTP POST) and
 * on the screen (waiting for texts and clicking them). Results can arrive after later looper work,
 * so tests poll with waitFor, or with waitForText, which idles the main looper on each try,
 * instead of checking once. views walks the whole tree, and texts and waitForText are built on it.
 */
package sk.weltadex.quiettube

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests do as the user would, on the screen or on another device, against the running stand-in. */
internal object StandIn {
    val app: QuietTubeApp get() = RuntimeEnvironment.getApplication() as QuietTubeApp

    /** Approves the pairing code at /activate for a new account of the stand-in's. */
    fun approve(userCode: String) {
        // nanoTime gives a different account value on each call, so each approval is for a new
        // account.
        val body = "user_code=${Http.encode(userCode)}&account=${System.nanoTime()}"
        val result = Http.request("https://www.youtube.com/activate", "POST", body, mapOf("Content-Type" to "application/x-www-form-urlencoded"))
        assertEquals(200, result.code)
    }

    fun signIn() {
        // Sign-in runs the whole pairing flow in order: request a code, approve its user code,
        // then a single poll must already report success.
        val code = app.account.requestCode()
        approve(code.userCode)
        assertTrue(app.account.poll(code))
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // Gives up after ten seconds and checks every 20 ms. The condition is checked before the
        // first sleep, so a condition that is already true returns at once.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Depth first, with each parent before its children and the root included.
     */
    fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** Runs the UI thread's work until a text view that the test looks for shows. */
    fun waitForText(root: View, what: (String) -> Boolean): TextView {
        var found: TextView? = null
        waitFor("a text on the screen") {
            shadowOf(Looper.getMainLooper()).idle()
            found = views(root).filterIsInstance<TextView>().firstOrNull { what(it.text.toString()) }
            found != null
        }
        // found is non-null here because waitFor only returns after the condition has set it.
        return found!!
    }

    /**
     * Waits for an exact text match and clicks that view.
     */
    fun click(root: View, text: String) = waitForText(root) { it == text }.performClick()
}
