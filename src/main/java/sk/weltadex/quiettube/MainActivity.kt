package sk.weltadex.quiettube

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.net.URL
import java.util.concurrent.Future

/** The app's start: a navigation of Domov, Hľadať, Knižnica and Účet beside the chosen screen. */
internal class MainActivity : Activity() {
    private val app get() = application as QuietTubeApp
    private val prefs by lazy { getSharedPreferences(Settings.PREFS, MODE_PRIVATE) }
    private lateinit var content: LinearLayout
    /** Changes with every screen, so work of a screen that was left shows nothing. */
    private var screen = 0
    private var work: Future<*>? = null
    private var updateStatus: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navigation = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF1F2937.toInt())
            addView(ImageView(context).apply { setImageResource(R.drawable.shadowtube_mark) })
        }
        listOf(
            Triple("Domov", R.drawable.nav_home, ::showHome),
            Triple("Hľadať", R.drawable.nav_search, ::showSearch),
            Triple("Knižnica", R.drawable.nav_library, ::showLibrary),
            Triple("Účet", R.drawable.nav_account, ::showAccount),
        ).forEach { (label, icon, open) ->
            navigation.addView(button(label) { open() }.apply { setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0) })
        }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(LinearLayout(this).apply {
            setBackgroundColor(0xFF111418.toInt())
            addView(navigation, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
            addView(ScrollView(context).apply { addView(content) }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        })
        showHome()
    }

    override fun onResume() {
        super.onResume()
        app.updates.attach(this) {
            updateStatus?.text = app.updates.status
            if (app.updates.shouldOfferPermission()) app.updates.requestInstallPermission(this)
            app.updates.autoInstall(this)
        }
    }

    override fun onPause() {
        app.updates.detach(this)
        super.onPause()
    }

    private fun open(title: String) {
        screen++
        work?.cancel(true)
        updateStatus = null
        content.removeAllViews()
        content.addView(text(title, 28f))
    }

    /** Runs the work on app.io and shows its result, or its failure, on the UI thread. */
    private fun <T> load(task: () -> T, show: (T) -> Unit) {
        val current = screen
        work = app.io.submit {
            val result = runCatching(task)
            runOnUiThread {
                if (current != screen || isDestroyed) return@runOnUiThread
                result.fold(show) { content.addView(text(it.message ?: "Nepodarilo sa načítať.")) }
            }
        }
    }

    private fun showHome() {
        open("Domov")
        loadPage(null)
    }

    private fun loadPage(continuation: String?) {
        load({
            val page = app.repository.home(continuation)
            page.copy(shelves = page.shelves.map(app.repository::fillShelf))
        }) { page ->
            page.shelves.forEach { shelf ->
                content.addView(text(shelf.title, 22f))
                content.addView(row(shelf.videos.map(::card) + shelf.channels.map { channel -> button(channel.title) {} }))
            }
            page.continuation?.let { next ->
                content.addView(button("Ďalšie") { content.removeView(it); loadPage(next) })
            }
        }
    }

    private fun showSearch() {
        open("Hľadať")
        val field = EditText(this).apply { hint = "Názov, odkaz alebo ID videa"; inputType = InputType.TYPE_CLASS_TEXT; setTextColor(Color.WHITE) }
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(field)
        content.addView(button("Hľadať") {
            val query = field.text.toString()
            results.removeAllViews()
            val id = VideoIds.from(query)
            if (id != null) return@button play(Video(id, ""))
            load({ app.repository.search(query) }) { videos ->
                results.addView(when {
                    query.isBlank() -> text("Nič sa nehľadalo: zadaj, čo chceš nájsť.")
                    videos.isEmpty() -> text("Nič sa nenašlo.")
                    else -> column(videos.map(::card))
                })
            }
        })
        content.addView(results)
    }

    private fun showLibrary() {
        open("Knižnica")
        val history = app.history()
        content.addView(if (history.isEmpty()) text("História je prázdna.") else column(history.map(::card)))
    }

    private fun showAccount() {
        open("Účet")
        val account = app.account
        if (account.signedIn) {
            content.addView(text("Si prihlásený do účtu YouTube."))
            content.addView(button("Odhlásiť") { account.signOut(); showAccount() })
        } else {
            val pairing = text("Nie si prihlásený.")
            content.addView(pairing)
            content.addView(button("Prihlásiť kódom") { button ->
                button.isEnabled = false
                load({
                    val code = account.requestCode()
                    runOnUiThread { pairing.text = "Otvor ${code.verificationUrl} a zadaj kód ${code.userCode}" }
                    while (!account.poll(code)) Thread.sleep(code.interval * 1000L)
                }) { showAccount() }
            })
        }
        content.addView(text("Nastavenia", 22f))
        content.addView(choice("Kvalita", listOf("auto", "1080", "720", "480"), { prefs.getString(Settings.QUALITY, "auto")!! }) {
            prefs.edit().putString(Settings.QUALITY, it).apply()
        })
        content.addView(choice("Rýchlosť", listOf("1.0", "1.25", "1.5", "2.0"), { prefs.getString(Settings.SPEED, "1.0")!! }) {
            prefs.edit().putString(Settings.SPEED, it).apply()
        })
        content.addView(toggle("Automatické prehrávanie", { prefs.getBoolean(Settings.AUTOPLAY, true) }) {
            prefs.edit().putBoolean(Settings.AUTOPLAY, it).apply()
        })
        content.addView(toggle("Synchronizovať históriu", { prefs.getBoolean(Settings.SYNC_HISTORY, true) }) {
            prefs.edit().putBoolean(Settings.SYNC_HISTORY, it).apply()
        })
        val updates = app.updates
        content.addView(text("Aktualizácie", 22f))
        val status = text(updates.status).also { updateStatus = it }
        content.addView(status)
        content.addView(toggle("Automatické aktualizácie", { updates.enabled }) { updates.enabled = it })
        val address = EditText(this).apply { setText(updates.manifestUrl); inputType = InputType.TYPE_TEXT_VARIATION_URI; setTextColor(Color.WHITE) }
        content.addView(address)
        content.addView(button("Uložiť adresu") {
            try {
                updates.setUrl(address.text.toString())
            } catch (error: IOException) {
                status.text = error.message
            }
        })
        content.addView(button("Skontrolovať") { updates.check(force = true) })
        content.addView(button("Inštalovať") { updates.install(this) })
    }

    private fun play(video: Video) = startActivity(PlayerActivity.intent(this, video))

    private fun card(video: Video): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(8, 8, 8, 8)
        background = focusable()
        isFocusable = true
        setOnClickListener { play(video) }
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(0xFF374151.toInt()) }
        addView(image, LinearLayout.LayoutParams(320, 180))
        thumbnail(video.thumbnail, image)
        val meta = listOf(video.duration, video.views, video.age).filter { it.isNotEmpty() }.joinToString(" · ")
        listOf(text(video.title), text(video.channel, 14f), text(meta, 14f)).forEach { addView(it.apply { maxWidth = 320 }) }
    }

    private fun thumbnail(url: String, view: ImageView) {
        if (url.isEmpty()) return
        app.images.execute {
            val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            if (bitmap != null) runOnUiThread { view.setImageBitmap(bitmap) }
        }
    }

    private fun row(views: List<View>) = HorizontalScrollView(this).apply {
        addView(LinearLayout(context).apply { views.forEach(::addView) })
    }

    private fun column(views: List<View>) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    private fun button(label: String, action: (View) -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setTextColor(Color.WHITE)
        background = focusable()
        setOnClickListener(action)
    }

    private fun choice(label: String, values: List<String>, current: () -> String, store: (String) -> Unit) =
        button("$label: ${current()}") { view ->
            store(values[(values.indexOf(current()) + 1) % values.size])
            (view as Button).text = "$label: ${current()}"
        }

    private fun toggle(label: String, current: () -> Boolean, store: (Boolean) -> Unit) =
        choice(label, listOf("zap", "vyp"), { if (current()) "zap" else "vyp" }) { store(it == "zap") }

    /** Blue while focused or pressed, dark grey otherwise; white text reads on both. */
    private fun focusable() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(0xFF2563EB.toInt()))
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(0xFF2563EB.toInt()))
        addState(intArrayOf(), ColorDrawable(0xFF374151.toInt()))
    }
}

/** White text, readable on the app's dark screens; the player's labels use it too. */
internal fun Context.text(value: String, size: Float = 18f) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(Color.WHITE)
}
