package sk.weltadex.quiettube

import android.content.Context
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.weltadex.quiettube.StandIn.app

/** The rules of sign-in by pairing code and of watch-history sync, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private fun pollFails(code: DeviceCode) {
        try {
            app.account.poll(code)
            fail()
        } catch (error: IOException) {
            assertEquals("Kód na prihlásenie vypršal. Vyžiadaj si nový.", error.message)
        }
    }

    @Test
    fun pairingCodeSignsInOnceApprovedAndSignOutEndsIt() {
        val account = app.account
        val code = account.requestCode()
        assertEquals("https://www.youtube.com/activate", code.verificationUrl)
        assertFalse(account.poll(code))
        assertFalse(account.signedIn)
        val before = account.accountGeneration
        StandIn.approve(code.userCode)
        assertTrue(account.poll(code))
        assertTrue(account.signedIn)
        assertNotEquals(before, account.accountGeneration)
        pollFails(code)
        pollFails(DeviceCode("unknown", "XXXX-XXXX", code.verificationUrl, 1800, 5))
        // An expired access token is refreshed with the refresh token.
        app.getSharedPreferences("quiettube_account", Context.MODE_PRIVATE).edit().putLong("expiresAt", 0).commit()
        assertEquals("Odporúčané pre teba", app.repository.home().shelves.first().title)
        val signedIn = account.accountGeneration
        account.signOut()
        assertFalse(account.signedIn)
        assertNotEquals(signedIn, account.accountGeneration)
        assertTrue(app.repository.home().shelves.all { it.title.startsWith("Objavovať: ") })
    }

    private fun play(sync: WatchHistorySync, from: Int, to: Int) {
        for (second in from..to) sync.sample(second.toDouble(), 2875.0, true, 1.0, 100.0 + second)
    }

    @Test
    fun watchSyncSendsNothingWhenSwitchedOffOrAfterTheAccountChanges() {
        StandIn.signIn()
        app.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).edit().putBoolean(Settings.SYNC_HISTORY, false).commit()
        val statuses = CopyOnWriteArrayList<String>()
        val off = WatchHistorySync(app.account, "tatryLeto01") { statuses += it }
        play(off, 0, 5)
        app.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).edit().putBoolean(Settings.SYNC_HISTORY, true).commit()
        val changed = WatchHistorySync(app.account, "dunajBrat02") { statuses += it }
        play(changed, 0, 4)
        StandIn.waitFor("the first report") { statuses.size == 1 }
        StandIn.signIn()
        play(changed, 5, 30)
        changed.close()
        Thread.sleep(300)
        assertEquals(1, statuses.size)
        assertEquals("Odporúčané pre teba", app.repository.home().shelves.first().title)
    }
}
