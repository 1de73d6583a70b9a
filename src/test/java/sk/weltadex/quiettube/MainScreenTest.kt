package sk.weltadex.quiettube

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.weltadex.quiettube.StandIn.app
import sk.weltadex.quiettube.StandIn.click
import sk.weltadex.quiettube.StandIn.views
import sk.weltadex.quiettube.StandIn.waitForText

/** The app's start screen, each part as the user reaches it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root = activity.window.decorView

    private fun openedPlayerFor(): String? = shadowOf(activity).nextStartedActivity?.getStringExtra("id")

    private fun search(query: String) {
        views(root).filterIsInstance<EditText>().single().setText(query)
        views(root).last { it is Button && it.text == "Hľadať" }.performClick()
    }

    @Test
    fun homeShowsThePublicShelvesWithThumbnailedCards() {
        listOf("Objavovať: Slovenské videá", "Objavovať: Dokumenty", "Objavovať: Technológie").forEach { title -> waitForText(root) { it == title } }
        waitForText(root) { it == "Prvá slovenská družica skCUBE" }
        waitForText(root) { it == "23:53 · 51 200 zhliadnutí · pred 3 rokmi" }
        StandIn.waitFor("thumbnails") {
            shadowOf(Looper.getMainLooper()).idle()
            views(root).filterIsInstance<ImageView>().count { it.drawable != null } > 10
        }
    }

    @Test
    fun searchListsResultsOpensLinksAndSaysWhenNothingWasSearched() {
        click(root, "Hľadať")
        search("technológie")
        (waitForText(root) { it == "Roboty z Košíc menia továrne" }.parent as View).performClick()
        assertEquals("robotiKE_09", openedPlayerFor())
        search("https://www.youtube.com/watch?v=vlkyKarp07x")
        assertEquals("vlkyKarp07x", openedPlayerFor())
        search(" ")
        waitForText(root) { it.startsWith("Nič sa nehľadalo") }
    }

    @Test
    fun libraryListsTheHistoryAndPlaysFromIt() {
        app.recordHistory(Video("tatryLeto01", "Slovensko z neba: Vysoké Tatry v lete"))
        click(root, "Knižnica")
        (waitForText(root) { it == "Slovensko z neba: Vysoké Tatry v lete" }.parent as View).performClick()
        assertEquals("tatryLeto01", openedPlayerFor())
    }

    @Test
    fun accountSignsInByCodeAndHomeThenShowsTheAccountsShelvesAndPages() {
        click(root, "Účet")
        click(root, "Prihlásiť kódom")
        val prompt = waitForText(root) { it.startsWith("Otvor https://www.youtube.com/activate a zadaj kód ") }
        StandIn.approve(prompt.text.split(" ").last())
        waitForText(root) { it == "Si prihlásený do účtu YouTube." }
        click(root, "Domov")
        waitForText(root) { it == "Odporúčané pre teba" }
        // The shelf's first page holds three videos; the seventh shows once fillShelf has paged it.
        waitForText(root) { it == "Vlky v Karpatoch" }
        waitForText(root) { it == "Shorts" }
        waitForText(root) { it == "Technika dnes" }
        click(root, "Ďalšie")
        waitForText(root) { it == "Novinky" }
    }

    @Test
    fun settingsAndUpdatesStoreAndShowTheirValues() {
        click(root, "Účet")
        click(root, "Kvalita: auto")
        click(root, "Rýchlosť: 1.0")
        click(root, "Automatické prehrávanie: zap")
        click(root, "Synchronizovať históriu: zap")
        val prefs = app.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE)
        assertEquals("1080", prefs.getString(Settings.QUALITY, null))
        assertEquals("1.25", prefs.getString(Settings.SPEED, null))
        assertEquals(false, prefs.getBoolean(Settings.AUTOPLAY, true))
        assertEquals(false, prefs.getBoolean(Settings.SYNC_HISTORY, true))
        waitForText(root) { it == "Aktuálna verzia 0.3.2." }
        views(root).filterIsInstance<EditText>().single().setText("http://updates.example/x.json")
        click(root, "Uložiť adresu")
        waitForText(root) { it == "Aktualizácie vyžadujú HTTPS adresu bez prihlasovacích údajov." }
        click(root, "Skontrolovať")
        // Robolectric can't read the downloaded APK's signature, and nothing seeds it here.
        waitForText(root) { it == "Aktualizáciu sa nepodarilo pripraviť: Neplatná APK." }
        assertTrue(StandIn.texts(root).contains("Automatické aktualizácie: zap"))
    }
}
